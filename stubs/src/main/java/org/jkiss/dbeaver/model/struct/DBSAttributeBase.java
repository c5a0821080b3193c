// Stand-in for the host's attribute: a named, typed column of a data container.
package org.jkiss.dbeaver.model.struct;

public interface DBSAttributeBase extends DBSTypedObject {

    String getName();
}
