/*
 * Connects to a Firestore database and exposes its top-level collections and nested
 * sub-collections as objects the tooling can browse, along with JSON reading and writing of
 * documents and a fixed table of document data types. The constructor opens the main execution
 * context. Each metadata read opens a meta session and asks that context's service for collection
 * references. Top-level collections are held in CollectionCache, which is filled by listing the
 * root collections. Sub-collections are held in a map keyed by path and are filled one path at a
 * time by getChildrenEntityInstance, which listChildrenEntities calls for each child of a
 * document. refreshObject empties both caches, so the next read lists collections from the server
 * again.
 */
package com.renritor.db.google.firestore.model;

import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.exec.FireStoreExecutionContext;
import com.renritor.db.google.firestore.exec.FireStoreSession;
import com.renritor.model.NoSQLDataSource;
import com.renritor.model.NoSQLDataType;
import com.renritor.model.NoSQLDialect;
import com.renritor.model.document.DocumentDataManager;
import com.renritor.model.document.data.DBCHierarchicalDocumentProvider;
import com.renritor.model.document.data.DBDocumentUtils;
import com.renritor.model.document.data.DBMapValue;
import com.google.cloud.Date;
import com.google.cloud.Timestamp;
import com.google.cloud.firestore.FirestoreException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPDataTypeProvider;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformProvider;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformType;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformer;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.sql.QueryTransformerLimit;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.BasicObjectCache;
import org.jkiss.utils.IntKeyMap;

