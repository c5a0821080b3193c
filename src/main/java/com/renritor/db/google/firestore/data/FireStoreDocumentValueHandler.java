/*
 * Converts Firestore values into the editor's value objects. Maps become FireStoreDocument
 * instances over string-keyed deep copies, existing documents are passed on or copied, cloud
 * timestamps become SQL timestamps, and cloud dates become strings. Fetching reads the single
 * attribute each result set row exposes and sends it through the same conversion. The handler also
 * sets the JSON content type, the display text and the filter operators each attribute allows. One
 * shared instance is exposed as INSTANCE.
 */
package com.renritor.db.google.firestore.data;

import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.google.cloud.Date;
import com.google.cloud.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValue;
import org.jkiss.dbeaver.model.data.DBDValueHandlerComposite;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class FireStoreDocumentValueHandler implements DBDValueHandlerComposite {

    /**
     * The shared instance that FirestoreValueHandlerProvider returns for document-kind attributes.
     */
    public static final FireStoreDocumentValueHandler INSTANCE = new FireStoreDocumentValueHandler();

    @Override
    public Class<Object> getValueObjectType(DBSTypedObject attribute) {
        return Object.class;
    }


    @Override
    public String getValueContentType(DBSTypedObject attribute) {
        return "text/json";
    }

    @Override
    public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format) {
        if (value instanceof Map || value instanceof DBDValue) {
            // Maps and document values display their own text
            return value.toString();
        } else {
            return DBValueFormatting.getDefaultValueDisplayString(value, format);
        }
    }

    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        // A null input still yields a document, backed by an empty map and with no id, path or
        // creation time.
        if (object == null) {
            return new FireStoreDocument(
                (FireStoreDatasource) session.getDataSource(),
                new HashMap<>(),
                    null,
                    null,
                    null);
        }
        else if (object instanceof Map<?,?> srcMap) {
            Map<String, Object> objectMap = getObjectMap(srcMap);

            return new FireStoreDocument(
                (FireStoreDatasource) session.getDataSource(),
                objectMap,
                    null,
                    null,
                    null);
        }
        else
            if (object instanceof FireStoreDocument srcDocument) {
            // When a copy is requested, copy(false) gives a document with a shallow copy of the
            // map but no id, path or creation time; otherwise the same object is returned.
            return copy ? srcDocument.copy(false) : srcDocument;
        }
        else {
            if (object instanceof Timestamp timestamp) {
                // A cloud timestamp is turned into a java.sql.Timestamp.
                return timestamp.toSqlTimestamp();
            }
            else if (object instanceof Date date) {
                // A cloud date is turned into its text form.
                return date.toString();
            }
            else {
                return object;
            }
        }
    }

    /**
     * Deep-copies a map and converts every key with toString, so a key 1 becomes "1"; if two keys
     * give the same text, the later value wins. Nested maps and lists are copied through
     * getObjectMap and getObjectArray, and the LinkedHashMap keeps the source order.
     */
    private static Map<String, Object> getObjectMap(Map<?,?> srcMap) {
        Map<String, Object> objectMap = new LinkedHashMap<>(srcMap.size());
        for (Map.Entry<?, ?> entry : srcMap.entrySet()) {
            if (entry.getValue() instanceof Map map) {
                objectMap.put(entry.getKey().toString(), getObjectMap(map));
            }
            else if (entry.getValue() instanceof List list) {
                objectMap.put(entry.getKey().toString(), getObjectArray(list));
            }
            else {
                objectMap.put(entry.getKey().toString(), entry.getValue());
            }
        }
        return objectMap;
    }

    /**
     * Deep-copies a list the same way: nested maps and lists are copied recursively, and other
     * items are added as they are.
     */
    private static List<Object> getObjectArray(List list) {
        List<Object> array = new ArrayList<>(list.size());
        for (Object object : list) {
            if (object instanceof Map map) {
                array.add(getObjectMap(map));
            }
            else if (object instanceof List childList) {
                array.add(getObjectArray(childList));
            }
            else {
                array.add(object);
            }
        }
        return array;
    }

    @Override
    public Object createNewValueObject(DBCSession session, DBSTypedObject type) throws DBCException {
        // Unlike a null input to getValueFromObject, which gets an empty map, a new value starts
        // with a null map.
        return new FireStoreDocument(
            (FireStoreDatasource) session.getDataSource(),
                null,
            null,
                        null,
                        null);
    }

    @Override
    public void releaseValueObject(Object value) {

    }

    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute)
    {
        // Whole documents offer no filter operators; other attributes get equality, ordering and
        // IN comparisons.
        if (attribute.getDataKind() == DBPDataKind.DOCUMENT) {
            return new DBCLogicalOperator[] {
            };
        }
        return new DBCLogicalOperator[] {
            DBCLogicalOperator.EQUALS,
            DBCLogicalOperator.NOT_EQUALS,
            DBCLogicalOperator.GREATER,
            DBCLogicalOperator.GREATER_EQUALS,
            DBCLogicalOperator.LESS,
            DBCLogicalOperator.LESS_EQUALS,
            DBCLogicalOperator.IN,
        };
    }

    @Override
    public final Object fetchValueObject(@NotNull DBCSession session, @NotNull DBCResultSet resultSet, @NotNull DBSTypedObject type, int index) throws DBCException {
        // Always reads attribute 0, the whole current row, whatever index is passed. It converts
        // the row without copying, so the row's document is used directly.
        Object attributeValue = resultSet.getAttributeValue(0);

        return getValueFromObject(session, type, attributeValue, false, false);
    }

    @Override
    public void bindValueObject(@NotNull DBCSession session, @NotNull DBCStatement statement, @NotNull DBSTypedObject type, int index, Object value) throws DBCException {

    }
}
