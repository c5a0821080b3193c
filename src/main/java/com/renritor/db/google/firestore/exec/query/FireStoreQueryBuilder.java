/*
 * Turns a parsed SQL statement into a Firestore Query on one collection. The collection is
 * resolved first, and then the WHERE tree is turned into a Filter. buildWhereFilter recurses
 * through AND, OR and parentheses, and it hands comparisons to parseBinaryExpression and
 * right-hand literals to parseValueExpression. For SELECT, ordering, offset and limit are then
 * added on top of the filtered query. Any expression shape that cannot be mapped fails with a
 * DBCException rather than being skipped.
 */
package com.renritor.db.google.firestore.exec.query;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.exec.FireStoreExecutionContext;
import com.google.api.gax.rpc.InvalidArgumentException;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.FieldPath;
import com.google.cloud.firestore.Filter;
import com.google.cloud.firestore.Query;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.utils.Pair;

public class FireStoreQueryBuilder {
    /**
     * Converts a right-hand SQL literal into the Java value passed to a Filter. Date, time and
     * timestamp literals keep the value objects jsqlparser gives them, and NULL becomes a Java
     * null.
     */
    private static Object parseValueExpression(Expression expr) throws DBCException {
        if (expr instanceof StringValue) {
            return ((StringValue) expr).getValue();
        }

        if (expr instanceof LongValue) {
            return ((LongValue) expr).getValue();
        }

        if (expr instanceof DoubleValue) {
            return ((DoubleValue) expr).getValue();
        }

        if (expr instanceof TimestampValue) {
            return ((TimestampValue) expr).getValue();
        }

        if (expr instanceof TimeValue) {
            return ((TimeValue) expr).getValue();
        }

        if (expr instanceof NullValue) {
            return null;
        }

        if (expr instanceof DateValue) {
            return ((DateValue) expr).getValue();
        }

        // The parser reads bare true and false as column references, so they are mapped to
        // Booleans here; for example `active = true` gives Boolean.TRUE. Any other identifier is
        // rejected, so column-to-column comparisons such as `a = b` are not possible.
        if (expr instanceof Column) {
            String attributeName = ((Column) expr).getFullyQualifiedName();
            var literal = FireStoreSQLQueryProcessor.unquote(attributeName);
            if (literal.equals("true") || literal.equals("false")) {
                return Boolean.valueOf(literal);
            } else {
                throw new DBCException("Unexpected literal: " + expr);
            }
        }

        throw new DBCException("Unsupported value: " + expr);
    }

    /**
     * Recursively maps a WHERE tree to a Filter. AndExpression and OrExpression are
     * BinaryExpression subtypes in jsqlparser, so they must be tested before the generic
     * BinaryExpression branch, or they would be treated as comparisons.
     */
    private static Filter buildWhereFilter(Expression expr) throws DBCException {
        if (expr instanceof AndExpression andExpression) {
            Filter leftWhereFilter = buildWhereFilter(andExpression.getLeftExpression());
            Filter rightWhereFilter = buildWhereFilter(andExpression.getRightExpression());
            return Filter.and(leftWhereFilter, rightWhereFilter);
        } else if (expr instanceof InExpression inExpression) {
            Expression leftExpression = inExpression.getLeftExpression();
            if (!(leftExpression instanceof Column)) {
                throw new DBCException("IN conditions mast have column on the left side");
            }
            // Every list item must be a literal. For example, `status NOT IN ('a', 'b')` becomes
            // notInArray("status", ["a", "b"]). A subquery on the right is not an ExpressionList
            // and is rejected.
            if (inExpression.getRightExpression() instanceof ExpressionList<?> itemsList) {
                List<Object> values = new ArrayList<>();
                for (Expression exp : itemsList) {
                    Object fieldValue = parseValueExpression(exp);
                    values.add(fieldValue);
                }

                String fieldName = FireStoreSQLQueryProcessor.unquote(((Column) leftExpression).getFullyQualifiedName());
                if (inExpression.isNot()) {
                    return Filter.notInArray(fieldName, values);
                } else {
                    return Filter.inArray(fieldName, values);
                }
            } else {
                throw new DBCException("IN conditions mast have expression list on the right side");
            }
        } else if (expr instanceof OrExpression orExpression) {
            Filter leftWhereFilter = buildWhereFilter(orExpression.getLeftExpression());
            Filter rightWhereFilter = buildWhereFilter(orExpression.getRightExpression());
            return Filter.or(leftWhereFilter, rightWhereFilter);
        } else if (expr instanceof BinaryExpression) {
            return parseBinaryExpression((BinaryExpression) expr);
        } else if (expr instanceof ParenthesedExpressionList<?> parenthesis) {
            if (parenthesis.size() == 1) {
                return buildWhereFilter(parenthesis.get(0));
            }
        } else if (expr instanceof IsNullExpression isNullExpression) {
            Expression leftExpression = isNullExpression.getLeftExpression();
            if (leftExpression instanceof Column column) {
                String fieldName = FireStoreSQLQueryProcessor.unquote(column.getFullyQualifiedName());
                // IS NOT NULL maps to a not-equal-to-null filter, while plain IS NULL is refused.
                if (isNullExpression.isNot()) {
                    return Filter.notEqualTo(fieldName, null);
                } else {
                    throw new DBCException("IS NULL indexing is not supported by Firestore");
                }
            } else {
                throw new DBCException("Null check condition must have column on the left side");
            }
        }
        throw new DBCException("Unsupported expression: " + expr);
    }
    /**
     * Accepts only `column op literal`, so `5 < x` is rejected. The value is parsed before the
     * operator is checked, so a bad literal reports "Unsupported value" even when the operator is
     * also unsupported.
     */
    private static Filter parseBinaryExpression(BinaryExpression expr) throws DBCException {
        Expression left = expr.getLeftExpression();
        if (left instanceof Column column) {
            String fieldName = FireStoreSQLQueryProcessor.unquote(column.getFullyQualifiedName());
            Object fieldValue = parseValueExpression(expr.getRightExpression());

            if (expr instanceof EqualsTo) {
                return Filter.equalTo(fieldName, fieldValue);
            } else if (expr instanceof NotEqualsTo) {
                return Filter.notEqualTo(fieldName, fieldValue);
            } else if (expr instanceof GreaterThan) {
                return Filter.greaterThan(fieldName, fieldValue);
            } else if (expr instanceof GreaterThanEquals) {
                return Filter.greaterThanOrEqualTo(fieldName, fieldValue);
            } else if (expr instanceof MinorThan) {
                return Filter.lessThan(fieldName, fieldValue);
            } else if (expr instanceof MinorThanEquals) {
                return Filter.lessThanOrEqualTo(fieldName, fieldValue);
            }
            throw new DBCException("Unsupported operation: " + expr.getStringExpression());
        }
        throw new DBCException("Unsupported left operand: " + left);
    }

