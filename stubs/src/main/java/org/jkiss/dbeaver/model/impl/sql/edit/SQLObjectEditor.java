// Stand-in for the host's object editor, with the host's create and delete paths: the object is
// made and named, its persist actions run in a session of the command context, and it goes into
// or out of the editor's object cache.
package org.jkiss.dbeaver.model.impl.sql.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

public abstract class SQLObjectEditor<OBJECT extends DBSObject, CONTAINER extends DBSObject> {

    public abstract long getMakerOptions(DBPDataSource dataSource);

    public abstract DBSObjectCache<? extends DBSObject, OBJECT> getObjectsCache(OBJECT object);

    protected abstract OBJECT createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container,
                                                   Object copyFrom, Map<String, Object> options) throws DBException;

    protected abstract void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   List<DBEPersistAction> actions, ObjectCreateCommand command,
                                                   Map<String, Object> options) throws DBException;

    protected abstract void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   List<DBEPersistAction> actions, ObjectDeleteCommand command,
                                                   Map<String, Object> options) throws DBException;

    public OBJECT createObject(DBRProgressMonitor monitor, DBECommandContext context, CONTAINER container,
                               String name, Map<String, Object> options) throws DBException {
        OBJECT object = createDatabaseObject(monitor, context, container, null, options);
        ((DBPNamedObject2) object).setName(name);
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectCreateActions(monitor, context.getExecutionContext(), actions, new ObjectCreateCommand(object), options);
        save(monitor, context, actions);
        if (object instanceof DBPSaveableObject saveable) {
            saveable.setPersisted(true);
        }
        DBSObjectCache<? extends DBSObject, OBJECT> cache = getObjectsCache(object);
        if (cache != null) {
            cache.cacheObject(object);
        }
        return object;
    }

    public void deleteObject(DBRProgressMonitor monitor, DBECommandContext context, OBJECT object,
                             Map<String, Object> options) throws DBException {
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectDeleteActions(monitor, context.getExecutionContext(), actions, new ObjectDeleteCommand(object), options);
        save(monitor, context, actions);
        DBSObjectCache<? extends DBSObject, OBJECT> cache = getObjectsCache(object);
        if (cache != null) {
            cache.removeObject(object);
        }
    }

    private void save(DBRProgressMonitor monitor, DBECommandContext context, List<DBEPersistAction> actions) throws DBException {
        for (DBEPersistAction action : actions) {
            try (DBCSession session = context.getExecutionContext().openSession(monitor, DBCExecutionPurpose.META, action.getTitle())) {
                action.afterExecute(session, null);
            }
        }
    }

    public class ObjectCreateCommand {
        private final OBJECT object;

        public ObjectCreateCommand(OBJECT object) {
            this.object = object;
        }

        public OBJECT getObject() {
            return object;
        }
    }

    public class ObjectDeleteCommand {
        private final OBJECT object;

        public ObjectDeleteCommand(OBJECT object) {
            this.object = object;
        }

        public OBJECT getObject() {
            return object;
        }
    }
}
