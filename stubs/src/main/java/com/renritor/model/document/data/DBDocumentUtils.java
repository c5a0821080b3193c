// Stand-in for the host's document helpers: the data types of a document source.
package com.renritor.model.document.data;

import com.renritor.model.NoSQLDataType;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.utils.IntKeyMap;

public class DBDocumentUtils {

    public static IntKeyMap<NoSQLDataType<?>> makeDocumentDataTypes(DBPDataSource dataSource) {
        IntKeyMap<NoSQLDataType<?>> types = new IntKeyMap<>();
        for (NoSQLDataType.TypeName typeName : NoSQLDataType.TypeName.values()) {
            NoSQLDataType<?> type = new NoSQLDataType<>(dataSource, typeName);
            types.put(type.getTypeID(), type);
        }
        return types;
    }
}
