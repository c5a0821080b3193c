// Stand-in for the host's entity: a table-like object.
package org.jkiss.dbeaver.model.struct;

public interface DBSEntity extends DBSObject {

    DBSEntityType getEntityType();
}
