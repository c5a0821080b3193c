/*
 * Checks that extractCollectionPathFromFullyQualifiedName turns a dotted name with optionally
 * quoted parts into a slash-separated collection path, and throws DBCException on broken quoting.
 */
package com.renritor.db.google.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.Test;

class FirestoreUtilsTest {

    @Test
    void collectionPathFromQualifiedName() throws DBCException {
        assertEquals("users", FirestoreUtils.extractCollectionPathFromFullyQualifiedName("users"));
        // A quoted part keeps its dot as text.
        assertEquals("a/b.c/d", FirestoreUtils.extractCollectionPathFromFullyQualifiedName("a.\"b.c\".d"));
        // Spaces around a dot are dropped, and a doubled quote inside quotes stands for one quote.
        assertEquals("a/my \"x\"/c", FirestoreUtils.extractCollectionPathFromFullyQualifiedName("a . \"my \"\"x\"\"\".c"));
        // A trailing dot adds no empty segment.
        assertEquals("a", FirestoreUtils.extractCollectionPathFromFullyQualifiedName("a."));
        assertThrows(DBCException.class, () -> FirestoreUtils.extractCollectionPathFromFullyQualifiedName("\"a\"b"));
        assertThrows(DBCException.class, () -> FirestoreUtils.extractCollectionPathFromFullyQualifiedName("a.\"b"));
    }
}
