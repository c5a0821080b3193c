/*
 * Base class for Firestore statements. It holds the query text, the paging and fetch-size
 * settings, the timeout, and the result a subclass stores when it executes. The result is either a
 * list of document snapshots or a Long, and openResultSet wraps whichever one is present.
 * beforeExecute and afterExecute bracket an execution by starting and ending a progress-monitor
 * block and, when the session logs, reporting begin and end to the query manager.
 * handleExecuteError records the failure so that afterExecute can report it.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.data.FireStoreResultSet;
import com.renritor.model.document.exec.DocumentReadStatement;
import com.google.cloud.firestore.DocumentSnapshot;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class FireStoreBaseStatement extends DocumentReadStatement<FireStoreSession> {

    private final String query;
    /**
     * Stays -1 until setUpdateRowCount is called.
     */
    private int updateRowCount = -1;
    protected int limit;
    protected int offset;
    /**
     * Measured in seconds, and changed by setStatementTimeout.
     */
    protected int timeout = FireStoreConstants.DEFAULT_GET_TIMEOUT;
    /**
     * Null means there is no result set. Subclasses set it to a List of snapshots or to a Long.
     */
    protected Object result = null;
    private int fetchSize;

    /**
     * Cleared by beforeExecute and set by handleExecuteError, so afterExecute reports only the
     * failure of the current run.
     */
    private Throwable executeError;

    public FireStoreBaseStatement(FireStoreSession session, String query) {
        super(session);
        this.query = query;
        // The open event is reported only when the session logs, matching the begin and end events
        // below.
        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    protected boolean isQMLoggingEnabled() {
        return getSession().isLoggingEnabled();
    }

    public String getQueryString() {
        return query;
    }

    @Override
    public void setLimit(long offset, long limit) throws DBCException {
        // Both values are narrowed to int. This class stores them but never reads them itself.
        this.limit = (int) limit;
        this.offset = (int) offset;
    }

    @Override
    public int getResultsFetchSize() {
        return fetchSize;
    }

    @Override
    public void setResultsFetchSize(int fetchSize) throws DBCException {
        this.fetchSize = fetchSize;
    }

    @Override
    public Throwable[] getStatementWarnings() throws DBCException {
        // No warnings are collected, so callers get null rather than an empty array.
        return null;
    }

    @Override
    public void setStatementTimeout(int timeout) throws DBCException {
        this.timeout = timeout;
    }

    @Override
    public FireStoreResultSet openResultSet() throws DBCException {
        // Any result that is not a List goes to the count constructor. A null result passes the
        // cast as a null Long, while any other non-Long type throws ClassCastException.
        if (result instanceof List) {
            // The cast is unchecked, so the list elements are not verified here.
            return new FireStoreResultSet(this, (List<? extends DocumentSnapshot>) result);
        } else {
            return new FireStoreResultSet(this, (Long) result);
        }
    }

    @Override
    public long getUpdateRowCount() {
        return updateRowCount;
    }

    public void setUpdateRowCount(int updateRowCount) {
        this.updateRowCount = updateRowCount;
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // Interrupting the blocked thread makes the future get calls it waits on throw
        // InterruptedException.
        if (blockThread != null)
            blockThread.interrupt();
    }

    @Override
    public boolean nextResults() throws DBCException {
        // A statement yields at most one result, so there is never a next one.
        return false;
    }

    @Override
    public boolean hasResultSet() {
        return result != null;
    }

    protected void beforeExecute() {
        executeError = null;
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        // Registers this statement as the blocking object with the session's progress monitor.
        startBlock();
    }

    protected void startBlock() {
        getSession().getProgressMonitor().startBlock(this, null);
    }

    protected void afterExecute() {
        // The block is ended before the end event is logged, which reverses the order used in
        // beforeExecute.
        endBlock();
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, getUpdateRowCount(), executeError);
        }
    }

    protected void endBlock() {
        getSession().getProgressMonitor().endBlock();
    }

    protected DBCException handleExecuteError(Throwable ex) {
        executeError = ex;
        // DBCExceptions pass through unchanged. Anything else is wrapped with the session's
        // execution context.
        if (ex instanceof DBCException dbcException) {
            return dbcException;
        } else {
            return new DBCException(ex, getSession().getExecutionContext());
        }
    }
}
