// Stand-in for the host's statement.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public interface DBCStatement extends AutoCloseable {

    DBCSession getSession();

    DBCExecutionSource getStatementSource();

    void setStatementSource(DBCExecutionSource source);

    boolean executeStatement() throws DBCException;

    DBCResultSet openResultSet() throws DBCException;

    boolean hasResultSet();

    boolean nextResults() throws DBCException;

    long getUpdateRowCount();

    void setLimit(long offset, long limit) throws DBCException;

    int getResultsFetchSize();

    void setResultsFetchSize(int fetchSize) throws DBCException;

    void setStatementTimeout(int timeout) throws DBCException;

    Throwable[] getStatementWarnings() throws DBCException;

    DBSEntity getSourceEntity();

    void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException;

    @Override
    void close();
}
