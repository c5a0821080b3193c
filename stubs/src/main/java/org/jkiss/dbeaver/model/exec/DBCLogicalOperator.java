// Stand-in for the host's filter operators.
package org.jkiss.dbeaver.model.exec;

public enum DBCLogicalOperator {
    EQUALS,
    NOT_EQUALS,
    GREATER,
    GREATER_EQUALS,
    LESS,
    LESS_EQUALS,
    IN
}
