// Stand-in for the host's mark of a result set whose rows are documents of a collection.
package org.jkiss.dbeaver.model.data;

public interface DBDSubCollectionResultSet {
}
