// Stand-in for the host's value handler provider of document sources: a plain handler for the
// kinds that have no handler of their own.
package com.renritor.model.document.handlers;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class DocumentValueHandlerProvider {
    private static final DBDValueHandler PLAIN_HANDLER = new DBDValueHandler() {
        @Override
        public Class<?> getValueObjectType(DBSTypedObject attribute) {
            return Object.class;
        }

        @Override
        public String getValueContentType(DBSTypedObject attribute) {
            return "text/plain";
        }

        @Override
        public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format) {
            return DBValueFormatting.getDefaultValueDisplayString(value, format);
        }

        @Override
        public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) {
            return object;
        }

        @Override
        public Object createNewValueObject(DBCSession session, DBSTypedObject type) {
            return null;
        }

        @Override
        public void releaseValueObject(Object value) {
        }

        @Override
        public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute) {
            return DBCLogicalOperator.values();
        }

        @Override
        public Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException {
            return resultSet.getAttributeValue(index);
        }

        @Override
        public void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject type, int index, Object value) throws DBCException {
            throw new DBCFeatureNotSupportedException();
        }
    };

    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        return PLAIN_HANDLER;
    }
}
