/*
 * Exercises the collection model's grid operations against a running Firestore service: reading
 * rows through the document value handler into a data receiver, counting, and insert, update and
 * delete batches, plus document lookup, JSON round trips and value conversion. Each test seeds its
 * own freshly named collection with people() or collection(). The read, run and stored helpers
 * form the common path: rows are fetched or batched inside one session, and outcomes are checked
 * by reading data straight from the Firestore client rather than through the model. Error cases
 * match message fragments and then confirm that stored data is unchanged.
 */
package com.renritor.db.google.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.data.FireStoreDocumentValueHandler;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.google.cloud.Date;
import com.google.cloud.Timestamp;
import com.google.gson.JsonPrimitive;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator.ExecuteBatch;
import org.junit.jupiter.api.Test;

import standin.PluginHost;

class FireStoreCollectionTest extends FirestoreTestSupport {
    /**
     * DOCUMENT addresses the whole document as one value, while NAME and AGE address single fields
     * with string and numeric kinds; a batch's attribute array decides which of the two ways a row
     * is read.
     */
    private static final DBSAttributeBase DOCUMENT = PluginHost.DOCUMENT;
    private static final DBSAttributeBase NAME = new PluginHost.Attribute("name", DBPDataKind.STRING);
    private static final DBSAttributeBase AGE = new PluginHost.Attribute("age", DBPDataKind.NUMERIC);

    /** Ann (a, 30), Bob (b, 25) and Cid (c, 41) in a collection under a document. */
    private static FireStoreCollection people() throws Exception {
        // The path runs collection, document "d", collection, so people sits one level down under
        // a fresh top-level name; ages are Long because the Firestore client returns integers as
        // Long, and stored() compares against them.
        return collection(newName("grid") + "/d/people", Map.entry("a", Map.of("name", "Ann", "age", 30L)),
            Map.entry("b", Map.of("name", "Bob", "age", 25L)), Map.entry("c", Map.of("name", "Cid", "age", 41L)));
    }

