// Stand-in for the host's purposes of a session.
package org.jkiss.dbeaver.model.exec;

public enum DBCExecutionPurpose {
    USER,
    META
}
