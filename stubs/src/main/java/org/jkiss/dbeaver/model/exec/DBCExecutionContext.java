// Stand-in for the host's execution context: a connection of a data source.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCExecutionContext {

    DBPDataSource getDataSource();

    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task);

    boolean isConnected();

    void checkContextAlive(DBRProgressMonitor monitor) throws DBException;

    void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException;

    void close();
}
