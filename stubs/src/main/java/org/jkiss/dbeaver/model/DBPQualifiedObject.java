// Stand-in for the host's object with a fully qualified name.
package org.jkiss.dbeaver.model;

public interface DBPQualifiedObject {

    String getFullyQualifiedName(DBPEvaluationContext context);
}
