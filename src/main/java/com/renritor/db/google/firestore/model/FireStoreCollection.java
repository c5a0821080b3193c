/*
 * Exposes one Firestore collection, known by a name and a slash-separated path, as a table-like
 * entity that can be read, counted, inserted into, updated, deleted from and searched for single
 * documents. Reads and the three write operations hand the work to Firestore statement classes,
 * built for each call from the session cast to FireStoreSession. Counting and document lookup call
 * the Firestore client directly through the execution context. The path is the state these share:
 * count and lookup both target the collection at path, and setName keeps path equal to the name
 * until the collection is persisted.
 */
package com.renritor.db.google.firestore.model;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.FirestoreUtils;
import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.data.FireStoreResultSet;
import com.renritor.db.google.firestore.exec.FireStoreDatabaseStatement;
import com.renritor.db.google.firestore.exec.FireStoreExecutionContext;
import com.renritor.db.google.firestore.exec.FireStoreInsertStatement;
import com.renritor.db.google.firestore.exec.FireStoreRemoveStatement;
import com.renritor.db.google.firestore.exec.FireStoreSession;
import com.renritor.db.google.firestore.exec.FireStoreUpdateStatement;
import com.renritor.model.document.DBAbstractDocumentContainer;
import com.renritor.model.document.data.DBCCollectionHierarchical;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.QueryDocumentSnapshot;
import com.google.cloud.firestore.QuerySnapshot;

import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.impl.data.ExecuteBatchImpl;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSDocumentLocator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.ArrayUtils;

