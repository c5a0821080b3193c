// Stand-in for the host program's part, and the example that runs it: it reads the plug-in's
// registration (plugin.xml) from the class path, builds a data source container from a settings
// file, opens the data source through the registered provider, prints its info and top-level
// collections, then runs each SQL statement of the command line in a session, as the host's SQL
// editor does, printing rows through the registered value handler.
// Start: PluginHost SETTINGS_FILE [SQL ...]
package standin;

import com.renritor.model.document.handlers.DocumentValueHandlerProvider;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformProvider;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformType;
import org.jkiss.dbeaver.model.exec.DBCQueryTransformer;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.w3c.dom.Element;

public class PluginHost {
    /** Rows the SQL editor shows at most, through the data source's limit transform. */
    public static final int MAX_ROWS = 200;
    public static final DBSAttributeBase DOCUMENT = new Attribute("document", DBPDataKind.DOCUMENT);

    /** A column of the host's grid. */
    public record Attribute(String getName, DBPDataKind getDataKind) implements DBSAttributeBase {
        @Override
        public String getTypeName() {
            return getDataKind.name().toLowerCase();
        }

        @Override
        public int getTypeID() {
            return getDataKind.ordinal();
        }
    }

    public static void main(String[] args) throws Exception {
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        DBPDataSource dataSource;
        try {
            dataSource = open(configuration(settings), monitor);
        } catch (DBException e) {
            System.out.println("Can't connect: " + e.getMessage());
            System.exit(1);
            return;
        }
        DBPDataSourceInfo info = dataSource.getInfo();
        System.out.println(info.getDatabaseProductName() + " through " + info.getDriverName() + " " + info.getDriverVersion());
        for (DBSObject collection : ((com.renritor.model.NoSQLDataSource<?>) dataSource).getChildren(monitor)) {
            System.out.println("collection: " + collection.getName());
        }
        for (int i = 1; i < args.length; i++) {
            System.out.println("> " + args[i]);
            try {
                Object result = runStatement(dataSource, args[i], monitor);
                if (result instanceof List<?> rows) {
                    for (Object row : rows) {
                        System.out.println(row instanceof DBDDocument document ? json(document, monitor) : "count: " + row);
                    }
                } else {
                    System.out.println("updated: " + result);
                }
            } catch (DBException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        ((com.renritor.model.NoSQLDataSource<?>) dataSource).shutdown(monitor);
        System.exit(0);
    }

    /** The connection settings: provider properties, database id, auth model and its properties. */
    public static DBPConnectionConfiguration configuration(Properties settings) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("gcp.")) {
                configuration.setAuthProperty(name, settings.getProperty(name));
            } else {
                configuration.setProviderProperty(name, settings.getProperty(name));
            }
        }
        configuration.setServerName(settings.getProperty("database"));
        configuration.setAuthModelId(settings.getProperty("authModel"));
        return configuration;
    }

    public static DBPDataSource open(DBPConnectionConfiguration configuration, DBRProgressMonitor monitor) throws Exception {
        Element driver = element("driver", null, null);
        AbstractDataSourceProvider<?> provider = (AbstractDataSourceProvider<?>) instance(element("datasource", null, null));
        DBPDataSourceContainer container = new DBPDataSourceContainer("Firestore",
            new DBPDriver(driver.getAttribute("sampleURL"), provider), configuration);
        return container.connect(monitor);
    }

    public static DocumentValueHandlerProvider valueHandlerProvider() throws Exception {
        return (DocumentValueHandlerProvider) instance(element("provider", null, null));
    }

    public static SQLObjectEditor<?, ?> objectManager(Class<?> objectType) throws Exception {
        return (SQLObjectEditor<?, ?>) instance(element("manager", "objectType", objectType.getName()));
    }

    /**
     * Runs one statement as the SQL editor does: the rows it fetched through the registered value
     * handler (documents, or a count), or its update count when it has no result set.
     */
    public static Object runStatement(DBPDataSource dataSource, String sql, DBRProgressMonitor monitor) throws Exception {
        DBCQueryTransformer limit = ((DBCQueryTransformProvider) dataSource).createQueryTransformer(DBCQueryTransformType.RESULT_SET_LIMIT);
        limit.setParameters(0, MAX_ROWS);
        DBDValueHandler handler = valueHandlerProvider().getValueHandler(dataSource, null, DOCUMENT);
        try (DBCSession session = dataSource.getDefaultContext(monitor, false).openSession(monitor, DBCExecutionPurpose.USER, "SQL editor");
             DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, limit.transformQueryString(sql), false, false, false)) {
            statement.setStatementSource(new EditorQuery(dataSource, sql));
            if (!statement.executeStatement()) {
                return statement.getUpdateRowCount();
            }
            List<Object> rows = new ArrayList<>();
            try (DBCResultSet resultSet = statement.openResultSet()) {
                while (resultSet.nextRow()) {
                    rows.add(handler.fetchValueObject(session, resultSet, DOCUMENT, 0));
                }
            }
            return rows;
        }
    }

    public static String json(DBDDocument document, DBRProgressMonitor monitor) {
        StringWriter json = new StringWriter();
        document.serializeDocument(monitor, json);
        return json.toString();
    }

    /**
     * Reads plugin.xml from the class path again on every call and returns the first element with
     * the tag, or, when an attribute is given, the first whose attribute equals the value.
     * DBeaver, an Eclipse application, reads plugin.xml registrations through the Eclipse
     * extension registry instead.
     */
    private static Element element(String tag, String attribute, String value) throws Exception {
        try (InputStream xml = PluginHost.class.getResourceAsStream("/plugin.xml")) {
            var nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (attribute == null || value.equals(element.getAttribute(attribute))) {
                    return element;
                }
            }
        }
        throw new IllegalStateException("plugin.xml registers no " + tag + " " + value);
    }

    private static Object instance(Element element) throws Exception {
        return Class.forName(element.getAttribute("class")).getConstructor().newInstance();
    }

    /** The SQL editor's query: the data container that a statement source hands the statement. */
    private record EditorQuery(DBPDataSource getDataSource, String getName) implements DBSDataContainer, DBCExecutionSource {
        @Override
        public DBSDataContainer getDataContainer() {
            return this;
        }

        @Override
        public String getDescription() {
            return getName;
        }

        @Override
        public DBSObject getParentObject() {
            return getDataSource;
        }

        @Override
        public boolean isPersisted() {
            return false;
        }

        @Override
        public String[] getSupportedFeatures() {
            return new String[0];
        }

        @Override
        public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver,
                                      DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize) throws DBCException {
            throw new DBCException("The SQL editor runs its query as a statement");
        }

        @Override
        public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBCException {
            throw new DBCException("The SQL editor runs its query as a statement");
        }
    }
}
