// Stand-in for the host's Google Cloud credentials. Sign-in is not rebuilt: resolveCredentials
// takes the token that the connection settings give.
package com.renritor.net.auth.gcp;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class AuthModelGCPCredentials implements DBAAuthCredentials {
    private final GCPAuthType authType;
    private final String serviceAccountConfigPath;
    private final String serviceAccountConfig;
    private final String givenToken;
    private String token;
    private String accessToken;

    public AuthModelGCPCredentials(GCPAuthType authType, String serviceAccountConfigPath,
                                   String serviceAccountConfig, String givenToken) {
        this.authType = authType;
        this.serviceAccountConfigPath = serviceAccountConfigPath;
        this.serviceAccountConfig = serviceAccountConfig;
        this.givenToken = givenToken;
    }

    public GCPAuthType getAuthType() {
        return authType;
    }

    public String getServiceAccountConfigPath() {
        return serviceAccountConfigPath;
    }

    public String getServiceAccountConfig() {
        return serviceAccountConfig;
    }

    public void resolveCredentials(DBRProgressMonitor monitor) {
        if (authType == GCPAuthType.ACCESS_TOKEN) {
            accessToken = givenToken;
        } else {
            token = givenToken;
        }
    }

    public String getToken() {
        return token;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
