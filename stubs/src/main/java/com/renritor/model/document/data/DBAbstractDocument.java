// Stand-in for the host's base of documents: the raw value and its map view, made once.
package com.renritor.model.document.data;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDocument;

public abstract class DBAbstractDocument<DS extends DBPDataSource, DOC> implements DBDDocument {
    protected final DS dataSource;
    protected DOC rawValue;
    protected DBMapValue<DS> rawMap;
    private boolean modified;

    protected DBAbstractDocument(DS dataSource, DOC rawValue) {
        this.dataSource = dataSource;
        this.rawValue = rawValue;
    }

    public DOC getRawValue() {
        return rawValue;
    }

    public DBMapValue<DS> getRootNode() {
        if (rawMap == null) {
            rawMap = makeRawMap();
        }
        return rawMap;
    }

    protected abstract DBMapValue<DS> makeRawMap();

    public boolean isModified() {
        return modified;
    }

    protected void markModified() {
        modified = true;
    }

    @Override
    public String toString() {
        return String.valueOf(rawValue);
    }
}
