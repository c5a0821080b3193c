// Stand-in for the host's data source: the members the plug-in implements or calls.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPDataSource extends DBSObject {

    DBPDataSourceContainer getContainer();

    DBPDataSourceInfo getInfo();

    SQLDialect getSQLDialect();

    void initialize(DBRProgressMonitor monitor) throws DBException;

    DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta);

    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException;

    Object getDataSourceFeature(String featureId);

    <T> T getAdapter(Class<T> adapter);
}
