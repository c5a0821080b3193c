/*
 * Checks how the data source connects: its reported product and driver info, each supported
 * credential setting, connect failures, selection of a non-default database, and how an execution
 * context reconnects and how an isolated context gets its own client. Tests that open an extra
 * data source through open() shut it down in a finally block, while the shared dataSource from the
 * base class stays open for other tests.
 */
package com.renritor.db.google.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.google.firestore.exec.FireStoreExecutionContext;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.google.cloud.firestore.Firestore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class FireStoreConnectionTest extends FirestoreTestSupport {

    @Test
    void opensThroughRegisteredProviderAndReadsInfo() {
        DBPDataSourceInfo info = dataSource.getInfo();
        // Both the driver version and the database version are expected to equal the Firestore
        // client library's package implementation version.
        String clientVersion = Firestore.class.getPackage().getImplementationVersion();
        assertEquals("Firestore", info.getDatabaseProductName());
        assertEquals("Google Cloud Firestore", info.getDriverName());
        assertEquals(clientVersion, info.getDriverVersion());
        assertEquals(clientVersion, info.getDatabaseVersion().toString());
    }

    static Stream<Properties> signInWays() throws Exception {
        // The credentials file is Base64-encoded so that the serviceAccountConfig and credentials
        // settings can carry the key inline instead of as a file path.
        String key = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/credentials.json")));
        // Every entry also carries projectId from settings(); the gcp authModel entries pick an
        // authType, and the last three use the plain credential keys.
        return Stream.of(
            settings("authModel", "gcp", "gcp.authType", "SERVICE_ACCOUNT", "gcp.serviceAccountConfigPath", "stubs/credentials.json"),
            settings("authModel", "gcp", "gcp.authType", "SERVICE_ACCOUNT", "gcp.serviceAccountConfig", key),
            settings("authModel", "gcp", "gcp.authType", "SSO_OVER_CLI", "gcp.token", "sso-token"),
            settings("authModel", "gcp", "gcp.authType", "SESSION_CREDENTIALS", "gcp.token", "session-token"),
            settings("authModel", "gcp", "gcp.authType", "ACCESS_TOKEN", "gcp.token", "access-token"),
            settings("authModel", "gcp", "gcp.authType", "DEFAULT"),
            settings("credentialsFile", "stubs/credentials.json"),
            settings("credentials", key),
            settings("useDefaultCredentials", "true"));
    }

    @ParameterizedTest
    @MethodSource("signInWays")
    void connectsWithEverySignInWay(Properties settings) throws Exception {
        String name = newName("signIn");
        // Writing a document first gives the collection a document, so it can appear when the
        // other data source lists collections.
        service().collection(name).document("d").set(Map.of("a", 1)).get();
        FireStoreDatasource other = open(settings);
        try {
            // Seeing the collection through the new data source shows that it reached the same
            // project with those credentials.
            assertTrue(other.getCollections(MONITOR).stream().anyMatch(c -> c.getName().equals(name)));
        } finally {
            other.shutdown(MONITOR);
        }
    }

    @Test
    void connectErrorsAndDatabaseChoice() throws Exception {
        DBException noProject = assertThrows(DBException.class,
            () -> open(settings("projectId", "", "credentialsFile", "stubs/credentials.json")));
        assertTrue(noProject.getMessage().contains("Empty project ID"), noProject.getMessage());
        // settings() with no pairs holds only projectId, so no credential source is given and
        // reading credentials fails.
        DBException noCredentials = assertThrows(DBException.class, () -> open(settings()));
        assertTrue(noCredentials.getMessage().contains("Error reading Google credentials"), noCredentials.getMessage());

        String name = newName("otherDatabase");
        // A write through the "other" database must not show up through the shared client, which
        // uses the default database.
        FireStoreDatasource other = open(settings("credentialsFile", "stubs/credentials.json", "database", "other"));
        try {
            ((FireStoreExecutionContext) other.getDefaultContext(MONITOR, false)).getService()
                .collection(name).document("d").set(Map.of("a", 1)).get();
            assertFalse(service().collection(name).document("d").get().get().exists());
        } finally {
            other.shutdown(MONITOR);
        }
    }

    @Test
    void reconnectAndIsolatedContextWork() throws Exception {
        FireStoreDatasource own = open(settings("credentialsFile", "stubs/credentials.json"));
        try {
            FireStoreExecutionContext context = (FireStoreExecutionContext) own.getDefaultContext(MONITOR, false);
            Firestore before = context.getService();
            // BEFORE_INVALIDATE only disconnects; INVALIDATE then builds a new client, and the
            // test writes through it to show it works.
            context.invalidateContext(MONITOR, DBCInvalidatePhase.BEFORE_INVALIDATE);
            assertFalse(context.isConnected());
            context.invalidateContext(MONITOR, DBCInvalidatePhase.INVALIDATE);
            assertNotSame(before, context.getService());
            context.getService().collection(newName("reconnect")).add(Map.of("a", 1)).get();

            // An isolated context opens already connected with its own client, and close
            // disconnects it.
            FireStoreExecutionContext isolated = own.openIsolatedContext(MONITOR, "Isolated", null);
            assertTrue(isolated.isConnected());
            assertNotSame(context.getService(), isolated.getService());
            isolated.getService().collection(newName("isolated")).add(Map.of("a", 1)).get();
            isolated.close();
            assertFalse(isolated.isConnected());
        } finally {
            own.shutdown(MONITOR);
        }
    }
}
