// Stand-in for the host's cache of child objects.
package org.jkiss.dbeaver.model.struct.cache;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBSObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> {

    List<OBJECT> getAllObjects(DBRProgressMonitor monitor, OWNER owner) throws DBException;

    OBJECT getObject(DBRProgressMonitor monitor, OWNER owner, String name) throws DBException;

    List<OBJECT> getCachedObjects();

    void cacheObject(OBJECT object);

    void removeObject(OBJECT object);

    void clearCache();
}
