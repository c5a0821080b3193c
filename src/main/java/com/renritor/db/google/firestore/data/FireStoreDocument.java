/*
 * Wraps one Firestore document's field map as an editable document value and keeps its id, path
 * and creation time beside the data. Writing and parsing the JSON text are handed to the data
 * source. updateDocument swaps in a newly parsed map and marks the document modified. The document
 * path is the root for sub-collection work: listing, creating and deleting children go through the
 * data source and a metadata session's Firestore client, and the data source is told of each added
 * or removed collection. The nested Gson converters write cloud Timestamp and Date values as
 * strings and read them back.
 */
package com.renritor.db.google.firestore.data;

import com.renritor.db.google.firestore.exec.FireStoreSession;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.renritor.model.document.data.DBAbstractDocument;
import com.renritor.model.document.data.DBCDocumentHierarchical;
import com.renritor.model.document.data.DBMapValue;
import com.google.cloud.Date;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.Firestore;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.meta.MetaData;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class FireStoreDocument
    extends DBAbstractDocument<FireStoreDatasource, Map<String, Object>>
    implements DBDValueCloneable, DBCDocumentHierarchical<FireStoreCollection> {

    /**
     * Changeable through setId; null for documents built without identity, such as those from
     * copy(false).
     */
    private String id;
    /**
     * Set only at construction; copy(false) and the value handler's new documents pass null.
     */
    private final Timestamp createTime;
    /**
     * Slash-separated Firestore path of the document. Sub-collection paths are built by appending
     * /name to it, and when it is empty or null no children are listed.
     */
    private String path;

    public FireStoreDocument(FireStoreDatasource dataSource, Map<String, Object> data, String id, String path, Timestamp createTime)
    {
        super(dataSource, data);
        this.id = id;
        this.path = path;
        this.createTime = createTime;
    }

    @Override
    @MetaData(name = "documentId")
    public Object getDocumentId() {
        return id;
    }

    @MetaData(name = "path")
    public String getPath() {
        return path;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Nullable
    @Override
    public Object getDocumentProperty(@NotNull String name) {
        return switch (name) {
            case "id" -> getDocumentId();
            case "createTime" -> createTime;
            case "idAttributeName" -> id;
            default -> null;
        };
    }

    @Override
    public void serializeDocument(@NotNull DBRProgressMonitor monitor, @NotNull Writer writer) {
        dataSource.serializeDocument(getRawValue(), writer);
    }

    @Override
    public void updateDocument(@NotNull DBRProgressMonitor monitor, @NotNull Reader reader) {
        // The wrapper map and the raw map are replaced together so reads through either see the
        // parsed content; markModified runs only after the new state is in place.
        final Map<String, Object> stringObjectMap = dataSource.deserializeDocument(reader);
        rawMap = new DBMapValue<>(dataSource, this, stringObjectMap);
        rawValue = stringObjectMap;

        markModified();
    }

    @Override
    public DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException {
        return copy(true);
    }

    /**
     * Copies only the top-level map, into a HashMap, so nested maps and lists are shared with the
     * source and key order is not kept. With fullCopy false the id, path and creation time are
     * dropped, which is what the value handler asks for when it requests a copy.
     */
    protected FireStoreDocument copy(boolean fullCopy) {
        return new FireStoreDocument(
            dataSource,
            rawValue == null ? null : new HashMap<>(rawValue),
            fullCopy ? id : null,
            fullCopy ? path : null,
            fullCopy ? createTime : null);
    }

    @Override
    public List<FireStoreCollection> listChildrenEntities(@NotNull DBRProgressMonitor monitor) throws DBCException {
        // A document without a path has no subcollections to list
        if (CommonUtils.isEmpty(path)) {
            return Collections.emptyList();
        }

        return dataSource.listChildrenEntities(path, monitor, false);
    }

    @Override
    public void createChildEntity(String name, @NotNull DBRProgressMonitor monitor) throws DBCException {
        try (FireStoreSession session = (FireStoreSession) DBUtils.openMetaSession(monitor, dataSource, "Create SubCollection")) {

            // Example: document path users/u1 and name orders give users/u1/orders.
            String collectionPath =  getPath() + "/" + name;

            // Firestore collections exist only through their documents, so this creates the
            // collection by adding one empty document with a generated id. get() blocks until the
            // write finishes and reports failures as ExecutionException.
            session.getExecutionContext().getService().collection(collectionPath).add(new HashMap<>()).get();

            // The new collection is registered with the data source only after the write has
            // succeeded.
            dataSource.getChildrenEntityInstance(collectionPath, monitor, true, false);
        } catch (InterruptedException | ExecutionException e) {
            throw new DBCException("Error creating sub-collection '" + name + "'", e);
        }
    }

    @Override
    public void deleteChildEntity(String name, DBRProgressMonitor monitor) throws DBCException {

        String collectionPath =  getPath() + "/" + name;

        try (FireStoreSession session = (FireStoreSession) DBUtils.openMetaSession(monitor, dataSource, "Delete SubCollection")) {

            Firestore service = session.getExecutionContext().getService();

            CollectionReference collection = service.collection(collectionPath);

            // recursiveDelete removes every document in the collection and its nested
            // sub-collections. Waiting on get() makes a failure throw before the data source drops
            // the collection.
            service.recursiveDelete(collection).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new DBCException("Error deleting sub-collection '" + collectionPath + "'", e);
        }
        // Reached only when the delete did not throw, so a failed delete leaves the collection
        // registered.
        dataSource.removeChildrenEntity(collectionPath);
    }


    @Override
    protected DBMapValue<FireStoreDatasource> makeRawMap() {
        // Wraps the current raw map with this document as its owner.
        return new DBMapValue<>(dataSource, this, rawValue);
    }


    /**
     * Writes a cloud Timestamp as its toString text, which parseTimestamp reads back, so values
     * round-trip through JSON as strings.
     */
    public static class TimestampJsonConverter implements JsonSerializer<com.google.cloud.Timestamp>, JsonDeserializer<com.google.cloud.Timestamp> {

        @Override
        public JsonElement serialize(com.google.cloud.Timestamp src, Type srcType, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
        @Override
        public com.google.cloud.Timestamp deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            return com.google.cloud.Timestamp.parseTimestamp(json.getAsString());
        }
    }

    /**
     * Same string round trip for a cloud Date: toString on write, parseDate on read.
     */
    public static class DateJsonConverter implements JsonSerializer<com.google.cloud.Date>, JsonDeserializer<com.google.cloud.Date> {

        @Override
        public JsonElement serialize(com.google.cloud.Date src, Type srcType, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
        @Override
        public com.google.cloud.Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            return com.google.cloud.Date.parseDate(json.getAsString());
        }
    }
}
