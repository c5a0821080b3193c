// Stand-in for the host's base of document statements: the session and the statement source.
package com.renritor.model.document.exec;

import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public abstract class DocumentReadStatement<SESSION extends DBCSession> implements DBCStatement {
    protected final SESSION connection;
    private DBCExecutionSource statementSource;

    protected DocumentReadStatement(SESSION connection) {
        this.connection = connection;
    }

    @Override
    public SESSION getSession() {
        return connection;
    }

    @Override
    public DBCExecutionSource getStatementSource() {
        return statementSource;
    }

    @Override
    public void setStatementSource(DBCExecutionSource statementSource) {
        this.statementSource = statementSource;
    }

    @Override
    public void close() {
        // A document statement holds no server resource of its own.
    }
}
