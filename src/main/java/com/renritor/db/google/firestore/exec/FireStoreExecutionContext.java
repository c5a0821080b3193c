/*
 * Connects to Firestore by resolving credentials through the connection's auth model and building
 * a client for the configured project and database. connect chooses one of three credential
 * sources: application default credentials, a bearer token from SSO, session or access-token auth,
 * or a service-account key read from a file path or a Base64 property. The client is held in
 * service, and isConnected reports only whether that field is set. Invalidation closes the client
 * in its first phase, then reconnects and refreshes the data source in the next. A failed connect
 * closes the whole context.
 */
package com.renritor.db.google.firestore.exec;

import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.renritor.net.auth.gcp.AuthModelGCPCredentials;
import com.renritor.net.auth.gcp.GCPAuthType;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.FirestoreOptions;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPAuthModelDescriptor;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Execution context that owns one Firestore client. It counts as connected from the client's
 * creation until it is closed.
 */
public class FireStoreExecutionContext extends AbstractExecutionContext<FireStoreDatasource, FireStoreDatasource> {

    private static final Log log = Log.getLog(FireStoreExecutionContext.class);

    /**
     * Null before connect, after disconnect, and after a connect that failed.
     */
    private Firestore service;

    /**
     * Bearer token set by connect for SSO, session and access-token auth. setupCredentials reads
     * it only when usedSSO is true.
     */
    private String token;

    public FireStoreExecutionContext(FireStoreDatasource dataSource, String purpose) {
        super(dataSource, purpose);
    }

    public Firestore getService() {
        return service;
    }

    @Override
    public void connect(DBRProgressMonitor monitor) throws DBException {
        // Paired with finishContextInitiation in the finally block, so the container's initiation
        // state always ends, even when connect fails.
        DBExecUtils.startContextInitiation(getDataSource().getContainer());
        try {
            DBPDataSourceContainer container = getDataSource().getContainer();
            DBPConnectionConfiguration configuration = container.getActualConnectionConfiguration();

            DBPAuthModelDescriptor authModelDescriptor = container.getDriver().getDataSourceProvider().detectConnectionAuthModel(container.getDriver(), configuration);

            DBAAuthModel<DBAAuthCredentials> authModel = authModelDescriptor.getInstance();
            DBAAuthCredentials credentials = authModel.loadCredentials(container, configuration);
            // Either the loaded credentials or the object returned here may carry the GCP
            // settings. The loaded credentials are checked first.
            Object authentication = authModel.initAuthentication(monitor, getDataSource(), credentials, configuration, new Properties());
            boolean useDefaultCreds = false;
            boolean usedSSO = false;
            if (credentials instanceof AuthModelGCPCredentials || authentication instanceof AuthModelGCPCredentials) {
                AuthModelGCPCredentials gcpCredentials = credentials instanceof AuthModelGCPCredentials ? (AuthModelGCPCredentials) credentials : (AuthModelGCPCredentials) authentication;
                if (gcpCredentials.getAuthType() == GCPAuthType.SERVICE_ACCOUNT) {
                    // Service-account settings are copied into provider properties for
                    // setupCredentials to read. There, the file path takes precedence over the
                    // inline data.
                    configuration.setProviderProperty("credentialsFile", gcpCredentials.getServiceAccountConfigPath());
                    configuration.setProviderProperty("credentials", gcpCredentials.getServiceAccountConfig());
                } else if (gcpCredentials.getAuthType() == GCPAuthType.SSO_OVER_CLI
                    || gcpCredentials.getAuthType() == GCPAuthType.SESSION_CREDENTIALS) {
                    // SSO over CLI and session credentials are resolved first, then their token is
                    // used as a bearer token.
                    gcpCredentials.resolveCredentials(monitor);
                    token = gcpCredentials.getToken();
                    usedSSO = true;
                } else if (gcpCredentials.getAuthType() == GCPAuthType.ACCESS_TOKEN) {
                    gcpCredentials.resolveCredentials(monitor);
                    // Access-token auth uses the resolved access token rather than the token used
                    // by the branch above.
                    token = gcpCredentials.getAccessToken();
                    usedSSO = true;
                } else if (gcpCredentials.getAuthType() == GCPAuthType.DEFAULT) {
                    // Any auth type not matched above leaves both flags false, which makes
                    // setupCredentials fall back to the service-account properties.
                    useDefaultCreds = true;
                }
            } else {
                // Without GCP credentials, the provider property decides. A missing value reads as
                // false, so a key file or Base64 data is then required.
                useDefaultCreds = CommonUtils.toBoolean(configuration.getProviderProperty("useDefaultCredentials"));
            }
            String projectID = container.getActualConnectionConfiguration().getProviderProperty("projectId");
            // An empty project ID stops connect before any client is built.
            if (CommonUtils.isEmpty(projectID)) {
                throw new DBException("Empty project ID");
            }
            CredentialsProvider googleCredentials = setupCredentials(configuration, useDefaultCreds, usedSSO);
            FirestoreOptions.Builder builder = FirestoreOptions.getDefaultInstance().toBuilder();

            // The server name field carries the Firestore database ID. When it is empty, the
            // builder keeps its default database.
            if (!CommonUtils.isEmpty(configuration.getServerName())) {
                builder.setDatabaseId(configuration.getServerName());
            }

            FirestoreOptions options = builder
                .setCredentialsProvider(googleCredentials)
                .setProjectId(projectID)
                .build();

            // From this point isConnected returns true. If a later step fails, close clears the
            // client again.
            service = options.getService();

            super.initContextBootstrap(monitor, true);

            getDataSource().addExecutionContext(this);
        } catch (Exception e) {
            // close both disconnects and deregisters, so a partly built client is not left open or
            // registered.
            close();
            throw new DBCException(e, this);
        }
        finally {
            DBExecUtils.finishContextInitiation(getDataSource().getContainer());
        }
    }

