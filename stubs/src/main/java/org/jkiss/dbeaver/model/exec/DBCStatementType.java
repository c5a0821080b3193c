// Stand-in for the host's statement types.
package org.jkiss.dbeaver.model.exec;

public enum DBCStatementType {
    QUERY
}
