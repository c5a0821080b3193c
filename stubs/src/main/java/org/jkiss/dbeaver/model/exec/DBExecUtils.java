// Stand-in for the host's execution helpers: context opening. The stand-in host opens one
// context at a time, so there is no initiation to track between start and finish.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBExecUtils {

    public interface ContextInitializer {
        void initContext(DBCExecutionContext context) throws DBException;
    }

    public static void startContextInitiation(DBPDataSourceContainer container) {
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
    }

    public static void tryOpenContext(DBCExecutionContext context, ContextInitializer initializer) throws DBException {
        initializer.initContext(context);
    }
}
