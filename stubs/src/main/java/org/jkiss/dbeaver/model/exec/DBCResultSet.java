// Stand-in for the host's result set.
package org.jkiss.dbeaver.model.exec;

public interface DBCResultSet extends AutoCloseable {

    DBCSession getSession();

    Object getAttributeValue(int index) throws DBCException;

    Object getAttributeValue(String name) throws DBCException;

    boolean nextRow() throws DBCException;

    @Override
    void close();
}
