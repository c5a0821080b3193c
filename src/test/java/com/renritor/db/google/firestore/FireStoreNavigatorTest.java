/*
 * Covers the navigator tree: listing top-level collections from a cache that changes only on
 * refresh, creating, listing and deleting subcollections under a document, resolving paths to
 * collection instances, and creating and dropping collections through the object manager
 * registered for FireStoreCollection. Results are checked directly against the Firestore client
 * obtained from service().
 */
package com.renritor.db.google.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.renritor.db.google.firestore.model.FireStoreDatasource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBETransientObjectContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.junit.jupiter.api.Test;

import standin.PluginHost;

class FireStoreNavigatorTest extends FirestoreTestSupport {

    private static List<String> names(Collection<? extends DBSObject> objects) {
        return objects.stream().map(DBSObject::getName).toList();
    }

    private static boolean isEmpty(String path) throws Exception {
        // A path reads as empty when a query on it returns no documents, which is how deleted
        // collections are confirmed.
        return service().collection(path).get().get().isEmpty();
    }

    @Test
    void listsTopLevelCollectionsFromCacheUntilRefreshed() throws Exception {
        String first = newName("nav");
        String later = newName("nav");
        service().collection(first).add(Map.of("a", 1)).get();
        // The first collection is written before the refresh, so the cache includes it.
        dataSource.refreshObject(MONITOR);
        assertTrue(names(dataSource.getCollections(MONITOR)).contains(first));
        // The later collection is written after the refresh, so neither getChildren nor getChild
        // sees it until the next refresh.
        service().collection(later).add(Map.of("a", 1)).get();
        assertFalse(names(dataSource.getChildren(MONITOR)).contains(later));
        assertNull(dataSource.getChild(MONITOR, later));
        dataSource.refreshObject(MONITOR);
        assertEquals(later, dataSource.getChild(MONITOR, later).getName());
    }

    @Test
    void browsesCreatesAndDeletesSubcollections() throws Exception {
        String root = newName("navDoc");
        FireStoreCollection collection = collection(root, Map.entry("d", Map.of("a", 1L)));
        FireStoreDocument document;
        try (DBCSession session = session()) {
            // The document is resolved by its full path through the "path" entry.
            document = (FireStoreDocument) collection.findDocument(session, Map.of(), Map.of("path", root + "/d"));
        }
        // The test expects each created subcollection to hold one document with no fields, and the
        // subcollections to be listed by name.
        document.createChildEntity("pets", MONITOR);
        document.createChildEntity("toys", MONITOR);
        List<FireStoreCollection> children = document.listChildrenEntities(MONITOR);
        assertEquals(List.of("pets", "toys"), names(children));
        assertEquals(root + "/d/pets", children.get(0).getPath());
        assertEquals(Map.of(), service().collection(root + "/d/pets").get().get().getDocuments().get(0).getData());

        // A subcollection nested under a document of pets checks that deleting pets also clears
        // what lies below it.
        service().collection(root + "/d/pets").document("rex").collection("toys").add(Map.of("kind", "ball")).get();
        document.deleteChildEntity("pets", MONITOR);
        assertEquals(List.of("toys"), names(dataSource.listChildrenEntities(root + "/d", MONITOR, true)));
        assertTrue(isEmpty(root + "/d/pets/rex/toys"));

        // Both nested and top-level paths resolve to collection instances, while a subcollection
        // that does not exist raises an error.
        assertEquals(root + "/d/toys", dataSource.getChildrenEntityInstance(root + "/d/toys", MONITOR, true, true).getPath());
        assertEquals(root, dataSource.getChildrenEntityInstance(root, MONITOR, true, true).getPath());
        DBCException missing = assertThrows(DBCException.class,
            () -> dataSource.getChildrenEntityInstance(root + "/d/nothing", MONITOR, true, true));
        assertTrue(missing.getMessage().contains("Sub Collection not Found"), missing.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAndDropsCollectionsThroughTheRegisteredManager() throws Exception {
        // The editor is looked up by model class from the plugin registry.
        var manager = (SQLObjectEditor<FireStoreCollection, FireStoreDatasource>) PluginHost.objectManager(FireStoreCollection.class);
        DBECommandContext context = () -> dataSource.getDefaultContext(MONITOR, false);
        // Loading the collection list before creation means the later contains check shows that
        // creation adds to an already loaded list.
        dataSource.getCollections(MONITOR);
        String name = newName("managed");
        FireStoreCollection created = manager.createObject(MONITOR, context, dataSource, name, Map.of());
        assertEquals(name, created.getPath());
        // Creating a collection writes exactly one document into it.
        assertEquals(1, service().collection(name).get().get().size());
        assertTrue(dataSource.getCollections(MONITOR).contains(created));

        String document = service().collection(name).get().get().getDocuments().get(0).getId();
        // A subcollection under that document checks that deleteObject also removes nested data.
        service().collection(name).document(document).collection("sub").add(Map.of("a", 1)).get();
        manager.deleteObject(MONITOR, context, created, Map.of());
        assertTrue(isEmpty(name));
        assertTrue(isEmpty(name + "/" + document + "/sub"));
        assertFalse(dataSource.getCollections(MONITOR).contains(created));

        String target = newName("target");
        // A transient context marks the created collection as a transfer target: nothing is
        // written and it is not added to the listed collections.
        DBETransientObjectContext transfer = () -> dataSource.getDefaultContext(MONITOR, false);
        FireStoreCollection transferTarget = manager.createObject(MONITOR, transfer, dataSource, target, Map.of());
        assertTrue(transferTarget.isTransferTarget());
        assertTrue(isEmpty(target));
        assertFalse(dataSource.getCollections(MONITOR).contains(transferTarget));
    }
}
