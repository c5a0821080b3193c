/*
 * Shared base for the integration tests: the first test class to run starts the local Firestore
 * server on the port named in FIRESTORE_EMULATOR_HOST and opens one data source, which every later
 * class reuses through the static field. The helpers build connection settings, open extra data
 * sources, produce unique collection names, and give access to the raw Firestore client, a
 * session, SQL execution and collection seeding.
 */
package com.renritor.db.google.firestore;

import com.renritor.db.google.firestore.exec.FireStoreExecutionContext;
import com.renritor.db.google.firestore.exec.FireStoreSession;
import com.renritor.db.google.firestore.model.FireStoreCollection;
import com.renritor.db.google.firestore.model.FireStoreDatasource;
import com.google.cloud.firestore.Firestore;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.BeforeAll;

import standin.FirestoreServer;
import standin.PluginHost;

/**
 * Starts the Firestore server stand-in once in the test JVM, on the port of
 * FIRESTORE_EMULATOR_HOST, and opens the data source as the example does. Each test works in
 * collections of its own names.
 */
public abstract class FirestoreTestSupport {
    /**
     * This monitor reports no progress and is passed wherever the model asks for one.
     */
    protected static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * The counter is static, so every newName call in the JVM gets a distinct number even across
     * test classes.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();
    protected static FireStoreDatasource dataSource;

    @BeforeAll
    static void openDataSource() throws Exception {
        // dataSource is static and survives between test classes, so the server is started and the
        // connection opened only once.
        if (dataSource == null) {
            String host = System.getenv("FIRESTORE_EMULATOR_HOST");
            // The port is the text after the last colon, so "localhost:8080" gives 8080; an unset
            // variable makes substring throw a NullPointerException.
            FirestoreServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
            dataSource = open(settings("credentialsFile", "stubs/credentials.json"));
        }
    }

    protected static Properties settings(String... pairs) {
        Properties settings = new Properties();
        // projectId is set before the pairs, so a pair can override it, as the empty-project test
        // does.
        settings.setProperty("projectId", "demo-project");
        // Pairs are read as alternating key and value; an odd count runs past the array and
        // throws.
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    protected static FireStoreDatasource open(Properties settings) throws Exception {
        return (FireStoreDatasource) PluginHost.open(PluginHost.configuration(settings), MONITOR);
    }

    protected static String newName(String prefix) {
        // For example, the seventh call overall with prefix "nav" yields "nav7".
        return prefix + NAMES.incrementAndGet();
    }

    protected static Firestore service() {
        // This is the raw client behind the shared data source's default context, used to seed
        // data and to check it.
        return ((FireStoreExecutionContext) dataSource.getDefaultContext(MONITOR, false)).getService();
    }

    protected static FireStoreSession session() {
        // Each call opens a new session, so callers close it with try-with-resources.
        return (FireStoreSession) dataSource.getDefaultContext(MONITOR, false).openSession(MONITOR, DBCExecutionPurpose.USER, "test");
    }

    protected static Object sql(String text) throws Exception {
        return PluginHost.runStatement(dataSource, text, MONITOR);
    }

    /** A collection at path holding the given documents by id. */
    @SafeVarargs
    protected static FireStoreCollection collection(String path, Map.Entry<String, Map<String, Object>>... documents) throws Exception {
        for (Map.Entry<String, Map<String, Object>> document : documents) {
            // Waiting on each write means every document exists before the model resolves the path
            // into a collection.
            service().collection(path).document(document.getKey()).set(document.getValue()).get();
        }
        return dataSource.getChildrenEntityInstance(path, MONITOR, false, false);
    }
}
