// Stand-in for the host's finder of collections by path.
package com.renritor.model.document.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCHierarchicalDocumentProvider<T> {

    T getChildrenEntityInstance(String path, DBRProgressMonitor monitor, boolean forceRefreshCache,
                                boolean isCollectionSearch) throws DBCException;
}
