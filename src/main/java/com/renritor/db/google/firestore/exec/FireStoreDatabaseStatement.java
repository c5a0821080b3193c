/*
 * Reads a page of documents from one collection. The constructor turns the collection and the data
 * filter into SQL text. executeStatement parses that text back into a plain SELECT and has the
 * query builder turn it into a Firestore query over the collection path, using the row offset and
 * limit. It then waits up to the timeout for the snapshot and keeps the documents that exist as
 * the result. Any failure, including parse errors and timeouts, goes through handleExecuteError.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.exec.query.FireStoreQueryBuilder;
import com.renritor.db.google.firestore.exec.query.FireStoreSQLQueryProcessor;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Query;
import com.google.cloud.firestore.QuerySnapshot;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public class FireStoreDatabaseStatement extends FireStoreBaseStatement {

    /**
     * Set from firstRow and maxRows narrowed to int. These are the values executeStatement passes
     * to the query builder.
     */
    private final int offset, limit;
    private final DBDDataFilter filter;
    private final FireStoreCollection collection;

    public FireStoreDatabaseStatement(@NotNull FireStoreSession session,
                                      @NotNull FireStoreCollection collection,
                                      long firstRow,
                                      long maxRows,
                                      @NotNull DBDDataFilter dataFilter) throws DBException {
        // The SQL text must be built before any field is set because it goes to the super
        // constructor, which also logs the statement open with it.
        super(session, FireStoreSQLQueryProcessor.makeSQLQuery(collection, dataFilter));
        offset = (int) firstRow;
        limit = (int) maxRows;
        filter = dataFilter;
        this.collection = collection;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        try {
            PlainSelect select = makeQueryFromString(getQueryString());
            Query query = FireStoreQueryBuilder.buildQueryFromSelect(getSession().getExecutionContext(), select, collection.getPath(), offset, limit);
            // There are two steps here: query.get() starts the read, and the outer get blocks for
            // up to timeout seconds.
            QuerySnapshot queryDocumentSnapshots = query.get().get(timeout, TimeUnit.SECONDS);
            // Missing-document snapshots are dropped. Because the result is a List, openResultSet
            // builds a document result set from it.
            result = queryDocumentSnapshots.getDocuments().stream()
                .filter(DocumentSnapshot::exists)
                .collect(Collectors.toList());
        } catch (Throwable ex) {
            // Catching Throwable sends parse errors, timeouts and interrupts down one path that
            // records the error and returns a DBCException.
            throw handleExecuteError(ex);
        }

        // A successful run always leaves a result set.
        return true;
    }

    @Override
    public DBSEntity getSourceEntity() {
        return collection;
    }

    private PlainSelect makeQueryFromString(@NotNull String queryString) throws DBException {
        // The text is parsed with the data source's SQL dialect. For example, a UNION parses as a
        // set operation rather than a PlainSelect and is rejected below.
        Statement statement = SQLSemanticProcessor.parseQuery(getSession().getDataSource().getSQLDialect(), queryString);
        if (statement instanceof PlainSelect select) {
            return select;
        }
        throw new DBCException("Non selects are not supported");
    }
}
