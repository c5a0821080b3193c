// Stand-in for the host's SQL parser entry: JSqlParser's parse.
package org.jkiss.dbeaver.model.sql.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLDialect;

public class SQLSemanticProcessor {

    public static Statement parseQuery(SQLDialect dialect, String sql) throws DBCException {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new DBCException("Can't parse SQL: " + sql, e);
        }
    }
}
