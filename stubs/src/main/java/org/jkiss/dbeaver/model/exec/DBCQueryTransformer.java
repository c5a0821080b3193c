// Stand-in for the host's query transformer: rewrites a query text with its parameters.
package org.jkiss.dbeaver.model.exec;

public interface DBCQueryTransformer {

    void setParameters(Object... parameters);

    String transformQueryString(String query);
}
