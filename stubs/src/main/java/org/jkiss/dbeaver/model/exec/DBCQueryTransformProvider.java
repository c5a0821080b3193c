// Stand-in for the host's provider of query transformers.
package org.jkiss.dbeaver.model.exec;

public interface DBCQueryTransformProvider {

    DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type);
}