    /**
     * Each fetched row becomes a FireStoreDocument taken from column 0 of the result set by the
     * document value handler; first and max are the row window, and the tests pass 0 and 0 to get
     * every row.
     */
    private static List<FireStoreDocument> read(FireStoreCollection collection, DBDDataFilter filter, long first, long max) throws Exception {
        DBDValueHandler handler = PluginHost.valueHandlerProvider().getValueHandler(dataSource, null, DOCUMENT);
        List<FireStoreDocument> rows = new ArrayList<>();
        try (DBCSession session = session()) {
            // fetchStart and fetchEnd do nothing, so rows holds exactly what fetchRow added, in
            // fetch order.
            collection.readData(() -> collection, session, new DBDDataReceiver() {
                @Override
                public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) {
                }

                @Override
                public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
                    rows.add((FireStoreDocument) handler.fetchValueObject(session, resultSet, DOCUMENT, 0));
                }

                @Override
                public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
                }
            }, filter, first, max, 0, 0);
        }
        // readData has already delivered every row through fetchRow before the session closes, so
        // the list is complete here.
        return rows;
    }

    /**
     * Ids keep fetch order, so comparing them checks both which rows came back and how they were
     * ordered.
     */
    private static List<Object> ids(List<FireStoreDocument> documents) {
        return documents.stream().map(FireStoreDocument::getDocumentId).toList();
    }

    /**
     * Joins the collection path and id into a document path and reads it through the raw client,
     * bypassing the model; the first get waits for the future and the second reads the snapshot's
     * fields.
     */
    private static Map<String, Object> stored(FireStoreCollection collection, Object id) throws Exception {
        return service().document(collection.getPath() + "/" + id).get().get().getData();
    }

    /**
     * Every row is added first and the batch executes once; try-with-resources closes the batch
     * and the session even when execute throws, which lets the error tests wrap run in
     * assertThrows.
     */
    private static void run(ExecuteBatch batch, Object[]... rows) throws DBCException {
        try (DBCSession session = session(); batch) {
            for (Object[] row : rows) {
                batch.add(row);
            }
            batch.execute(session, Map.of());
        }
    }

    @Test
    void readsWithFilterOrderAndRowWindow() throws Exception {
        FireStoreCollection people = people();
        List<FireStoreDocument> all = read(people, null, 0, 0);
        assertEquals(List.of("a", "b", "c"), ids(all));
        assertEquals(people.getPath() + "/a", all.get(0).getPath());
        // createTime is a document property, and it comes back as java.sql.Timestamp rather than
        // the client Timestamp type.
        assertInstanceOf(java.sql.Timestamp.class, all.get(0).getDocumentProperty("createTime"));
        // The filter "age > 26" keeps Ann (30) and Cid (41) and drops Bob (25).
        assertEquals(List.of("a", "c"), ids(read(people, new DBDDataFilter("age > 26", null), 0, 0)));
        // Descending age gives 41, 30, 25, which is c, a, b.
        assertEquals(List.of("c", "a", "b"), ids(read(people, new DBDDataFilter(null, "age DESC"), 0, 0)));
        // "age > 20" keeps all three in ascending order b (25), a (30), c (41); first = 1 skips b
        // and max = 1 keeps one row, leaving a.
        assertEquals(List.of("a"), ids(read(people, new DBDDataFilter("age > 20", "age"), 1, 1)));
    }

    @Test
    void countsDocuments() throws Exception {
        FireStoreCollection people = people();
        try (DBCSession session = session()) {
            // A null filter counts every document, which is three.
            assertEquals(3, people.countData(() -> people, session, null, 0));
        }
    }

    @Test
    void insertsDocumentsJsonAndFields() throws Exception {
        FireStoreCollection people = collection(newName("gridInsert"));
        // The id, path and remaining parts start as null; the insert is expected to fill in the id
        // and path, as checked after the batches run.
        FireStoreDocument ann = new FireStoreDocument(dataSource, new HashMap<>(Map.of("name", "Ann")), null, null, null);
        try (DBCSession session = session()) {
            // The first batch inserts whole documents, one as a FireStoreDocument and one as a
            // JSON string; the second maps the NAME and AGE columns to fields of a new document.
            run(people.insertData(session, new DBSAttributeBase[] {DOCUMENT}, null, () -> people, Map.of()),
                new Object[] {ann}, new Object[] {"{\"__name__\": \"x\", \"name\": \"Bob\"}"});
            run(people.insertData(session, new DBSAttributeBase[] {NAME, AGE}, null, () -> people, Map.of()),
                new Object[] {"Cid", 41L});
        }
        assertEquals(people.getPath() + "/" + ann.getDocumentId(), ann.getPath());
        // The stored data holds only the name field, so the id lives in the document path and not
        // among its fields.
        assertEquals(Map.of("name", "Ann"), stored(people, ann.getDocumentId()));
        // Ordering by name returns exactly one document for each of the three inserted rows.
        assertEquals(List.of("Ann", "Bob", "Cid"), service().collection(people.getPath()).orderBy("name").get().get()
            .getDocuments().stream().map(document -> document.get("name")).toList());
    }

    @Test
    void updatesWholeDocumentsFieldsAndNewDocuments() throws Exception {
        FireStoreCollection people = people();
        List<FireStoreDocument> rows = read(people, null, 0, 0);
        FireStoreDocument ann = rows.get(0);
        // The clone is taken before the edit so the unedited document can serve as the row's key.
        FireStoreDocument original = (FireStoreDocument) ann.cloneValue(MONITOR);
        // The JSON keeps id "a" but leaves out age; the stored result shows the update replaces
        // the whole document rather than merging fields.
        ann.updateDocument(MONITOR, new StringReader("{\"__name__\": \"a\", \"name\": \"Anna\"}"));
        FireStoreDocument created = new FireStoreDocument(dataSource, new HashMap<>(), null, null, null);
        try (DBCSession session = session()) {
            // Each row is {new value, key}: the edited Ann against its original, a JSON string
            // replacing Bob, and a new document with a null key that the test expects to be
            // written under a generated id.
            run(people.updateData(session, new DBSAttributeBase[] {DOCUMENT}, new DBSAttributeBase[] {DOCUMENT}, null, () -> people),
                new Object[] {ann, original}, new Object[] {"{\"name\": \"Bobby\"}", rows.get(1)}, new Object[] {created, null});
            // With AGE as the value and DOCUMENT as the key, only the age field of Cid changes, so
            // name stays and age becomes 99.
            run(people.updateData(session, new DBSAttributeBase[] {AGE}, new DBSAttributeBase[] {DOCUMENT}, null, () -> people),
                new Object[] {99L, rows.get(2)});
        }
        assertEquals(Map.of("name", "Anna"), stored(people, "a"));
        // Bobby replaced Bob's whole document, so age is gone.
        assertEquals(Map.of("name", "Bobby"), stored(people, "b"));
        assertEquals(Map.of("name", "Cid", "age", 99L), stored(people, "c"));
        assertEquals(people.getPath() + "/" + created.getDocumentId(), created.getPath());
        // The created document had no fields, so the new document is stored empty.
        assertEquals(Map.of(), stored(people, created.getDocumentId()));
    }

    @Test
    void deletesByDocumentAndByKey() throws Exception {
        FireStoreCollection people = people();
        try (DBCSession session = session()) {
            // The first batch deletes by whole document (Ann, the first row read); the second
            // deletes by matching the name field value "Bob".
            run(people.deleteData(session, new DBSAttributeBase[] {DOCUMENT}, () -> people), new Object[] {read(people, null, 0, 0).get(0)});
            run(people.deleteData(session, new DBSAttributeBase[] {NAME}, () -> people), new Object[] {"Bob"});
        }
        // Only Cid survives the two deletes.
        assertEquals(List.of("c"), ids(read(people, null, 0, 0)));
    }

    @Test
    void findsDocumentsByKeyAndPath() throws Exception {
        FireStoreCollection people = people();
        try (DBCSession session = session()) {
            // A key map matches documents by field value; with an empty key map, the "path" entry
            // of the second map selects the document by its full path.
            assertEquals("b", people.findDocument(session, Map.of("name", "Bob"), null).getDocumentId());
            assertEquals("c", people.findDocument(session, Map.of(), Map.of("path", people.getPath() + "/c")).getDocumentId());
            assertTrue(people.isDocumentValid(people.findDocument(session, Map.of("age", 30L), null)));
            // A document built without a path or id is not valid for this collection.
            assertFalse(people.isDocumentValid(new FireStoreDocument(dataSource, Map.of(), null, null, null)));
        }
    }

    @Test
    void documentJson() throws Exception {
        FireStoreDocument ann = read(people(), null, 0, 0).get(0);
        // The JSON text places one space after each colon, which the substring match depends on.
        assertTrue(PluginHost.json(ann, MONITOR).contains("\"name\": \"Ann\""));
        FireStoreDocument clone = (FireStoreDocument) ann.cloneValue(MONITOR);
        ann.updateDocument(MONITOR, new StringReader("{\"name\": \"Anna\"}"));
        assertTrue(ann.isModified());
        assertEquals(Map.of("name", "Anna"), ann.getRootNode().getRawValue());
        // The clone holds its own raw map, so the edit did not reach it, and it keeps the same
        // path.
        assertNotSame(ann.getRawValue(), clone.getRawValue());
        assertEquals("Ann", clone.getRawValue().get("name"));
        assertEquals(ann.getPath(), clone.getPath());

        // The values use a non-zero nanosecond part, so the check covers precision finer than one
        // second.
        Timestamp time = Timestamp.ofTimeSecondsAndNanos(1700000000, 5000);
        Date date = Date.fromYearMonthDay(2024, 2, 29);
        StringWriter json = new StringWriter();
        dataSource.serializeDocument(Map.of("time", time, "date", date), json);
        // After deserializing, both values come back as strings; the two converters below turn
        // them back into client types for comparison.
        Map<String, Object> back = dataSource.deserializeDocument(new StringReader(json.toString()));
        // The converters are given null for the type and context and use only the JSON primitive.
        assertEquals(time, new FireStoreDocument.TimestampJsonConverter().deserialize(new JsonPrimitive((String) back.get("time")), null, null));
        assertEquals(date, new FireStoreDocument.DateJsonConverter().deserialize(new JsonPrimitive((String) back.get("date")), null, null));
    }

    @Test
    void valueHandlerConvertsDisplaysAndFilters() throws Exception {
        DBDValueHandler handler = PluginHost.valueHandlerProvider().getValueHandler(dataSource, null, DOCUMENT);
        FireStoreDocument ann = read(people(), null, 0, 0).get(0);
        try (DBCSession session = session()) {
            // A null source value yields an empty document rather than null.
            FireStoreDocument empty = (FireStoreDocument) handler.getValueFromObject(session, DOCUMENT, null, false, false);
            assertEquals(Map.of(), empty.getRawValue());
            Map<String, Object> nested = Map.of("a", List.of(Map.of("b", 1L)));
            // A nested map holding a list of maps is kept as it is as the raw value.
            assertEquals(nested, ((FireStoreDocument) handler.getValueFromObject(session, DOCUMENT, nested, false, false)).getRawValue());
            // With the copy flag set, the result has the same data but no document id.
            FireStoreDocument copy = (FireStoreDocument) handler.getValueFromObject(session, DOCUMENT, ann, true, false);
            assertNull(copy.getDocumentId());
            assertEquals(ann.getRawValue(), copy.getRawValue());
            // A client Timestamp converts to java.sql.Timestamp and a client Date to an ISO
            // year-month-day string.
            assertInstanceOf(java.sql.Timestamp.class, handler.getValueFromObject(session, DOCUMENT, Timestamp.now(), false, false));
            assertEquals("2024-02-29", handler.getValueFromObject(session, DOCUMENT, Date.fromYearMonthDay(2024, 2, 29), false, false));
        }
        // A document displays as its raw map's toString, and a plain value displays as its own
        // text.
        assertEquals(ann.getRawValue().toString(), handler.getValueDisplayString(DOCUMENT, ann, DBDDisplayFormat.UI));
        assertEquals("7", handler.getValueDisplayString(DOCUMENT, 7, DBDDisplayFormat.UI));
        // A whole-document attribute supports no filter operators, while the numeric field
        // attribute supports seven.
        assertEquals(0, handler.getSupportedOperators(DOCUMENT).length);
        assertEquals(7, FireStoreDocumentValueHandler.INSTANCE.getSupportedOperators(AGE).length);
    }

    @Test
    void rowErrors() throws Exception {
        FireStoreCollection people = people();
        FireStoreDocument ann = read(people, null, 0, 0).get(0);
        // The unsaved document has no path, so it cannot be matched in the store.
        FireStoreDocument unsaved = new FireStoreDocument(dataSource, new HashMap<>(Map.of("name", "Zed")), null, null, null);
        try (DBCSession session = session()) {
            // The map is keyed by arrays, so the entries are distinct by identity; each row below
            // is run as its own failing batch, and the order they run in does not matter.
            Map<Object[], String> updates = Map.of(
                new Object[] {42, ann}, "Error reading value: 42",
                new Object[] {"{not json", ann}, "Failure deserializing",
                new Object[] {unsaved, unsaved}, "doesn't exist",
                new Object[] {"{}", new FireStoreDocument(dataSource, new HashMap<>(), null, null, null)}, "Document path not found");
            for (Map.Entry<Object[], String> update : updates.entrySet()) {
                DBException e = assertThrows(DBException.class, () -> run(people.updateData(session,
                    new DBSAttributeBase[] {DOCUMENT}, new DBSAttributeBase[] {DOCUMENT}, null, () -> people), update.getKey()));
                assertTrue(e.getMessage().contains(update.getValue()), e.getMessage());
            }
            // An insert row that is neither a document nor JSON text is rejected.
            DBException e = assertThrows(DBException.class, () -> run(people.insertData(session,
                new DBSAttributeBase[] {DOCUMENT}, null, () -> people, Map.of()), new Object[] {42}));
            assertTrue(e.getMessage().contains("Unsupported row value: 42"), e.getMessage());
            // Using NAME as the key gives no document id to address, so the update fails.
            e = assertThrows(DBException.class, () -> run(people.updateData(session,
                new DBSAttributeBase[] {AGE}, new DBSAttributeBase[] {NAME}, null, () -> people), new Object[] {1L, "Ann"}));
            assertTrue(e.getMessage().contains("Null document ID specified"), e.getMessage());
            // Lookups fail the same way whether no field matches or the given path does not exist.
            e = assertThrows(DBException.class, () -> people.findDocument(session, Map.of("name", "Nobody"), null));
            assertTrue(e.getMessage().contains("Firestore document path is not found"), e.getMessage());
            e = assertThrows(DBException.class, () -> people.findDocument(session, Map.of(), Map.of("path", people.getPath() + "/gone")));
            assertTrue(e.getMessage().contains("Firestore document path is not found"), e.getMessage());
        }
        // None of the failed updates changed Ann's stored fields.
        assertEquals(Map.of("name", "Ann", "age", 30L), stored(people, "a"));
    }
}
