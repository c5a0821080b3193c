// Stand-in for the host's base of document result sets: the statement and the row number,
// -1 before the first row.
package com.renritor.model.document.exec;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public abstract class DocumentResultSet<SESSION extends DBCSession, STATEMENT extends DBCStatement> implements DBCResultSet {
    protected final STATEMENT statement;
    protected int itemNumber = -1;

    protected DocumentResultSet(STATEMENT statement) {
        this.statement = statement;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SESSION getSession() {
        return (SESSION) statement.getSession();
    }

    protected void checkRowFetched() throws DBCException {
        if (itemNumber < 0) {
            throw new DBCException("No row fetched");
        }
    }

    @Override
    public void close() {
        // The rows are held in memory; nothing to release.
    }
}
