/*
 * Runs SQL text through the data source's statement path and checks how SELECT, count, INSERT,
 * UPDATE and DELETE map onto Firestore collections, including the values sql() returns. Table
 * names are dotted paths in which a quoted segment names a document, so parent."d 1".people is the
 * people collection under document "d 1"; tests that touch the store directly turn that into a
 * slash path with replace. Rows come back as a list of FireStoreDocument, counts as a one-element
 * list of Long, and modifying statements as a Long count.
 */
package com.renritor.db.google.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.google.firestore.data.FireStoreDocument;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.Test;

class FireStoreQueryStatementTest extends FirestoreTestSupport {

    private static List<Object> ids(Object rows) {
        // Each row is cast to a document and reduced to its id, keeping result order.
        return ((List<?>) rows).stream().map(row -> ((FireStoreDocument) row).getDocumentId()).map(Object.class::cast).toList();
    }

    /** Inserts a, b and c into a collection of its own, under a document of another. */
    private static String people() throws Exception {
        String parent = newName("org");
        String table = parent + ".\"d 1\".people";
        // The __name__ column sets the document id; Cid's row leaves out active, so that document
        // has no such field.
        sql("INSERT INTO " + table + " (__name__, name, age, active) VALUES ('a', 'Ann', 30, true)");
        sql("INSERT INTO " + table + " (__name__, name, age, active) VALUES ('b', 'Bob', 25, false)");
        sql("INSERT INTO " + table + " (__name__, name, age) VALUES ('c', 'Cid', 41)");
        return table;
    }

    @Test
    void selectsWithFilterOrderLimitAndOffset() throws Exception {
        String table = people();
        // All three pass age > 20; descending age gives c (41), a (30), b (25); OFFSET 1 drops c
        // and LIMIT 2 keeps a and b.
        assertEquals(List.of("a", "b"), ids(sql("SELECT * FROM " + table + " WHERE age > 20 ORDER BY age DESC LIMIT 2 OFFSET 1")));
        // Ordering by __name__ orders by document id.
        assertEquals(List.of("c", "b", "a"), ids(sql("SELECT * FROM " + table + " ORDER BY __name__ DESC")));
    }

    @Test
    void whereConditions() throws Exception {
        String table = people();
        // Document d has a field name containing a space and a nested map, so quoted identifiers
        // and dotted field paths are exercised; it lacks name, age and active, so only conditions
        // on its own fields match it.
        service().collection(table.replace(".\"d 1\".", "/d 1/")).document("d").set(Map.of("first name", "Dan", "address", Map.of("city", "Oslo"))).get();
        // Expected order matters: range conditions on age return rows sorted by age, so "age <=
        // 30" gives b (25) before a (30), and "active IS NOT NULL" leaves out c and d, which lack
        // the field.
        Map<String, List<String>> expected = Map.ofEntries(
            Map.entry("name = 'Bob'", List.of("b")),
            Map.entry("name <> 'Bob'", List.of("a", "c")),
            Map.entry("age < 30", List.of("b")),
            Map.entry("age <= 30", List.of("b", "a")),
            Map.entry("age >= 30", List.of("a", "c")),
            Map.entry("name IN ('Ann', 'Cid')", List.of("a", "c")),
            Map.entry("name NOT IN ('Ann')", List.of("b", "c")),
            Map.entry("\"first name\" IN ('Dan')", List.of("d")),
            Map.entry("address.city NOT IN ('Rome')", List.of("d")),
            Map.entry("active = true", List.of("a")),
            Map.entry("active = false OR age > 40", List.of("b", "c")),
            Map.entry("age > 20 AND (name = 'Ann' OR name = 'Cid')", List.of("a", "c")),
            Map.entry("active IS NOT NULL", List.of("a", "b")));
        for (Map.Entry<String, List<String>> condition : expected.entrySet()) {
            assertEquals(condition.getValue(), ids(sql("SELECT * FROM " + table + " WHERE " + condition.getKey())), condition.getKey());
        }
    }