public class FireStoreDatasource extends NoSQLDataSource<FireStoreExecutionContext>
        implements DocumentDataManager<FireStoreDatasource, Map<String, Object>>,
        DBPRefreshableObject, DBPDataTypeProvider, DBCQueryTransformProvider,
        DBCHierarchicalDocumentProvider<FireStoreCollection> {
    /**
     * One shared Gson instance for every document conversion. It pretty-prints and uses the given
     * UTC-style date pattern. It sends Timestamp and Date values through FireStoreDocument's
     * converters, and serializeNulls makes null fields appear as JSON null instead of being
     * dropped.
     */
    private static final Gson JSON_BUILDER = new GsonBuilder()
            .setPrettyPrinting()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .registerTypeAdapter(Timestamp.class, new FireStoreDocument.TimestampJsonConverter())
            .registerTypeAdapter(Date.class, new FireStoreDocument.DateJsonConverter())
            .serializeNulls()
            .create();
    private final CollectionCache collectionCache = new CollectionCache();
    /**
     * Keyed by the path string exactly as callers pass it. It is a plain HashMap with no locking.
     * getChildrenEntityInstance adds entries, removeChildrenEntity drops one, and refreshObject
     * clears it.
     */
    private final Map<String, FireStoreCollection> subCollectionsGlobalCache = new HashMap<>();

    /**
     * Built once per data source. Every lookup below scans its values in a loop.
     */
    private IntKeyMap<NoSQLDataType<?>> dataTypes = DBDocumentUtils.makeDocumentDataTypes(this);

    public FireStoreDatasource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        super(container);
        this.executionContext = new FireStoreExecutionContext(this, "Main Firestore Connection");
        // Connects the main context with the caller's monitor while the data source is being
        // constructed, so a usable connection exists before any metadata read.
        DBExecUtils.tryOpenContext(this.executionContext, ctx ->
                ((FireStoreExecutionContext)ctx).connect(monitor));
    }

    @Override
    public DBPDataSourceInfo getInfo() {
        return new FireStoreDataSourceInfo(this);
    }

    @Override
    public NoSQLDialect getSQLDialect() {
        return new FireStoreDialect();
    }

    /**
     * Does nothing, so the initialize call in refreshObject adds no work beyond clearing the
     * caches.
     */
    @Override
    public void initialize(DBRProgressMonitor monitor) throws DBException {

    }

    /**
     * Lists the collections directly under the document at path and resolves each one through
     * getChildrenEntityInstance with isCollectionSearch false, which skips the existence check
     * because the server just returned them. Entries that are already cached are reused unless
     * forceRefreshCache is set. A document with no sub-collections gives an empty list.
     * FirestoreException is rethrown as DBCException naming the path.
     */
    public List<FireStoreCollection> listChildrenEntities(String path, DBRProgressMonitor monitor, boolean forceRefreshCache) throws DBCException {
        List<FireStoreCollection> collections = new ArrayList<>();
        try (FireStoreSession session = (FireStoreSession) DBUtils.openMetaSession(monitor, this, "Read SubCollection")) {
            var doc = session.getExecutionContext().getService().document(path);
            for (var collection : doc.listCollections()) {
                collections.add(getChildrenEntityInstance(collection.getPath(), monitor, forceRefreshCache, false));
            }
            return collections;
        } catch (FirestoreException e) {
            throw new DBCException("Error reading sub-collections at '" + path + "'", e);
        }

    }

    @Override
    public FireStoreCollection getChildrenEntityInstance(String path, DBRProgressMonitor monitor, boolean forceRefreshCache, boolean isCollectionSearch) throws DBCException {
        // On a cache hit with no forced refresh, no session is opened and the stored instance is
        // returned.
        if (subCollectionsGlobalCache.get(path) == null || forceRefreshCache) {
            try (FireStoreSession session = (FireStoreSession) DBUtils.openMetaSession(monitor, this, "Read SubCollection")) {
                var collection = session.getExecutionContext().getService().collection(path);
                // service.collection(path) only builds a reference, so when the caller asks for a
                // search, the code confirms that the path exists by scanning the sibling
                // collections for an exact path match.
                if (isCollectionSearch) {
                    var parent = collection.getParent();
                    // The flag is an AtomicBoolean because the lambdas below cannot assign a local
                    // variable.
                    AtomicBoolean collectionExists = new AtomicBoolean(false);
                    // Top-level collections have no parent document
                    if (parent != null) {
                        parent.listCollections().forEach(it -> {
                            if (it.getPath().equals(path)) {
                                collectionExists.set(true);
                            }
                        });
                    } else {
                        session.getExecutionContext().getService().listCollections().forEach(it -> {
                            if (it.getPath().equals(path)) {
                                collectionExists.set(true);
                            }
                        });
                    }
                    // If no sibling matched, the call fails and nothing is cached for that path.
                    if (!collectionExists.get()) {
                        throw new DBCException("Sub Collection not Found " + path);
                    }
                }
                // Example: for path "users/u1/orders", the entry's id is "orders". It is stored
                // under the caller's path string, which is also the key returned below.
                FireStoreCollection fireStoreCollection = new FireStoreCollection(this, collection.getId(), collection.getPath(), true);
                subCollectionsGlobalCache.put(path, fireStoreCollection);
            } catch (FirestoreException e) {
                throw new DBCException("Error reading sub documents at '" + path + "'", e);
            }
        }
        return subCollectionsGlobalCache.get(path);
    }

    /**
     * Removes only that one path, so its next lookup reads from the server again.
     */
    public void removeChildrenEntity(String path) {
        subCollectionsGlobalCache.remove(path);
    }

    @Override
    public void serializeDocument(Map<String, Object> document, Writer writer) {
        JSON_BUILDER.toJson(document, writer);
    }

    @Override
    public Map<String, Object> deserializeDocument(Reader reader) {
        // Parses with the same Gson setup used for writing, so the Timestamp and Date converters
        // apply in both directions.
        return JSONUtils.parseMap(JSON_BUILDER, reader);
    }

    /**
     * Neither direction between native documents and DBMapValue is offered here. Both methods
     * throw DBCFeatureNotSupportedException.
     */
    @Override
    public DBMapValue<FireStoreDatasource> convertNativeDocumentToMap(Map<String, Object> document) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public Map<String, Object> convertMapToNativeDocument(DBMapValue<FireStoreDatasource> mapValue) throws DBCException {
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public DBSDataType getDocumentDataType(int contentFormat) {
        // The content format number is used directly as a type ID, so an unknown format gives
        // null.
        return getLocalDataType(contentFormat);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    @Override
    public DBPDataKind resolveDataKind(String typeName, int typeID) {
        // Every type name and ID maps to OBJECT.
        return DBPDataKind.OBJECT;
    }

    @Override
    public DBSDataType resolveDataType(DBRProgressMonitor monitor, String typeFullName) {
        return null;
    }

    @Override
    public List<DBSDataType> getLocalDataTypes() {
        // Returns a new list, so callers can change it without touching dataTypes.
        return new ArrayList<>(dataTypes.values());
    }

    @Override
    public DBSDataType getLocalDataType(String typeName) {
        // Returns the first type whose name matches exactly, with case counting. It returns null
        // when nothing matches.
        for (DBSDataType dt : dataTypes.values()) {
            if (dt.getTypeName().equals(typeName)) {
                return dt;
            }
        }
        return null;
    }

    @Override
    public DBSDataType getLocalDataType(int typeID) {
        for (DBSDataType dt : dataTypes.values()) {
            if (dt.getTypeID() == typeID) {
                return dt;
            }
        }
        return null;
    }

    @Override
    public String getDefaultDataTypeName(DBPDataKind dataKind) {
        // Always STRING, whatever the requested kind.
        return NoSQLDataType.TypeName.STRING.getTypeName();
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Both caches are cleared before initialize, so later calls to getChildren or
        // getChildrenEntityInstance list collections from the server again.
        collectionCache.clearCache();
        subCollectionsGlobalCache.clear();
        initialize(monitor);
        return this;
    }

    @Override
    public FireStoreExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException {
        // Creates a separate context named by purpose and connects it with the monitor. initFrom
        // is not used.
        FireStoreExecutionContext context = new FireStoreExecutionContext(this, purpose);
        DBExecUtils.tryOpenContext(context, ctx -> context.connect(monitor));
        return context;
    }

    @Override
    public Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException {
        return collectionCache.getAllObjects(monitor, this);
    }

    @Override
    public DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type) {
        // Only result-set limits get a transformer. Every other transform type gets null.
        if (type == DBCQueryTransformType.RESULT_SET_LIMIT) {
            return new QueryTransformerLimit(false, true);
        } else {
            return null;
        }
    }

    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        // Looks up a top-level collection by name in collectionCache.
        return collectionCache.getObject(monitor, this, childName);
    }

    public CollectionCache getCollectionCache() {
        return collectionCache;
    }

    @Association
    public Collection<FireStoreCollection> getCollections(DBRProgressMonitor monitor) throws DBException {
        // Returns the same collections as getChildren.
        return collectionCache.getAllObjects(monitor, this);
    }

    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException
    {

    }

    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
        return FireStoreCollection.class;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        // Only this feature ID is answered, with TRUE. Any other ID gives null.
        if ("datasource.document-data-source".equals(featureId)) {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
     * An inner class, so it can open sessions through FireStoreDatasource.this.
     */
    class CollectionCache extends BasicObjectCache<FireStoreDatasource, FireStoreCollection> {
        @Override
        public List<FireStoreCollection> getAllObjects(DBRProgressMonitor monitor, FireStoreDatasource dataSource) throws DBException {
            // Lists from the server only when the cache is not yet full and the monitor does not
            // force cache use. Otherwise it returns whatever is already cached, which may be
            // empty.
            if (!isFullyCached() && !monitor.isForceCacheUsage()) {
                List<FireStoreCollection> collectionList = new ArrayList<>();
                try (FireStoreSession session = (FireStoreSession) DBUtils.openMetaSession(monitor, FireStoreDatasource.this, "Read Collections")) {
                    var collections = session.getExecutionContext().getService().listCollections();
                    for (var collection : collections) {
                        collectionList.add(new FireStoreCollection(dataSource, collection.getId(), collection.getPath(), true));
                    }
                }

                // Reached only if listing did not throw. On failure, the cache keeps its earlier
                // contents.
                setCache(collectionList);
            }
            return getCachedObjects();
        }
    }
}
