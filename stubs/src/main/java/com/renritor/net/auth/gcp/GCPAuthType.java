// Stand-in for the host's ways of signing in to Google Cloud.
package com.renritor.net.auth.gcp;

public enum GCPAuthType {
    SERVICE_ACCOUNT,
    SSO_OVER_CLI,
    SESSION_CREDENTIALS,
    ACCESS_TOKEN,
    DEFAULT
}
