// Stand-in for the host's source of a statement: the data container it runs for.
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public interface DBCExecutionSource {

    DBSDataContainer getDataContainer();
}
