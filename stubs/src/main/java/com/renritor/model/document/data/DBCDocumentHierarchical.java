// Stand-in for the host's document that holds child collections.
package com.renritor.model.document.data;

import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCDocumentHierarchical<T> {

    List<T> listChildrenEntities(DBRProgressMonitor monitor) throws DBCException;

    void createChildEntity(String name, DBRProgressMonitor monitor) throws DBCException;

    void deleteChildEntity(String name, DBRProgressMonitor monitor) throws DBCException;
}
