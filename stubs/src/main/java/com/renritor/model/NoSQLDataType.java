// Stand-in for the host's data types of document sources.
package com.renritor.model;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;

public class NoSQLDataType<DS extends DBPDataSource> implements DBSDataType {

    public enum TypeName {
        STRING("string", DBPDataKind.STRING),
        NUMBER("number", DBPDataKind.NUMERIC),
        BOOLEAN("boolean", DBPDataKind.BOOLEAN),
        DATE("date", DBPDataKind.DATETIME),
        OBJECT("object", DBPDataKind.OBJECT),
        DOCUMENT("document", DBPDataKind.DOCUMENT);

        private final String typeName;
        private final DBPDataKind dataKind;

        TypeName(String typeName, DBPDataKind dataKind) {
            this.typeName = typeName;
            this.dataKind = dataKind;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    private final TypeName type;

    public NoSQLDataType(DS dataSource, TypeName type) {
        this.type = type;
    }

    @Override
    public String getTypeName() {
        return type.typeName;
    }

    @Override
    public int getTypeID() {
        return type.ordinal();
    }

    @Override
    public DBPDataKind getDataKind() {
        return type.dataKind;
    }
}
