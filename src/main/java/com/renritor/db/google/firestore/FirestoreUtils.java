/*
 * Converts the plugin's document wrappers into plain Java maps and lists, turns parsed SQL value
 * expressions into Java values, and splits dotted, double-quoted names into slash-separated
 * collection paths. The unwrap methods call each other recursively, so nested documents, maps and
 * lists all come out as new LinkedHashMap and ArrayList copies. The enrich and cleanup pair add
 * and remove the reserved document-id key at the front of a document's field map. All methods are
 * static and keep no state between calls.
 */
package com.renritor.db.google.firestore;

import com.renritor.db.google.firestore.data.FireStoreDocument;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.renritor.model.document.data.DBMapValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLUtils;

public class FirestoreUtils {

    /**
     * Unwraps the raw map behind a map value; the result is a new deep copy, not a view of the
     * original.
     */
    public static Map<String, Object> unwrapMapValue(DBMapValue<FireStoreDatasource> value) {
        return unwrapPlainMap(value.getRawValue());
    }

    /**
     * Copies each entry into a LinkedHashMap so key order survives, unwrapping each value in turn;
     * a null map yields an empty map.
     */
    private static Map<String, Object> unwrapPlainMap(Map<String, Object> value){
        Map<String, Object> result = new LinkedHashMap<>();
        if (value != null) {
            for (Map.Entry<String, Object> me : value.entrySet()) {
                result.put(me.getKey(), unwrapPlainValue(me.getValue()));
            }
        }
        return result;
    }

    private static List<Object> unwrapPlainList(List<?> value){
        List<Object> result = new ArrayList<>();
        for (Object item : value) {
            result.add(unwrapPlainValue(item));
        }
        return result;
    }

    /**
     * Dispatches on runtime type: a FireStoreDocument becomes its root node's map, a DBMapValue
     * its raw map, and Maps and Lists are copied recursively. Anything else, including null, is
     * returned unchanged.
     */
    public static Object unwrapPlainValue(Object value){
        if (value instanceof FireStoreDocument) {
            return unwrapMapValue(((FireStoreDocument)value).getRootNode());
        }
        else
        if (value instanceof DBMapValue) {
            return unwrapMapValue((DBMapValue<FireStoreDatasource>) value);
        }
        else
        if (value instanceof Map) {
            return unwrapPlainMap((Map<String, Object>) value);
        }
        else
        if (value instanceof List) {
            return unwrapPlainList((List<?>) value);
        }
        return value;
    }

    /**
     * Maps a literal to a Java value: strings, longs, doubles, dates and timestamps give their
     * parsed values, and a one-item parenthesised list unwraps to its item. A bare identifier true
     * or false, in any case, becomes a Boolean. Anything else falls through to the expression's
     * SQL text.
     */
    public static Object convertValueExpressionToObject(Expression expression) throws DBCException {
        if (expression instanceof StringValue) {
            return ((StringValue)expression).getValue();
        }
        if (expression instanceof LongValue) {
            return ((LongValue)expression).getValue();
        }
        if (expression instanceof DoubleValue) {
            return ((DoubleValue)expression).getValue();
        }
        else if (expression instanceof ParenthesedExpressionList<?> parenthesis){
            // Only a one-element list unwraps; for other sizes the later type checks fail and the
            // expression's text is returned.
            if (parenthesis.size() == 1)
                return convertValueExpressionToObject(parenthesis.get(0));
        }
        if (expression instanceof DateValue) {
            return ((DateValue)expression).getValue();
        }
        if (expression instanceof TimestampValue) {
            return ((TimestampValue)expression).getValue();
        }
        else if (expression instanceof Column) {
                // An identifier's text is matched against true and false ignoring case, so TRUE
                // gives Boolean.TRUE while status stays the string status.
                String string = expression.toString();
                if (string.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return Boolean.TRUE;
                }
                else if (string.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    return Boolean.FALSE;
                }
                else {
                    return string;
                }
        }
        return expression.toString();
    }

