/*
 * Deletes one document from a collection for an edited row, without any SQL text. The document ID
 * comes either straight from a document-valued key or from a search of the collection by the key
 * attribute values, and the document at the collection path plus "/" plus that ID is deleted.
 * setRowValues replaces the row so the same statement can run again for another row.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.model.FireStoreCollection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class FireStoreRemoveStatement extends FireStoreBaseStatement {

    private final FireStoreCollection collection;
    private final DBSAttributeBase[] keyAttributes;
    private Object[] rowValues;

    public FireStoreRemoveStatement(
            FireStoreSession session,
            FireStoreCollection collection,
            DBSAttributeBase[] keyAttributes,
            Object[] rowValues)
    {
        super(session, null);
        this.collection = collection;
        this.keyAttributes = keyAttributes;
        this.rowValues = rowValues;
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        try {
            String id;
            // A single DOCUMENT-kind key means the first row value is the document itself and
            // carries its own ID.
            if (keyAttributes.length == 1 && keyAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
                id = (String) ((FireStoreDocument) rowValues[0]).getDocumentId();
            } else if (keyAttributes.length > 0) {
                // Other keys are matched by name to row values at the same index and used to find
                // the document; no match raises "Document id is not found".
                Map<String, Object> keyMap = new HashMap<>();
                for (int i = 0; i < keyAttributes.length; i++) {
                    keyMap.put(keyAttributes[i].getName(), rowValues[i]);
                }
                DBDDocument dbdDocument = collection.findDocument(getSession(),
                        keyMap, null);
                if (dbdDocument == null) {
                    throw new DBCException("Document id is not found");
                }
                id = (String) dbdDocument.getDocumentId();
            } else {
                throw new DBCException("Unsupported document value: " + Arrays.toString(keyAttributes));
            }
            // This plain delete removes only the document, not its subcollections, unlike the
            // recursive delete used for SQL DELETE.
            getSession().getExecutionContext().getService()
                    .document(collection.getPath() + "/" + id).delete().get(timeout, TimeUnit.SECONDS);
            // false tells the caller there is no result set.
            return false;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        }
    }

    @Override
    public DBSEntity getSourceEntity() {
        return collection;
    }

    public void setRowValues(Object[] attributeValues) {
        this.rowValues = attributeValues;
    }
}
