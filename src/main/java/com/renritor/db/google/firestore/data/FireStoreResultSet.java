/*
 * Presents Firestore query output as a result set with one attribute per row, in one of two modes.
 * Built with a snapshot list, each nextRow turns the next snapshot into a FireStoreDocument whose
 * map starts with the reserved id key. Built with a count, it yields a single row holding that
 * number. The attribute getters return the current row and require a fetched row first.
 */
package com.renritor.db.google.firestore.data;

import com.renritor.db.google.firestore.FirestoreUtils;
import com.renritor.db.google.firestore.exec.FireStoreBaseStatement;
import com.renritor.db.google.firestore.exec.FireStoreSession;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.renritor.model.document.exec.DocumentResultSet;
import com.google.cloud.firestore.DocumentSnapshot;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDSubCollectionResultSet;
import org.jkiss.dbeaver.model.exec.DBCException;

public class FireStoreResultSet
    extends DocumentResultSet<FireStoreSession, FireStoreBaseStatement>
    implements DBDSubCollectionResultSet {

    /**
     * Non-null selects document mode; the count constructor leaves it null.
     */
    private List<? extends DocumentSnapshot> docs = null;
    /**
     * Read only when docs is null.
     */
    private long count = -1;
    private Object curRow;

    public FireStoreResultSet(FireStoreBaseStatement statement, List<? extends DocumentSnapshot> docs) {
        super(statement);
        this.docs = docs;
    }

    public FireStoreResultSet(FireStoreBaseStatement statement, long count) {
        super(statement);
        this.count = count;
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        checkRowFetched();
        // Only index 0 exists; it holds the whole document or the count.
        if (index == 0) {
            return curRow;
        } else {
            throw new DBCException("Index out of range (" + index + ")");
        }
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException {
        checkRowFetched();
        // Any name returns the current row, since each row has just one value.
        return curRow;
    }

    @Override
    public boolean nextRow() throws DBCException {
        if (docs != null) {
            // itemNumber is the index of the current row, so the next row is docs[itemNumber + 1].
            // From itemNumber -1, two snapshots give rows 0 and 1, and the third call fails 2 < 2
            // and clears curRow.
            if (itemNumber + 1 < docs.size()) {
                curRow = createDocument(docs.get(itemNumber + 1));
                itemNumber++;
                return true;
            } else {
                curRow = null;
                return false;
            }
        } else if (itemNumber == -1) {
            itemNumber++;
            curRow = count;
            return true;
        }
        return false;
    }

    private Object createDocument(DocumentSnapshot documentSnapshot) {
        // document data as map mixed with system attributes
        Map<String, Object> rawData = FirestoreUtils.enrichDocumentMapWithProperties(documentSnapshot.getData(),
            documentSnapshot.getId(),
            documentSnapshot.getReference().getPath());

        // The id and path are also stored as fields, and the snapshot's creation time is converted
        // to java.sql.Timestamp.
        return new FireStoreDocument(
            (FireStoreDatasource) getSession().getDataSource(),
            rawData,
            documentSnapshot.getId(),
            documentSnapshot.getReference().getPath(),
            documentSnapshot.getCreateTime().toSqlTimestamp());
    }
}
