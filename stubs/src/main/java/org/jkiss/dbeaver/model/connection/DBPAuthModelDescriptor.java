// Stand-in for the host's auth model descriptor: an id and the model it makes.
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;

public class DBPAuthModelDescriptor {
    private final String id;
    private final DBAAuthModel<?> instance;

    public DBPAuthModelDescriptor(String id, DBAAuthModel<?> instance) {
        this.id = id;
        this.instance = instance;
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T extends DBAAuthCredentials> DBAAuthModel<T> getInstance() {
        return (DBAAuthModel<T>) instance;
    }
}
