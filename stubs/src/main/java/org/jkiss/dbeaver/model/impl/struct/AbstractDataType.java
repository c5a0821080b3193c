// Stand-in for the host's base of data types.
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;

public abstract class AbstractDataType<DS extends DBPDataSource> implements DBSDataType {
    private final DS dataSource;

    protected AbstractDataType(DS dataSource) {
        this.dataSource = dataSource;
    }

    public DS getDataSource() {
        return dataSource;
    }
}
