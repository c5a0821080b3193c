/*
 * Binds DBeaver's session machinery to one Firestore execution context, from which the data source
 * is also taken. Every prepared statement is a FireStoreQueryStatement over the given text, and
 * cancelling interrupts the thread that is blocked in a call.
 */
package com.renritor.db.google.firestore.exec;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class FireStoreSession extends AbstractSession {

    private final FireStoreExecutionContext executionContext;

    public FireStoreSession(@NotNull DBRProgressMonitor progressMonitor, @NotNull DBCExecutionPurpose purpose,
                            @NotNull String taskTitle, @NotNull FireStoreExecutionContext executionContext) {
        super(progressMonitor, purpose, taskTitle);
        this.executionContext = executionContext;
    }

    @NotNull
    @Override
    public FireStoreExecutionContext getExecutionContext() {
        return executionContext;
    }

    @Override
    public DBPDataSource getDataSource() {
        return getExecutionContext().getDataSource();
    }

    @Override
    public DBCStatement prepareStatement(DBCStatementType type, String query, boolean scrollable,
                                         boolean updatable, boolean returnGeneratedKeys) {
        // The statement type and the scrollable, updatable and generated-key flags have no effect
        // here.
        return new FireStoreQueryStatement(this, query);
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        if (blockThread != null) {
            // Interrupting makes the blocking Future.get calls in the statements throw, and
            // handleExecuteError then reports the failure.
            blockThread.interrupt();
        }
    }
}
