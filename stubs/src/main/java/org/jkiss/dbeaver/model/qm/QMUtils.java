// Stand-in for the host's query manager: its default handler logs statement events.
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public class QMUtils {
    private static final QueryLog DEFAULT_HANDLER = new QueryLog();

    public static QueryLog getDefaultHandler() {
        return DEFAULT_HANDLER;
    }

    public static class QueryLog {
        private static final Log log = Log.getLog(QueryLog.class);

        public void handleStatementOpen(DBCStatement statement) {
            log.debug("Statement opened: " + statement);
        }

        public void handleStatementExecuteBegin(DBCStatement statement) {
            log.debug("Statement started: " + statement);
        }

        public void handleStatementExecuteEnd(DBCStatement statement, long rows, Throwable error) {
            log.debug("Statement ended: " + statement + ", rows " + rows + (error == null ? "" : ", error " + error));
        }
    }
}