    /**
     * Splits the name into dot-separated parts, treating double-quoted sections as single parts,
     * and joins the parts back with dots.
     */
    public static String unquote(String name) {
        String[] attrNameParts = SQLUtils.splitFullIdentifier(name, ".", SQLConstants.DOUBLE_QUOTE_STRINGS, false);
        return String.join(".", attrNameParts);
    }

    /**
     * Walks the name one character at a time with a small quote state machine, turning each
     * top-level dot into a slash. Whitespace outside quotes is skipped, a doubled quote inside
     * quotes yields one quote, and any character after a closing quote other than a dot is
     * rejected. Example: "a.b".c gives a.b/c, and "x""y" gives x"y.
     */
    public static String extractCollectionPathFromFullyQualifiedName(String fullyQualifiedName) throws DBCException {
        StringJoiner joiner = new StringJoiner("/");

        char[] array = fullyQualifiedName.toCharArray();

        QuotingState state = QuotingState.NON_QUOTED;

        StringBuilder word = new StringBuilder();

        for (int i = 0; i < array.length; i++) {
            char c = array[i];
            // Whitespace is kept only inside quotes; in NON_QUOTED and LEFT_QUOTES it is dropped,
            // so a . b gives a/b.
            if (!Character.isWhitespace(c) || state == QuotingState.QUOTED || state == QuotingState.QUOTE_ESCAPED) {
                if (c == '"' && state == QuotingState.QUOTED) {
                    // Lookahead: a quote followed by another quote is an escaped quote, otherwise
                    // it closes the quoted part.
                    if (array.length > i + 1 && array[i + 1] == '"') {
                        state = QuotingState.QUOTE_ESCAPED;
                    }
                    else {
                        state = QuotingState.LEFT_QUOTES;
                    }
                } else if (c == '"' && state == QuotingState.NON_QUOTED) {
                    state = QuotingState.QUOTED;
                } else if (c == '.' && (state == QuotingState.NON_QUOTED || state == QuotingState.LEFT_QUOTES)) {
                    state = QuotingState.NON_QUOTED;
                    joiner.add(word);
                    word = new StringBuilder();
                } else {
                    // After a closing quote only a dot may follow, so "a"b throws here.
                    if (state == QuotingState.LEFT_QUOTES) {
                        throw new DBCException("Invalid fully-qualified name");
                    }
                    // This is the second quote of a doubled pair; it is appended and quoting
                    // resumes.
                    if (state == QuotingState.QUOTE_ESCAPED) {
                        state = QuotingState.QUOTED;
                    }
                    word.append(c);
                }
            }
        }
        // An empty trailing word, as after a trailing dot, adds nothing. A non-empty word still
        // inside quotes means the quote was never closed, so "abc throws.
        if (!word.isEmpty()) {
            if (state == QuotingState.NON_QUOTED || state == QuotingState.LEFT_QUOTES) {
                joiner.add(word);
            } else {
                throw new DBCException("Can't parse value");
            }
        }

        return joiner.toString();
    }

    /**
     * Builds a new map with the document id under the reserved key first, followed by the
     * document's fields. If the fields already hold that key, the field value replaces the id.
     */
    public static Map<String, Object> enrichDocumentMapWithProperties(Map<String, Object> docMap, String docId, String path){
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(FireStoreConstants.DOC_ID, docId);
        result.putAll(docMap);
        return result;
    }

    /**
     * Returns a copy without the reserved id key, removing what enrichDocumentMapWithProperties
     * puts first; the input map is left unchanged.
     */
    public static Map<String, Object> cleanupDocumentMapProperties(Map<String, Object> docMap){
        Map<String, Object> result = new LinkedHashMap<>(docMap);
        result.remove(FireStoreConstants.DOC_ID);
        return result;
    }

    /**
     * Parser states: outside quotes, inside quotes, just past the first quote of a doubled pair,
     * and just past a closing quote.
     */
    private enum QuotingState {
        NON_QUOTED,
        QUOTED,
        QUOTE_ESCAPED,
        LEFT_QUOTES
    }
}
