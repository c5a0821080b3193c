// Stand-in for the host's exception for a feature that a data source lacks.
package org.jkiss.dbeaver.model.exec;

public class DBCFeatureNotSupportedException extends DBCException {

    public DBCFeatureNotSupportedException() {
        super("Feature not supported");
    }
}
