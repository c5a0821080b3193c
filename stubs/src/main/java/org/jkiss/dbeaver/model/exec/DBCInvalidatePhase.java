// Stand-in for the host's phases of reconnecting a context.
package org.jkiss.dbeaver.model.exec;

public enum DBCInvalidatePhase {
    BEFORE_INVALIDATE,
    INVALIDATE
}
