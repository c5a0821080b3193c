/*
 * Helpers for the SQL side of collection access. They build SELECT text from a DBeaver data
 * filter, strip identifier quotes so names can be used as Firestore field paths, and pull the
 * ORDER BY columns out for the query builder.
 */
package com.renritor.db.google.firestore.exec.query;

import com.renritor.db.google.firestore.model.FireStoreCollection;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.Pair;

public class FireStoreSQLQueryProcessor {
    /**
     * Only double quotes are treated as identifier quotes.
     */
    public static final String[][] QUOTE_STRINGS = new String[][]{{"\"", "\""}};

    /**
     * Builds `SELECT * FROM <collection>`, adding WHERE and ORDER BY only when the filter has
     * conditions or ordering. A null filter gives a plain select of the whole collection.
     */
    public static String makeSQLQuery(FireStoreCollection collection, DBDDataFilter filter) throws DBException {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT * FROM ").append(collection.getFullyQualifiedName(DBPEvaluationContext.DML));

        if (filter != null && filter.hasConditions()) {
            sql.append(" WHERE ");
            SQLUtils.appendConditionString(filter, collection.getDataSource(), null, sql, true);
        }

        if (filter != null && filter.hasOrdering()) {
            sql.append(" ORDER BY ");
            SQLUtils.appendOrderString(filter, collection.getDataSource(), null, false, sql);
        }

        return sql.toString();
    }

    /**
     * Splits on dots outside double quotes and rejoins the parts with dots. A dotted nested-field
     * path therefore stays dotted, for example `"user"."name"` becomes user.name.
     */
    public static String unquote(String name) {
        String[] attrNameParts = SQLUtils.splitFullIdentifier(name, ".", QUOTE_STRINGS, false);
        return String.join(".", attrNameParts);
    }

    /**
     * Returns each ORDER BY column with its ascending flag, in clause order. The list is empty
     * when there is no ORDER BY, and positional or expression items such as `ORDER BY 1` are
     * rejected.
     */
    public static List<Pair<Column, Boolean>> getOrdering(PlainSelect select) throws DBCException {
        List<OrderByElement> orderBy = select.getOrderByElements();
        List<Pair<Column, Boolean>> orderList = new ArrayList<>();
        if (!CommonUtils.isEmpty(orderBy)) {
            for (OrderByElement item: orderBy) {
                Expression expr = item.getExpression();
                if (expr instanceof Column) {
                    orderList.add(new Pair<>((Column) expr, item.isAsc()));
                } else {
                    throw new DBCException("Unsupported ORDER BY item: " + item);
                }
            }
        }
        return orderList;
    }

}
