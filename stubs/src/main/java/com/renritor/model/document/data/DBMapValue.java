// Stand-in for the host's map node of a document.
package com.renritor.model.document.data;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDValue;

public class DBMapValue<DS extends DBPDataSource> implements DBDValue {
    private final Map<String, Object> value;

    public DBMapValue(DS dataSource, Object parent, Map<String, Object> value) {
        this.value = value;
    }

    public Map<String, Object> getRawValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