public class FireStoreCollection extends DBAbstractDocumentContainer<FireStoreDatasource>
    implements DBSDataContainer, DBSEntity, DBSDataManipulator, DBPQualifiedObject, DBPSaveableObject,
    DBPNamedObject2, DBSDocumentLocator, DBCCollectionHierarchical {

    /**
     * Bounds each blocking wait in findDocument and getDocumentByPath; countData uses
     * FireStoreConstants.DEFAULT_GET_TIMEOUT instead.
     */
    public static final int TIMEOUT = 30; //seconds

    private String id;
    private String path;
    /**
     * Decides whether renaming also rewrites path; see setName.
     */
    private boolean persisted;
    private boolean transferTarget;

    public FireStoreCollection(FireStoreDatasource datasource, String id, String path, boolean persisted) {
        super(datasource);
        this.id = id;
        this.path = path;
        this.persisted = persisted;
    }

    @Override
    @Property(viewable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    public String getName() {
        return id;
    }

    @Property(viewable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 2)
    public String getPath() {
        return path;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public boolean isTransferTarget() {
        return transferTarget;
    }

    public void setTransferTarget(boolean transferTarget) {
        this.transferTarget = transferTarget;
    }

    @Override
    public DBSObject getParentObject() {
        return dataSource;
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[] { "data.count", "data.filter",
            "data.select", "data.insert",
            "data.update", "data.delete" };
    }

    /**
     * A collection that is not yet persisted has no separate location, so its path follows the
     * name: naming a new collection "orders" sets path to "orders". A persisted collection with
     * path "users/u1/orders" keeps that path when renamed.
     */
    public void setName(String name) {
        this.id = name;
        if (!persisted) {
            path = name;
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver,
                                  DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize)
        throws DBCException {
        DBCStatistics statistics = new DBCStatistics();

        // Execute command
        DBRProgressMonitor monitor = session.getProgressMonitor();
        // One unit of work is declared; the sub-task text names the collection being queried.
        monitor.beginTask("Read collection documents", 1);
        monitor.subTask("Query collection '" + getName() + "' documents");

        try {
            // firstRow and maxRows reach the statement twice, once through the constructor and
            // again through setLimit, before the query runs.
            try (FireStoreDatabaseStatement statement =
                new FireStoreDatabaseStatement((FireStoreSession) session, this, firstRow, maxRows, dataFilter)) {
                statement.setResultsFetchSize(fetchSize);
                statement.setLimit(firstRow, maxRows);
                // Statement count and query text are recorded before execution, so they are set
                // even when the statement returns no result set.
                statistics.addStatementsCount();
                statistics.setQueryText(statement.getQueryString());
                if (statement.executeStatement()) {
                    FireStoreResultSet resultSet = statement.openResultSet();
                    if (resultSet != null) {
                        // The result set is closed after fetching, before the statement itself is
                        // closed by the outer block.
                        try (resultSet) {
                            DBDDataReceiver.startFetchWorkflow(dataReceiver, session, resultSet, firstRow, maxRows);
                            DBDDataReceiver.fetchRowsWithStatistics(dataReceiver, session, resultSet, statistics);
                        }
                    }
                }
            }
            return statistics;
        } catch (Throwable e) {
            // Any failure, including runtime errors from the casts or the statement, surfaces as a
            // DBCException bound to the session's execution context.
            throw new DBCException(e, session.getExecutionContext());
        }
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags)
        throws DBCException {

        try {
            // Runs a server-side count aggregation on the collection at path and blocks for up to
            // DEFAULT_GET_TIMEOUT seconds. The whole collection is counted, because dataFilter and
            // flags are not passed on.
            return ((FireStoreSession) session).getExecutionContext().getService()
                .collection(this.path).count().get().get(FireStoreConstants.DEFAULT_GET_TIMEOUT, TimeUnit.SECONDS).getCount();
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new DBCException(e, session.getExecutionContext());
        }
    }

    @Override
    public ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver,
                                   DBCExecutionSource source, Map<String, Object> options) throws DBCException {
        final FireStoreSession fireStoreSession = (FireStoreSession) session;
        // The batch calls prepareStatement to build an insert statement and bindStatement to pass
        // each row's values to it. The outer source is captured, so statements are tagged with the
        // caller's execution source.
        return new ExecuteBatchImpl(attributes, null, true) {
            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers,
                                                    Object[] attributeValues, Map<String, Object> options)
                throws DBCException {
                FireStoreInsertStatement statement = new FireStoreInsertStatement(fireStoreSession,
                    FireStoreCollection.this, this.attributes, attributeValues);
                statement.setStatementSource(source);
                return statement;
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues)
                throws DBCException {
                ((FireStoreInsertStatement) statement).setRowValues(attributeValues);
            }
        };
    }

    @Override
    public ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes,
                                   DBSAttributeBase[] keyAttributes, DBDDataReceiver keysReceiver,
                                   DBCExecutionSource source)
        throws DBCException {
        final FireStoreSession fireStoreSession = (FireStoreSession) session;
        // Each row's values follow the concatenated attribute order, update attributes first and
        // key attributes after. With two update attributes and one key, a row arrives as [u1, u2,
        // k].
        return new ExecuteBatchImpl(ArrayUtils.concatArrays(updateAttributes, keyAttributes), null, true) {
            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers,
                                                    Object[] attributeValues, Map<String, Object> options)
                throws DBCException {
                FireStoreUpdateStatement statement =
                    new FireStoreUpdateStatement(fireStoreSession, FireStoreCollection.this, updateAttributes,
                        keyAttributes, attributeValues);
                statement.setStatementSource(source);
                return statement;
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues)
                throws DBCException {
                ((FireStoreUpdateStatement) statement).addRowValues(attributeValues);
            }
        };
    }

    @Override
    public ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source)
        throws DBCException {
        final FireStoreSession fireStoreSession = (FireStoreSession) session;
        return new ExecuteBatchImpl(keyAttributes, null, true) {
            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers,
                                                    Object[] attributeValues, Map<String, Object> options)
                throws DBCException {
                FireStoreRemoveStatement statement =
                    new FireStoreRemoveStatement(fireStoreSession, FireStoreCollection.this, keyAttributes,
                        attributeValues);
                statement.setStatementSource(source);
                return statement;
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues)
                throws DBCException {
                ((FireStoreRemoveStatement) statement).setRowValues(attributeValues);
            }
        };
    }

    @Override
    public DBCStatistics truncateData(DBCSession session, DBCExecutionSource source) throws DBException {
        // Builds a remove batch with no key attributes and runs it once with empty options;
        // FireStoreRemoveStatement decides what an empty key removes. The try block closes the
        // batch afterwards.
        try (ExecuteBatch batch = deleteData(session, new DBSAttributeBase[0], source)) {
            return batch.execute(session, Collections.emptyMap());
        }
    }

    @Override
    public DBSEntityType getEntityType() {
        return DBSEntityType.TABLE;
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // Turns each path segment into a dot-joined identifier part: "users/u1/orders" gives
        // users, u1 and orders joined by dots, each quoted as the data source requires.
        String[] names = getPath().split("/");
        StringJoiner stringJoiner = new StringJoiner(".");
        for (String name : names) {
            // A segment spelled literally "null" is always wrapped in double quotes instead of
            // going through DBUtils quoting.
            if ("null".equals(name)) {
                stringJoiner.add("\"null\"");
            } else {
                stringJoiner.add(DBUtils.getQuotedIdentifier(getDataSource(), name));
            }
        }
        return stringJoiner.toString();
    }

    @Override
    public DBDDocument findDocument(
        DBCSession session,
        Map<String, Object> key,
        Map<String, Object> metaData)
        throws DBException {

        DBDDocument document = null;
        // A "path" entry in metaData is fetched directly. This call sits outside the try, so a
        // missing document there throws straight to the caller.
        if (metaData != null) {
            if (metaData.get("path") instanceof String path) {
                document = getDocumentByPath(session, path);
            }
        }

        // The whole collection is still scanned after a path lookup, and any key match found in
        // the scan replaces the document loaded by path.
        try {
            // Loads every document of the collection at getPath() and scans them on the
            // client.
            QuerySnapshot querySnapshot = ((FireStoreExecutionContext) session.getExecutionContext()).getService()
                .collection(getPath()).get().get(TIMEOUT, TimeUnit.SECONDS);

            for (QueryDocumentSnapshot queryDocumentSnapshot : querySnapshot.getDocuments()) {
                // A document matches when any single non-null key entry equals its field value.
                // Entries with null values are skipped. Because later matches overwrite earlier
                // ones, the last matching document in snapshot order is returned.
                for (Map.Entry<String, Object> entry : key.entrySet()) {
                    String keyName = entry.getKey();
                    Object keyValue = entry.getValue();
                    if (keyValue != null) {
                        if (queryDocumentSnapshot.getData().containsKey(keyName)
                            && keyValue.equals(queryDocumentSnapshot.getData().get(keyName))) {
                                document = getDocumentByPath(session, queryDocumentSnapshot.getReference().getPath());
                            }
                    }
                }
            }
            if (document != null) {
                return document;
            } else {
                throw new DBException("Firestore document path is not found");
            }
        } catch (Exception e) {
            throw new DBException(e.getMessage());
        }
    }

    /**
     * Loads one document by full path, waiting up to TIMEOUT seconds, and fails if it does not
     * exist. Its field map is passed through FirestoreUtils together with the document id and
     * path. The result is wrapped as a FireStoreDocument carrying that id, the path and the
     * creation time as an SQL timestamp.
     */
    private DBDDocument getDocumentByPath(DBCSession session, String path) throws DBException {
        DocumentSnapshot documentSnapshot;
        try {
            documentSnapshot = ((FireStoreExecutionContext) session.getExecutionContext())
                .getService().document(path).get().get(TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Fetch errors are rethrown with only their message; the original exception is not
            // attached as a cause.
            throw new DBException(e.getMessage());
        }
        if (!documentSnapshot.exists()) {
            throw new DBException("Firestore document path is not found: " + path);
        }
        Map<String, Object> rawData = FirestoreUtils.enrichDocumentMapWithProperties(documentSnapshot.getData(),
            documentSnapshot.getId(), documentSnapshot.getReference().getPath());
        return new FireStoreDocument((FireStoreDatasource) session.getDataSource(), rawData,
            documentSnapshot.getId(), documentSnapshot.getReference().getPath(),
            documentSnapshot.getCreateTime().toSqlTimestamp());
    }

    @Override
    public boolean isDocumentValid(DBDDocument documentId) throws DBException {
        // A document counts as valid only when it carries a non-null document id.
        return documentId.getDocumentId() != null;
    }
}
