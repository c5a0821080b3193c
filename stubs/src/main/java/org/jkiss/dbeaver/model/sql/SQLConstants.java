// Stand-in for the host's SQL constants.
package org.jkiss.dbeaver.model.sql;

public class SQLConstants {
    public static final String[][] DOUBLE_QUOTE_STRINGS = {{"\"", "\""}};
}
