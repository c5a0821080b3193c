// Stand-in for the host's base of data source providers, with its choice of auth model: the
// Google Cloud one when the connection names it, else the native one, whose credentials are not
// Google Cloud credentials.
package org.jkiss.dbeaver.model.impl;

import com.renritor.net.auth.gcp.AuthModelGCP;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPAuthModelDescriptor;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractDataSourceProvider<DS extends DBPDataSource> {
    private static final DBPAuthModelDescriptor GCP_AUTH = new DBPAuthModelDescriptor(AuthModelGCP.ID, new AuthModelGCP());
    private static final DBPAuthModelDescriptor NATIVE_AUTH = new DBPAuthModelDescriptor("native", new DBAAuthModel<>() {
        @Override
        public DBAAuthCredentials loadCredentials(DBPDataSourceContainer container, DBPConnectionConfiguration configuration) {
            return new DBAAuthCredentials() {};
        }

        @Override
        public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, DBAAuthCredentials credentials,
                                         DBPConnectionConfiguration configuration, Properties connectProps) {
            return credentials;
        }
    });

    protected AbstractDataSourceProvider(Class<DS> dataSourceType) {
    }

    public abstract long getFeatures();

    public abstract DS openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    public abstract String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo);

    public DBPAuthModelDescriptor detectConnectionAuthModel(DBPDriver driver, DBPConnectionConfiguration configuration) {
        return AuthModelGCP.ID.equals(configuration.getAuthModelId()) ? GCP_AUTH : NATIVE_AUTH;
    }
}
