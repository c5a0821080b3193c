// Stand-in for the host's limit transform: adds "LIMIT offset, count" to a select that has no
// LIMIT of its own.
package org.jkiss.dbeaver.model.impl.sql;

import java.util.regex.Pattern;

import org.jkiss.dbeaver.model.exec.DBCQueryTransformer;

public class QueryTransformerLimit implements DBCQueryTransformer {
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\b.*");
    private static final Pattern LIMIT = Pattern.compile("(?is).*\\blimit\\b.*");

    private final boolean supportsOffset;
    private Object offset;
    private Object length;

    public QueryTransformerLimit(boolean supportsExtendedLimit, boolean supportsOffset) {
        this.supportsOffset = supportsOffset;
    }

    @Override
    public void setParameters(Object... parameters) {
        offset = parameters[0];
        length = parameters[1];
    }

    @Override
    public String transformQueryString(String query) {
        if (!SELECT.matcher(query).matches() || LIMIT.matcher(query).matches()) {
            return query;
        }
        return query + " LIMIT " + (supportsOffset ? offset + ", " : "") + length;
    }
}
