// Stand-in for the host's auth model descriptor: an id and the model it makes.
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;

public class DBPAuthModelDescriptor {
    private final DBAAuthModel<?> instance;

    public DBPAuthModelDescriptor(String id, DBAAuthModel<?> instance) {
        this.instance = instance;
    }

    @SuppressWarnings("unchecked")
    public <T extends DBAAuthCredentials> DBAAuthModel<T> getInstance() {
        return (DBAAuthModel<T>) instance;
    }
}
