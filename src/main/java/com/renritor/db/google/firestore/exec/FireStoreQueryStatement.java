/*
 * Runs SQL text against Firestore. It strips comments, parses the text with the data source's
 * dialect and dispatches on the statement kind. A SELECT is checked and reduced to a collection
 * path, offset, limit and count flag, then FireStoreQueryBuilder turns it into a Query whose
 * result is either the existing document snapshots or a count. DELETE and UPDATE build a query
 * from the statement, then remove or merge into each matched document; INSERT writes one document
 * from a single VALUES row. The parse helpers must run before the builder because they set
 * collectionPath, and the data source is looked up lazily from the statement source.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.FireStoreConstants;
import com.renritor.db.google.firestore.FirestoreUtils;
import com.renritor.db.google.firestore.exec.query.FireStoreQueryBuilder;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Query;
import com.google.cloud.firestore.QueryDocumentSnapshot;
import com.google.cloud.firestore.QuerySnapshot;
import com.google.cloud.firestore.SetOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.RowConstructor;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.utils.CommonUtils;

public class FireStoreQueryStatement extends FireStoreBaseStatement {

	/**
	 * Cached after the first lookup in updateDataSource; it stays null until the statement source
	 * offers a data container.
	 */
	private FireStoreDatasource dataSource;
	/**
	 * Set by the parse helpers for the current statement; read by the query builder and by
	 * getSourceEntity.
	 */
	private String collectionPath;
	/**
	 * Set when the select list contains count(...), which makes the result the aggregate count
	 * instead of a document list.
	 */
	private boolean count;

	public FireStoreQueryStatement(FireStoreSession session, String query) {
		super(session, query);
	}

	@Override
	public boolean executeStatement() throws DBCException {
		// The data source must be known first, because the dialect used for stripping comments and
		// parsing comes from it.
		updateDataSource();
		if (dataSource == null) {
			throw new DBCException("Can't determine datasource");
		}
		try {
			String queryText = SQLUtils.stripComments(dataSource.getSQLDialect(), getQueryString());
			Statement statement = SQLSemanticProcessor.parseQuery(dataSource.getSQLDialect(), queryText);
			FireStoreExecutionContext executionContext = getSession().getExecutionContext();
			if (statement instanceof Select select) {
				PlainSelect plainSelect = makePlainSelectFromStatement(select);
				// offset and limit are fields that extractLimit fills during
				// makePlainSelectFromStatement, so that call has to come first.
				Query query = FireStoreQueryBuilder.buildQueryFromSelect(executionContext, plainSelect,
						collectionPath, offset, limit);
				// Every blocking wait uses the timeout in seconds; a timeout or interruption
				// raises an exception that the catch below converts.
				QuerySnapshot queryDocumentSnapshots = query.get().
						get(timeout, TimeUnit.SECONDS);
				// The count is taken from a separate aggregation query built on the same filtered
				// Query, so it matches the selected documents.
				if (count) {
					result = query.count().get().get(timeout, TimeUnit.SECONDS).getCount();
				} else {
					// Only snapshots that report an existing document are kept in the result list.
					result = queryDocumentSnapshots.getDocuments().stream()
							.filter(DocumentSnapshot::exists).collect(Collectors.toList());
				}
			} else if (statement instanceof Delete delete) {
				parseDelete(delete);
				Query query = FireStoreQueryBuilder.buildQueryFromStatement(
						executionContext, delete, collectionPath);
				QuerySnapshot queryDocumentSnapshots = query.get().
						get(timeout, TimeUnit.SECONDS);
				List<QueryDocumentSnapshot> documents = queryDocumentSnapshots.getDocuments();
				// Each matched document is removed together with its subcollections, one call at a
				// time.
				for (QueryDocumentSnapshot document : documents) {
					executionContext.getService().recursiveDelete(document.getReference()).get(timeout, TimeUnit.SECONDS);
				}
				// The row count is the number of matched documents and is set only after every
				// delete returned; a failure midway leaves earlier deletions in place.
				setUpdateRowCount(documents.size());
			} else if (statement instanceof Insert insert) {
				parseInsert(insert);
				List<Column> columns = insert.getColumns();
				List<Expression> expressions = getExpressions(insert, columns);
				// A parenthesised row such as VALUES ('u1', 30) can arrive as one row constructor;
				// unwrapping it lets values line up with columns by index.
				if (expressions.size() == 1 && expressions.get(0) instanceof RowConstructor<?>) {
					expressions = ((RowConstructor<Expression>) expressions.get(0)).getExpressions();
				}
				Map<String, Object> insertMap = new HashMap<>();
				String docID = null;
				// Columns and values pair by position; if there are fewer values than columns,
				// get(i) throws and the error goes through handleExecuteError.
				for (int i = 0; i < columns.size(); i++) {
					Column item = columns.get(i);
					String key = FirestoreUtils.unquote(item.getFullyQualifiedName());
					Object value = FirestoreUtils.convertValueExpressionToObject(expressions.get(i));
					// The DOC_ID column names the document instead of becoming a field, so columns
					// (DOC_ID, age) with values ('u1', 30) write {age: 30} to document u1.
					if (FireStoreConstants.DOC_ID.equals(key)) {
						docID = CommonUtils.toString(value);
					} else {
						insertMap.put(key, value);
					}
				}
				Table table = insert.getTable();
				// The target path is taken from the table name here rather than from
				// collectionPath.
				String path = FirestoreUtils.extractCollectionPathFromFullyQualifiedName(table.getFullyQualifiedName());
				if (docID != null) {
					// The document path is resolved relative to the collection
					executionContext.getService().collection(path).document(docID).set(insertMap).
							get(timeout, TimeUnit.SECONDS);
				} else {
					// Without a document ID, Firestore generates one.
					executionContext.getService().collection(path).add(insertMap).
							get(timeout, TimeUnit.SECONDS);
				}
				// An INSERT always writes exactly one document.
				setUpdateRowCount(1);
			} else if (statement instanceof Update update) {
				parseUpdate(update);
				// All SET groups are flattened, so SET a = 1, b = 2 yields columns [a, b] and
				// values [1, 2] paired by position.
				List<Column> columns = update.getUpdateSets().stream().flatMap(set -> set.getColumns().stream()).collect(Collectors.toList());
				List<Expression> valueExpressions = update.getUpdateSets().stream().flatMap(set -> set.getValues().stream()).collect(Collectors.toList());
				if (CommonUtils.isEmpty(columns) || CommonUtils.isEmpty(valueExpressions)) {
					throw new DBCException("Empty columns/values");
				}
				if (columns.size() != valueExpressions.size()) {
					throw new DBCException("Column set doesn't match value set");
				}
				Query query = FireStoreQueryBuilder.buildQueryFromStatement(
						executionContext, update, collectionPath);
				QuerySnapshot queryDocumentSnapshots = query.get().
						get(timeout, TimeUnit.SECONDS);
				List<QueryDocumentSnapshot> documents = queryDocumentSnapshots.getDocuments();
				// The count is recorded before any write, so it reports matched documents even if
				// a later write fails.
				setUpdateRowCount(documents.size());
				for (QueryDocumentSnapshot document : documents) {
					// Only the assigned columns are merged into the document, so fields written
					// by others between the read and the write are kept.
					Map<String, Object> data = new HashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						Column item = columns.get(i);
						String key = FirestoreUtils.unquote(item.getFullyQualifiedName());
						Object value = FirestoreUtils.convertValueExpressionToObject(valueExpressions.get(i));
						// The check runs before the first write, so a __name__ column changes no
						// document.
						if (FireStoreConstants.DOC_ID.equals(key)) {
							throw new DBCException("Update by DOC_ID is not supported");
						}
						data.put(key, value);
					}
					// With merge, only the keys in data are written and the document's other
					// fields stay as they are.
					document.getReference().set(data, SetOptions.merge()).get(timeout, TimeUnit.SECONDS);
				}
			}
			return hasResultSet();
		} catch (Throwable exception) {
			// Any Throwable, including parse errors, timeouts and interruptions, is turned into a
			// DBCException by the base class.
			throw handleExecuteError(exception);
		}
	}

	/**
	 * Rejects UPDATE forms Firestore cannot express (no table, joins, a sub-select) and records
	 * the target collection.
	 */
	private void parseUpdate(Update update) throws DBCException {
		if (update.getTable() == null) {
			throw new DBCException("Can update only one table");
		}
		if (!CommonUtils.isEmpty(update.getJoins())) {
			throw new DBCException("JOINs are not supported");
		}
		if (update.getSelect() != null) {
			throw new DBCException("SELECT in UPDATE not supported");
		}
		collectionPath = getCollectionFromTable(update.getTable());
	}

	/**
	 * Accepts only a single VALUES list.
	 */
	private static List<Expression> getExpressions(Insert insert, List<Column> columns) throws DBCException {
		List<Expression> expressions;
		// The INSERT source can be a set operation of several selects or a single one; only a lone
		// VALUES clause is accepted below.
		List<Select> subSelects = insert.getSelect() instanceof SetOperationList setOperationList ? setOperationList.getSelects() : List.of(insert.getSelect());
		if (CommonUtils.isEmpty(columns) || CommonUtils.isEmpty(subSelects)) {
			throw new DBCException("Empty columns/values");
		}
		if (subSelects.size() == 1 && subSelects.get(0) instanceof Values valuesStatement) {
			// The VALUES expressions are taken as an ExpressionList; a row constructor inside it
			// is unwrapped later by the caller.
			ExpressionList valueExpressions = (ExpressionList) valuesStatement.getExpressions();
			expressions = valueExpressions.getExpressions();
		} else {
			throw new DBCException("Invalid VALUES clause");
		}
		return expressions;
	}

	/**
	 * Rejects INSERT without a single table, with a WITH clause, or without a value source, and
	 * records the target collection.
	 */
	private void parseInsert(Insert insert) throws DBCException {
		if (insert.getTable() == null) {
			throw new DBCException("Can insert only into one table");
		}
		if (!CommonUtils.isEmpty(insert.getWithItemsList())) {
			throw new DBCException("WITH is not supported");
		}
		if (insert.getSelect() == null) {
			throw new DBCException("VALUES not specified");
		}
		collectionPath = getCollectionFromTable(insert.getTable());
	}

	/**
	 * Rejects DELETE without a single table or with joins, and records the target collection used
	 * by the query builder.
	 */
	private void parseDelete(Delete delete) throws DBException {
		if (delete.getTable() == null) {
			throw new DBCException("Can delete only from single table");
		}
		if (!CommonUtils.isEmpty(delete.getJoins())) {
			throw new DBCException("JOINs are not supported");
		}
		collectionPath = getCollectionFromTable(delete.getTable());
	}

	/**
	 * A path with a slash, such as users/u1/orders, is resolved as a nested subcollection, while a
	 * plain name like users is looked up as a top-level child; any lookup failure yields null
	 * instead of an exception.
	 */
	public DBSEntity getSourceEntity() {
		try {
			if (collectionPath.contains("/")) {
				return dataSource.getChildrenEntityInstance(collectionPath,
						connection.getProgressMonitor(), true, true);
			} else {
				return (DBSEntity) dataSource.getChild(connection.getProgressMonitor(), collectionPath);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set operations such as UNION reach the else branch and are rejected.
	 */
	private PlainSelect makePlainSelectFromStatement(Select select) throws DBException {
		if (select instanceof PlainSelect plainSelect) {
			parseSelect(plainSelect);
			return plainSelect;
		} else {
			throw new DBCException("Non selects are not supported");
		}
	}

	/**
	 * The data source is looked up again here because getCollectionFromTable may need it to
	 * unquote the table name.
	 */
	private void parseSelect(PlainSelect select) throws DBCException {
		FromItem fromItem = select.getFromItem();
		if (fromItem instanceof Table sourceTable) {
			updateDataSource();
			collectionPath = getCollectionFromTable(sourceTable);
			boolean selectAll = false;
			for (SelectItem item : CommonUtils.safeList(select.getSelectItems())) {
				Expression expression = item.getExpression();
				// A star ends the scan, so select items after it are not checked.
				if (expression instanceof AllColumns || expression instanceof AllTableColumns) {
					selectAll = true;
					break;
				} else if (expression instanceof Function function) {
					// count(...) only sets the flag; its argument is not inspected.
					if (function.getName().equalsIgnoreCase("count")) {
						count = true;
						continue;
					}
					// Any other function leads to an exception on every branch below.
					if (function.getParameters() == null || function.getParameters().getExpressions().size() != 1) {
						throw new DBCException("Accumulator functions only accept one argument");
					}
					if (function.getParameters().getExpressions().get(0) instanceof Column) {
						throw new DBCException("Joins are not supported");
					} else {
						throw new DBCException("First argument of an accumulator function must be column name");
					}
				}
			}
			extractLimit(select);
		} else {
			throw new DBCException("FROM keyword missing");
		}
	}

	/**
	 * LIMIT 10 OFFSET 20 gives limit 10 and offset 20; when the Limit node has no offset, a
	 * separate OFFSET clause is used. Without a LIMIT clause neither field is changed, and a
	 * non-numeric value such as a parameter fails parseInt and becomes "Bad LIMIT clause".
	 */
	private void extractLimit(PlainSelect select) throws DBCException {
		Limit sLimit = select.getLimit();
		if (sLimit != null) {
			try {
				if (sLimit.getOffset() != null) {
					this.offset = Integer.parseInt(sLimit.getOffset().toString());
				} else if (select.getOffset() != null) {
					this.offset = Integer.parseInt(select.getOffset().getOffset().toString());
				}
				if (sLimit.getRowCount() != null) {
					this.limit = Integer.parseInt(sLimit.getRowCount().toString());
				}
			} catch (NumberFormatException e) {
				throw new DBCException("Bad LIMIT clause", e);
			}
		}
	}

	/**
	 * Does nothing once dataSource is set, and leaves it null when there is no statement source or
	 * data container; the cast expects a Firestore data source.
	 */
	private void updateDataSource() {
		if (dataSource == null) {
			DBCExecutionSource statementSource = getStatementSource();
			if (statementSource != null) {
				DBSDataContainer dataContainer = statementSource.getDataContainer();
				if (dataContainer != null) {
					dataSource = (FireStoreDatasource) dataContainer.getDataSource();
				}
			}
		}
	}

	/**
	 * Dotted names go through FirestoreUtils path extraction, plain names are unquoted by the data
	 * source's identifier rules; any exception is rewrapped as "Child not found".
	 */
	private String getCollectionFromTable(Table sourceTable) throws DBCException {
		String fullyQualifiedName = sourceTable.getFullyQualifiedName();
		try {
			if (fullyQualifiedName.contains(".")) {
				return FirestoreUtils.extractCollectionPathFromFullyQualifiedName(fullyQualifiedName);
			} else {
				return DBUtils.getUnQuotedIdentifier(dataSource, fullyQualifiedName);
			}
		} catch (Exception exception) {
			throw new DBCException("Child not found", exception);
		}
	}
}
