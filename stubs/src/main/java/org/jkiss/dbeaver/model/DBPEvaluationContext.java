// Stand-in for the host's contexts in which a name is shown.
package org.jkiss.dbeaver.model;

public enum DBPEvaluationContext {
    UI,
    DML
}
