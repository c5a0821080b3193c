/*
 * Creates and drops Firestore collections for the object editor. A new collection object starts
 * under a fixed placeholder name and is flagged as a transfer target when it is built inside a
 * transient context. Such targets get no create action and are kept out of the data source's
 * collection cache. A Firestore collection exists only through its documents, so creating one
 * writes a single empty document, and dropping one recursively deletes everything under it. Both
 * actions do their remote work in afterExecute, block on the returned future, and turn each kind
 * of failure into a DBCException tied to the execution context.
 */
package com.renritor.db.google.firestore.edit;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.exec.FireStoreExecutionContext;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.google.api.core.ApiFuture;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.Firestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.edit.DBETransientObjectContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

@SuppressWarnings("rawtypes")
public class FirestoreCollectionManager extends SQLObjectEditor<FireStoreCollection, FireStoreDatasource> {
    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return 1L;
    }

    /**
     * Transfer targets return null, so they are never registered in or looked up from the cache.
     * Other collections use the cache the data source shares.
     */
    @Override
    public DBSObjectCache<? extends DBSObject, FireStoreCollection> getObjectsCache(FireStoreCollection object) {
        return object.isTransferTarget() ? null : object.getDataSource().getCollectionCache();
    }

    @Override
    protected FireStoreCollection createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException {
        // Every new collection gets the name "NewCollection" under the container it is created in.
        // The cast throws ClassCastException if the container is not a FireStoreDatasource.
        FireStoreCollection collection = new FireStoreCollection((FireStoreDatasource) container, "NewCollection", null, false);
        // The flag decides two later steps: whether a create action is emitted and whether
        // getObjectsCache returns a cache.
        collection.setTransferTarget(context instanceof DBETransientObjectContext);

        return collection;
    }

    @Override
    protected void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) throws DBException {
        // Transfer targets add no actions, so nothing is written to Firestore for them here.
        if (command.getObject().isTransferTarget()) {
            return;
        }

        actions.add(new DirectDatabasePersistAction("Create collection") {
            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                ApiFuture<?> create = ((FireStoreExecutionContext) executionContext).getService()
                    .collection(command.getObject().getName())
                    .document().set(new HashMap<>());
                try {
                    // Blocks for at most DEFAULT_GET_TIMEOUT seconds.
                    create.get(FireStoreConstants.DEFAULT_GET_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The pending write is asked to cancel, and the interrupt flag is restored
                    // before failing, so code further up the stack still sees the thread as
                    // interrupted.
                    create.cancel(true);
                    Thread.currentThread().interrupt();
                    throw new DBCException("Interrupted while creating Firestore collection", e, executionContext);
                } catch (ExecutionException e) {
                    // The ExecutionException wraps the failure reported by the server and is kept
                    // as the cause.
                    throw new DBCException("Error while creating Firestore collection", e, executionContext);
                } catch (TimeoutException e) {
                    // On timeout the write is asked to cancel, so it is not left pending after the
                    // action has reported failure.
                    create.cancel(true);
                    throw new DBCException("Timed out while creating Firestore collection", e, executionContext);
                }
            }
        });
    }

    @Override
    protected void addObjectDeleteActions(DBRProgressMonitor monitor,
                                          DBCExecutionContext executionContext,
                                          List<DBEPersistAction> actions,
                                          ObjectDeleteCommand command,
                                          Map<String, Object> options) throws DBException {
        // The action label shows the collection's qualified name in its UI form.
        actions.add(new DirectDatabasePersistAction("Drop collection " + command.getObject().getFullyQualifiedName(DBPEvaluationContext.UI)) {
            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                FireStoreCollection collection = command.getObject();
                Firestore service = ((FireStoreExecutionContext) executionContext).getService();
                // The collection is addressed by its name at the database root.
                CollectionReference collectionReference = service.collection(collection.getName());
                // recursiveDelete removes every document in the collection together with their
                // subcollections. Once no documents are left, the collection no longer exists in
                // Firestore.
                ApiFuture<Void> delete = service.recursiveDelete(collectionReference);
                try {
                    // This wait has no time limit. It ends only on completion, on failure, or on
                    // interrupt.
                    delete.get();
                } catch (InterruptedException e) {
                    delete.cancel(true);
                    Thread.currentThread().interrupt();
                    throw new DBCException("Interrupted while deleting Firestore collection", e, executionContext);
                } catch (ExecutionException e) {
                    throw new DBCException("Error while deleting Firestore collection", e, executionContext);
                }
            }
        });
    }
}
