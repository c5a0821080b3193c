// Stand-in for the host's list-backed object cache: full once a whole listing is set.
package org.jkiss.dbeaver.model.struct.cache;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class BasicObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> implements DBSObjectCache<OWNER, OBJECT> {
    private final List<OBJECT> objects = new ArrayList<>();
    private boolean fullyCached;

    @Override
    public List<OBJECT> getAllObjects(DBRProgressMonitor monitor, OWNER owner) throws DBException {
        return getCachedObjects();
    }

    @Override
    public OBJECT getObject(DBRProgressMonitor monitor, OWNER owner, String name) throws DBException {
        for (OBJECT object : getAllObjects(monitor, owner)) {
            if (object.getName().equals(name)) {
                return object;
            }
        }
        return null;
    }

    @Override
    public synchronized List<OBJECT> getCachedObjects() {
        return new ArrayList<>(objects);
    }

    @Override
    public synchronized void cacheObject(OBJECT object) {
        objects.add(object);
    }

    @Override
    public synchronized void removeObject(OBJECT object) {
        objects.remove(object);
    }

    @Override
    public synchronized void clearCache() {
        objects.clear();
        fullyCached = false;
    }

    public boolean isFullyCached() {
        return fullyCached;
    }

    protected synchronized void setCache(List<OBJECT> cache) {
        objects.clear();
        objects.addAll(cache);
        fullyCached = true;
    }
}
