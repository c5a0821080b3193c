// Stand-in for the host's DBUtils: meta sessions and identifier quoting.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBUtils {

    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBPDataSource dataSource, String task) {
        return dataSource.getDefaultContext(monitor, true).openSession(monitor, DBCExecutionPurpose.META, task);
    }

    /**
     * A name that is not a plain identifier is put in the dialect's quotes, with quotes inside it
     * doubled.
     */
    public static String getQuotedIdentifier(DBPDataSource dataSource, String name) {
        // This pattern alone decides quoting here. Unlike the host's DBUtils, reserved words are
        // not quoted.
        if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return name;
        }
        String[] quotes = dataSource.getSQLDialect().getIdentifierQuoteStrings()[0];
        return quotes[0] + name.replace(quotes[1], quotes[1] + quotes[1]) + quotes[1];
    }

    public static String getUnQuotedIdentifier(DBPDataSource dataSource, String name) {
        for (String[] quotes : dataSource.getSQLDialect().getIdentifierQuoteStrings()) {
            if (name.length() > 1 && name.startsWith(quotes[0]) && name.endsWith(quotes[1])) {
                return name.substring(quotes[0].length(), name.length() - quotes[1].length())
                    .replace(quotes[1] + quotes[1], quotes[1]);
            }
        }
        return name;
    }
}
