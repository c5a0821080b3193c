// Stand-in for the host's action that saves a change.
package org.jkiss.dbeaver.model.edit;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBEPersistAction {

    String getTitle();

    void afterExecute(DBCSession session, Throwable error) throws DBCException;
}
