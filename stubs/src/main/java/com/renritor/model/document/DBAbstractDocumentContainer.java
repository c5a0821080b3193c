// Stand-in for the host's base of document collections.
package com.renritor.model.document;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class DBAbstractDocumentContainer<DS extends DBPDataSource> implements DBSObject {
    protected final DS dataSource;

    protected DBAbstractDocumentContainer(DS dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DS getDataSource() {
        return dataSource;
    }
}
