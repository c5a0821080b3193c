// Stand-in for the host's base of sessions.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractSession implements DBCSession {
    private final DBRProgressMonitor progressMonitor;
    private final DBCExecutionPurpose purpose;

    protected AbstractSession(DBRProgressMonitor progressMonitor, DBCExecutionPurpose purpose, String taskTitle) {
        this.progressMonitor = progressMonitor;
        this.purpose = purpose;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Only a user's statements go to the query log; meta reads do not.
     */
    @Override
    public boolean isLoggingEnabled() {
        return purpose == DBCExecutionPurpose.USER;
    }

    @Override
    public void close() {
        // A session holds nothing of its own: the context keeps the connection.
    }
}
