/*
 * Inserts rows into a collection as new documents with server-generated IDs. When the statement
 * has exactly one attribute of document kind, each row value is a whole document, given as a
 * document object or a JSON string, and each one is written separately. Document objects then
 * receive the generated ID and path. Otherwise the whole row becomes one document whose fields are
 * the attribute names paired by position with the row values. Every map passes through
 * cleanupDocumentMapProperties before it is written, and each write blocks for up to
 * DEFAULT_GET_TIMEOUT seconds.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.FirestoreUtils;
import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.renritor.model.document.data.DBMapValue;
import com.google.api.core.ApiFuture;
import com.google.cloud.firestore.DocumentReference;

import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class FireStoreInsertStatement extends FireStoreBaseStatement {

    private final FireStoreCollection collection;
    private final DBSAttributeBase[] valueAttributes;
    /**
     * setRowValues replaces this array, so the same statement can run again with new values.
     */
    private Object[] rowValues;

    public FireStoreInsertStatement(FireStoreSession session,
                                    FireStoreCollection collection,
                                    DBSAttributeBase[] valueAttributes,
                                    Object[] rowValues) {
        // There is no query text, because the data comes from the attributes and values.
        super(session, null);
        this.collection = collection;
        this.valueAttributes = valueAttributes;
        this.rowValues = rowValues;
    }

    public void setRowValues(Object[] rowValues) {
        this.rowValues = rowValues;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        try {
            // For example, a single DOCUMENT attribute with values [docA, jsonB] inserts two
            // documents. Attributes [name, age] with values ["x", 3] insert the single document
            // {name=x, age=3}.
            if (valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
                for (Object rowValue : rowValues) {
                    Map<String, Object> docMap;
                    if (rowValue instanceof FireStoreDocument doc) {
                        // From document object
                        DBMapValue<FireStoreDatasource> rootNode = doc.getRootNode();
                        // The document object's root node supplies its raw field map.
                        docMap = rootNode.getRawValue();
                    } else if (rowValue instanceof String json) {
                        // From JSON string
                        try (Reader reader = new StringReader(json)) {
                            // The JSON text is turned into a map by the data source's own
                            // deserializer.
                            docMap = ((FireStoreDatasource) getSession().getDataSource()).deserializeDocument(reader);
                        } catch (Exception exception) {
                            throw new DBCException(("Failure deserializing : %s").formatted(rowValue));
                        }
                    } else {
                        throw new DBCException("Unsupported row value: %s".formatted(rowValue));
                    }
                    // Cleanup runs on every map right before it is written, in both branches.
                    docMap = FirestoreUtils.cleanupDocumentMapProperties(docMap);
                    DocumentReference documentReference = insertDocument(docMap);
                    // Only document objects are updated in place. A JSON row is written, but its
                    // new ID is not recorded anywhere.
                    if (rowValue instanceof FireStoreDocument fireStoreDocument) {
                        fireStoreDocument.setId(documentReference.getId());
                        fireStoreDocument.setPath(documentReference.getPath());
                    }
                }
            } else {
                Map<String, Object> docMap = new LinkedHashMap<>();
                for (int i = 0; i < valueAttributes.length; i++) {
                    // Values are paired by index, so rowValues needs at least as many entries as
                    // valueAttributes. A shorter array throws ArrayIndexOutOfBoundsException,
                    // which becomes a DBCException below. Attributes with the same name keep the
                    // last value.
                    docMap.put(valueAttributes[i].getName(), rowValues[i]);
                }
                docMap = FirestoreUtils.cleanupDocumentMapProperties(docMap);
                insertDocument(docMap);
            }
        } catch (Throwable e) {
            throw handleExecuteError(e);
        }

        // Returns false because inserts leave result null, so there is no result set.
        return false;
    }

    private DocumentReference insertDocument(Map<String, Object> docMap) throws DBCException {
        ApiFuture<DocumentReference> document = getSession().getExecutionContext().getService()
            .collection(collection.getPath()).
            add(docMap);
        try {
            // The wait uses the fixed default rather than the timeout field that
            // setStatementTimeout changes.
            return document.get(FireStoreConstants.DEFAULT_GET_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The write is asked to cancel and the interrupt flag is restored before failing.
            document.cancel(true);
            Thread.currentThread().interrupt();
            throw new DBCException("Interrupted while inserting Firestore document", e, getSession().getExecutionContext());
        } catch (ExecutionException e) {
            throw new DBCException("Error inserting Firestore document", e, getSession().getExecutionContext());
        } catch (TimeoutException e) {
            // On timeout the pending write is asked to cancel before the failure is reported.
            document.cancel(true);
            throw new DBCException("Timed out while inserting Firestore document", e, getSession().getExecutionContext());
        }
    }

    @Override
    public DBSEntity getSourceEntity() {
        return collection;
    }
}
