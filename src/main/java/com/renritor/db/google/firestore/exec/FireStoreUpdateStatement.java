/*
 * Writes edited rows back to a collection. Rows are queued with addRowValues, and executeStatement
 * processes the whole queue, clearing it in a finally block even when a row fails. With a single
 * DOCUMENT-kind value attribute, each row's whole document is replaced from a FireStoreDocument or
 * from JSON text; otherwise the named value attributes are updated field by field on the document
 * that the key values point to. Each row holds the value columns first and the key columns after
 * them.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.FirestoreUtils;
import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.google.api.core.ApiFuture;
import com.google.cloud.firestore.DocumentReference;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSEntity;

/**
 * Firestore update statement implementation
 */
public class FireStoreUpdateStatement extends FireStoreBaseStatement {

    private final DBSAttributeBase[] valueAttributes;
    private final FireStoreCollection collection;
    private final DBSAttributeBase[] keyAttributes;
    /**
     * Rows waiting for the next executeStatement; emptied after every run.
     */
    private final List<Object[]> rowValues = new ArrayList<>();

    public FireStoreUpdateStatement(
            FireStoreSession session,
            FireStoreCollection collection,
            DBSAttributeBase[] valueAttributes,
            DBSAttributeBase[] keyAttributes,
            Object[] rowValues) {
        super(session, null);

        this.collection = collection;
        this.keyAttributes = keyAttributes;
        this.valueAttributes = valueAttributes;
    }

    public void addRowValues(Object[] rowValues)
    {
        this.rowValues.add(rowValues);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        try {
            // Whole-document mode applies only when exactly one value attribute of document kind
            // is edited.
            boolean docUpdate =
                    valueAttributes.length == 1 &&
                            valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT;
            for (Object[] row : rowValues) {
                if (docUpdate) {
                    Map<String, Object> docMap = null;
                    FireStoreDocument fireStoreDocument = null;
                    // row[0] holds the new value; when it is JSON text, row[1] supplies the
                    // document that carries the path and ID.
                    if (row[0] instanceof FireStoreDocument) {
                        fireStoreDocument = (FireStoreDocument) row[0];
                        docMap = fireStoreDocument.getRawValue();
                    } else if (row[0] instanceof String json) {
                        // JSON text is turned into a field map by the data source; any parse
                        // failure is reported with the offending text.
                        try(Reader reader = new StringReader(json)) {
                            docMap = ((FireStoreDatasource) getSession().getDataSource()).
                                    deserializeDocument(reader);
                        } catch (Exception exception) {
                            throw new DBCException("Failure deserializing : %s".formatted(row[0]));
                        }
                        fireStoreDocument = (FireStoreDocument) row[1];
                    } else {
                        throw new DBCException("Error reading value: %s".formatted(row[0]));
                    }
                    String docId = null;
					// A value with no path and no content is a new blank row: an empty document is
					// added so Firestore assigns an ID, and that ID and path are stored on the
					// value for the write below.
					if (fireStoreDocument.getPath() == null &&
							fireStoreDocument.getRawValue().isEmpty()) {
						if (row[0] instanceof FireStoreDocument storeDocument) {
							ApiFuture<DocumentReference> document = getSession()
									.getExecutionContext()
									.getService()
									.collection(collection.getPath())
									.add(new HashMap<>());
							DocumentReference documentReference = document.get(FireStoreConstants.DEFAULT_GET_TIMEOUT, TimeUnit.SECONDS);
							storeDocument.setId(documentReference.getId());
							storeDocument.setPath(documentReference.getPath());
						} else {
							throw new DBCException("Document path not found " +
									fireStoreDocument.getDocumentId());
						}
                    } else if (row[1] instanceof FireStoreDocument originalFireStoreDocument) {
                        Object docIdObj = originalFireStoreDocument.getRawValue().get(FireStoreConstants.DOC_ID);
                        if (docIdObj != null) {
                            docId = docIdObj.toString();
                            fireStoreDocument.setId(docId);
                        }
                    }
                    // The map is cleaned by FirestoreUtils before being written.
                    docMap = FirestoreUtils.cleanupDocumentMapProperties(docMap);
                    DocumentReference documentRef = null;
                    if (fireStoreDocument.getPath() != null) {
                        documentRef = getSession().getExecutionContext().getService().
					            document(fireStoreDocument.getPath());
                    }
                    // An ID from the original document takes precedence over the stored path
                    // because it is assigned later.
                    if (docId != null) {
                        documentRef = getSession()
                                .getExecutionContext().getService()
                                .document(collection.getPath() + "/" + docId);
                    }
                    if (documentRef != null) {
                        // set without merge replaces every field of the target document with
                        // docMap.
                        documentRef.set(docMap).get(FireStoreConstants.DEFAULT_GET_TIMEOUT, TimeUnit.SECONDS);
                    } else {
                        throw new DBCException("Document with id " + fireStoreDocument.getDocumentId() +
                                                " doesn't exist");
                    }
                } else {
                    // Field mode: with two value attributes and one key, row[0] and row[1] are the
                    // new values and row[2] is the key document.
                    Map<String, Object> setMap = new HashMap<>();
                    Object id = null;
                    for (int i = 0; i < keyAttributes.length; i++) {
                        Object keyValue = row[valueAttributes.length + i];
                        // Every key value must be a FireStoreDocument; the ID of the last one is
                        // used.
                        if (keyValue instanceof FireStoreDocument) {
                            id = ((FireStoreDocument) keyValue).getDocumentId();
                        } else {
                            throw new DBCException("Null document ID specified");
                        }
                    }
                    for (int i = 0; i < valueAttributes.length; i++) {
                        setMap.put(valueAttributes[i].getName(), row[i]);
                    }
                    // Firestore's update changes only the listed fields and fails when the
                    // document does not exist.
                    getSession().getExecutionContext().getService()
                            .document(collection.getPath() + "/" + id).update(setMap)
                            .get(FireStoreConstants.DEFAULT_GET_TIMEOUT, TimeUnit.SECONDS);
                }
            }
            return true;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            rowValues.clear();
        }
    }

    @Override
    public DBSEntity getSourceEntity() {
        return collection;
    }
}
