// Stand-in for the host's document value.
package org.jkiss.dbeaver.model.data;

import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBDDocument extends DBDValue {

    Object getDocumentId();

    Object getDocumentProperty(String name);

    void serializeDocument(DBRProgressMonitor monitor, Writer writer);

    void updateDocument(DBRProgressMonitor monitor, Reader reader);
}