    @Test
    void countsMatchingDocuments() throws Exception {
        String table = people();
        // Ann (30) and Cid (41) match, so the count is 2.
        assertEquals(List.of(2L), sql("SELECT count(*) FROM " + table + " WHERE age >= 30"));
    }

    @Test
    void insertsWithAndWithoutId() throws Exception {
        String table = newName("insert");
        // Each INSERT reports one affected row; without __name__ the id is generated, so Bob is
        // found with a query, and 7 is stored as Long.
        assertEquals(1L, sql("INSERT INTO " + table + " (__name__, name) VALUES ('given', 'Ann')"));
        assertEquals(1L, sql("INSERT INTO " + table + " (name, age) VALUES ('Bob', 7)"));
        assertEquals(Map.of("name", "Ann"), service().collection(table).document("given").get().get().getData());
        var made = service().collection(table).whereEqualTo("name", "Bob").get().get().getDocuments();
        assertEquals(Map.of("name", "Bob", "age", 7L), made.get(0).getData());
    }

    @Test
    void updatesEveryMatchWithEverySetPair() throws Exception {
        String table = people();
        // age < 40 matches Ann (30) and Bob (25); both receive age 50 and the new city field, and
        // the result reports 2.
        assertEquals(2L, sql("UPDATE " + table + " SET age = 50, city = 'Oslo' WHERE age < 40"));
        // The OR brings Cid back through age 41, so all three return, sorted by name.
        assertEquals(List.of("a", "b", "c"), ids(sql("SELECT * FROM " + table + " WHERE city = 'Oslo' OR age = 41 ORDER BY name")));
        assertEquals(List.of(2L), sql("SELECT count(*) FROM " + table + " WHERE age = 50"));
    }

    @Test
    void deletesMatchesWithTheirSubcollections() throws Exception {
        String table = people();
        String path = table.replace(".\"d 1\".", "/d 1/");
        // Ann gets a pets subcollection; deleting age >= 30 removes Ann and Cid, and the test
        // expects Ann's pets to go with her.
        service().collection(path).document("a").collection("pets").add(Map.of("kind", "cat")).get();
        assertEquals(2L, sql("DELETE FROM " + table + " WHERE age >= 30"));
        assertEquals(List.of("b"), ids(sql("SELECT * FROM " + table)));
        assertTrue(service().collection(path + "/a/pets").get().get().isEmpty());
    }

    @Test
    void errorPaths() throws Exception {
        String table = people();
        // Each statement is paired with a fragment of the error message it must raise.
        Map<String, String> errors = Map.of(
            "SELECT * FROM " + table + " UNION SELECT * FROM " + table, "Non selects are not supported",
            "DELETE t FROM " + table + " t JOIN other o ON t.a = o.a", "JOINs are not supported",
            "SELECT max(age) FROM " + table, "Joins are not supported",
            "SELECT sum(1) FROM " + table, "First argument of an accumulator function must be column name",
            "SELECT * FROM " + table + " LIMIT x", "Bad LIMIT clause",
            "SELECT * FROM " + table + " WHERE name LIKE 'A%'", "Unsupported operation",
            "SELECT * FROM " + table + " WHERE age IS NULL", "IS NULL indexing is not supported by Firestore",
            "UPDATE " + table + " SET __name__ = 'x'", "Update by DOC_ID is not supported",
            "INSERT INTO " + table + " (__kind__) VALUES ('x')", "reserved");
        for (Map.Entry<String, String> error : errors.entrySet()) {
            DBException e = assertThrows(DBException.class, () -> sql(error.getKey()), error.getKey());
            assertTrue(e.getMessage().contains(error.getValue()), error.getKey() + ": " + e.getMessage());
        }
        // After all the failures the table still holds documents, so none of the rejected
        // statements removed data.
        assertFalse(ids(sql("SELECT * FROM " + table)).isEmpty());
    }
}
