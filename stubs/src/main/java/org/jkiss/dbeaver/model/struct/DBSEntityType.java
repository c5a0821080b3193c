// Stand-in for the host's kinds of entity.
package org.jkiss.dbeaver.model.struct;

public enum DBSEntityType {
    TABLE
}
