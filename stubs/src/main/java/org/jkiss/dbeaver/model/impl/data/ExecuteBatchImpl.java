// Stand-in for the host's batch of grid rows: the statement is prepared once from the first row,
// then every row, the first too, is bound to it and executed.
package org.jkiss.dbeaver.model.impl.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;

public abstract class ExecuteBatchImpl implements DBSDataManipulator.ExecuteBatch {
    protected final DBSAttributeBase[] attributes;
    private final List<Object[]> values = new ArrayList<>();

    protected ExecuteBatchImpl(DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, boolean reuseStatement) {
        this.attributes = attributes;
    }

    @Override
    public void add(Object[] attributeValues) {
        values.add(attributeValues);
    }

    @Override
    public DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBCException {
        DBCStatistics statistics = new DBCStatistics();
        if (values.isEmpty()) {
            return statistics;
        }
        DBDValueHandler[] handlers = new DBDValueHandler[attributes.length];
        try (DBCStatement statement = prepareStatement(session, handlers, values.get(0), options)) {
            for (Object[] row : values) {
                bindStatement(handlers, statement, row);
                statement.executeStatement();
                statistics.addStatementsCount();
            }
        }
        values.clear();
        return statistics;
    }

    @Override
    public void close() {
        values.clear();
    }

    protected abstract DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers,
                                                     Object[] attributeValues, Map<String, Object> options) throws DBCException;

    protected abstract void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues) throws DBCException;
}
