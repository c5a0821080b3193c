// Stand-in for the host's document reader and writer of a data source.
package com.renritor.model.document;

import com.renritor.model.document.data.DBMapValue;

import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.struct.DBSDataType;

public interface DocumentDataManager<DS extends DBPDataSource, DOC> {

    void serializeDocument(DOC document, Writer writer);

    DOC deserializeDocument(Reader reader);

    DBMapValue<DS> convertNativeDocumentToMap(DOC document) throws DBCException;

    DOC convertMapToNativeDocument(DBMapValue<DS> mapValue) throws DBCException;

    DBSDataType getDocumentDataType(int contentFormat);
}
