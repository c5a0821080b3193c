// Stand-in for the host's mark of a collection that may stand under a document.
package com.renritor.model.document.data;

public interface DBCCollectionHierarchical {
}