    @Override
    public void close() {
        // The client is closed outside the lock. Only deregistration and closing the context are
        // synchronized.
        disconnect();
        synchronized (this) {
            getDataSource().removeExecutionContext(this);
            super.closeContext();
        }
    }

    @NotNull
    @Override
    public DBCSession openSession(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBCExecutionPurpose purpose,
        @NotNull String task
    ) {
        return new FireStoreSession(monitor, purpose, task, this);
    }

    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {

    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException {
        if (phase == DBCInvalidatePhase.BEFORE_INVALIDATE) {
            // The old client is closed in the first phase. Nothing is reopened until the
            // INVALIDATE phase.
            disconnect();
        }
        if (phase == DBCInvalidatePhase.INVALIDATE) {
            // connect builds a new client and registers the context again.
            connect(monitor);
            getDataSource().refreshObject(monitor);
        }
    }

    private CredentialsProvider setupCredentials(DBPConnectionConfiguration cfg, boolean useDefaultCreds, boolean usedSSO) throws DBException {
        try {
            GoogleCredentials credentials;
            // Precedence: application default credentials first, then an SSO token, then the key
            // file, then the Base64 data.
            if (useDefaultCreds) {
                credentials = GoogleCredentials.getApplicationDefault();
            } else {
                if (usedSSO && CommonUtils.isNotEmpty(token)) {
                    // The token is wrapped with no expiration time.
                    credentials = GoogleCredentials.create(new AccessToken(token, null));
                } else {
                    String credFileName = CommonUtils.toString(cfg.getProviderProperty("credentialsFile"));
                    String credEncodedData = CommonUtils.toString(cfg.getProviderProperty("credentials"));
                    // A file path, when present, is used even if Base64 data is also set.
                    if (CommonUtils.isNotEmpty(credFileName)) {
                        try (InputStream cfgFileStream = new FileInputStream(credFileName)) {
                            credentials = GoogleCredentials.fromStream(cfgFileStream);
                        }
                    } else if (CommonUtils.isNotEmpty(credEncodedData)) {
                        // Malformed Base64 throws IllegalArgumentException, which the catch below
                        // turns into a DBException.
                        try (InputStream cfgFileStream = new ByteArrayInputStream(Base64.getDecoder().decode(credEncodedData))) {
                            credentials = GoogleCredentials.fromStream(cfgFileStream);
                        }
                    } else {
                        // This DBException is caught by the catch below as well, so callers
                        // receive it as the cause of "Error reading Google credentials".
                        throw new DBException("Error reading Google credentials file. Please provide path to credentials file or use another authentication type.");
                    }
                }
            }
            return FixedCredentialsProvider.create(credentials);
        } catch (Exception e) {
            throw new DBException("Error reading Google credentials", e);
        }
    }


    private void disconnect() {
        // Does nothing when there is no client, so close can run after a failed or repeated
        // connect.
        if (service != null) {
            try {
                service.close();
            } catch (Exception e) {
                // Close failures are logged at debug level and swallowed.
                log.debug("Error disconnecting cluster", e);
            }
            // Cleared even when close threw, so isConnected returns false afterwards.
            service = null;
        }
    }
}
