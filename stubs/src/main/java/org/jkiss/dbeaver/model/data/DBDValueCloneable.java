// Stand-in for the host's value that can be copied.
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBDValueCloneable extends DBDValue {

    DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException;
}
