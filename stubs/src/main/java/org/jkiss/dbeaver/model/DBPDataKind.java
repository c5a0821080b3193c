// Stand-in for the host's kinds of data values.
package org.jkiss.dbeaver.model;

public enum DBPDataKind {
    BOOLEAN,
    NUMERIC,
    STRING,
    DATETIME,
    OBJECT,
    DOCUMENT
}