    /**
     * Builds the query that selects the documents a DELETE or UPDATE affects. With no WHERE clause
     * it returns the whole collection, and any other statement type is rejected.
     */
    public static Query buildQueryFromStatement(FireStoreExecutionContext context, Statement sqlQuery, String collectionPath) throws DBCException {
        CollectionReference collectionReference = findCollection(context, collectionPath);

        Query query = collectionReference;
        Expression expression = null;
        if (sqlQuery instanceof Delete delete) {
            expression = delete.getWhere();
        } else if (sqlQuery instanceof Update update) {
            expression = update.getWhere();
        } else {
            throw new DBCException("Unsupported statement");
        }
        query = addWhereCondition(expression, query, collectionReference);
        return query;
    }

    /**
     * The filter, ordering, offset and limit are applied in that order. A zero or negative offset
     * or limit means it is not applied; for example, offset 0 and limit 200 add only limit(200).
     */
    public static Query buildQueryFromSelect(FireStoreExecutionContext context, PlainSelect sqlQuery, String collectionPath, int offset, int limit) throws DBCException {
        CollectionReference collectionReference = findCollection(context, collectionPath);

        Query query = collectionReference;
        Expression expression = sqlQuery.getWhere();
        query = addWhereCondition(expression, query, collectionReference);

        List<Pair<Column, Boolean>> orderList = FireStoreSQLQueryProcessor.getOrdering(sqlQuery);
        if (!orderList.isEmpty()) {
            for (var column: orderList) {
                // Only the column name is used here, so a table prefix is dropped. WHERE fields
                // instead keep the full dotted name as a field path.
                String fieldName = DBUtils.getUnQuotedIdentifier(context.getDataSource(), column.getFirst().getColumnName());
                // "__name__" refers to the document ID
                if (fieldName.equals(FireStoreConstants.DOC_ID)) {
                    // The pair's second value is true for ascending.
                    query = query.orderBy(FieldPath.documentId(), column.getSecond() ? Query.Direction.ASCENDING : Query.Direction.DESCENDING);
                } else {
                    query = query.orderBy(FieldPath.of(fieldName), column.getSecond() ? Query.Direction.ASCENDING : Query.Direction.DESCENDING);
                }
            }
        }
        if (offset > 0) {
            query = query.offset(offset);
        }
        if (limit > 0) {
            query = query.limit(limit);
        }
        return query;
    }

    /**
     * The filter is attached to the collection reference rather than to the query that was passed
     * in. It must therefore be added before ordering, offset or limit, and both callers do this.
     */
    private static Query addWhereCondition(Expression where, Query query, CollectionReference collectionReference) throws DBCException {
        if (where != null) {
            Filter whereFilter = buildWhereFilter(where);
            query = collectionReference.where(whereFilter);
        }
        return query;
    }

    /**
     * An InvalidArgumentException from the client is reported as a DBCException with a fixed
     * message.
     */
    private static CollectionReference findCollection(FireStoreExecutionContext context, String collectionPath) throws DBCException {
        try {
            return context.getService().collection(collectionPath);
        } catch (InvalidArgumentException exception) {
            throw new DBCException("Collection Not Found");
        }
    }


}
