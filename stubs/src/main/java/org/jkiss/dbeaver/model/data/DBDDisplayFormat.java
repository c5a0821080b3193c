// Stand-in for the host's display formats of a value.
package org.jkiss.dbeaver.model.data;

public enum DBDDisplayFormat {
    UI,
    EDIT,
    NATIVE
}
