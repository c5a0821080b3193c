// Stand-in for the host's kinds of query transform.
package org.jkiss.dbeaver.model.exec;

public enum DBCQueryTransformType {
    RESULT_SET_LIMIT
}
