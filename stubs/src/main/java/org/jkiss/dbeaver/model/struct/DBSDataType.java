// Stand-in for the host's data type.
package org.jkiss.dbeaver.model.struct;

public interface DBSDataType extends DBSTypedObject {
}
