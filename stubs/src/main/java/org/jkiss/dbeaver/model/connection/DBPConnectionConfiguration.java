// Stand-in for the host's connection settings: provider properties, server name (the database
// id), auth model id and auth properties.
package org.jkiss.dbeaver.model.connection;

import java.util.HashMap;
import java.util.Map;

public class DBPConnectionConfiguration {
    private final Map<String, String> providerProperties = new HashMap<>();
    private final Map<String, String> authProperties = new HashMap<>();
    private String serverName;
    private String authModelId;

    public String getProviderProperty(String name) {
        return providerProperties.get(name);
    }

    public void setProviderProperty(String name, String value) {
        providerProperties.put(name, value);
    }

    public String getAuthProperty(String name) {
        return authProperties.get(name);
    }

    public void setAuthProperty(String name, String value) {
        authProperties.put(name, value);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getAuthModelId() {
        return authModelId;
    }

    public void setAuthModelId(String authModelId) {
        this.authModelId = authModelId;
    }
}
