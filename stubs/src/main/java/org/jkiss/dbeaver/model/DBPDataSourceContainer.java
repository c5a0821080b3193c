// Stand-in for the host's data source container: it holds a driver, a connection configuration
// and the data source opened through the driver's provider.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBPDataSourceContainer {
    private final String name;
    private final DBPDriver driver;
    private final DBPConnectionConfiguration configuration;
    private DBPDataSource dataSource;

    public DBPDataSourceContainer(String name, DBPDriver driver, DBPConnectionConfiguration configuration) {
        this.name = name;
        this.driver = driver;
        this.configuration = configuration;
    }

    public String getName() {
        return name;
    }

    public DBPDriver getDriver() {
        return driver;
    }

    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return configuration;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public DBPDataSource connect(DBRProgressMonitor monitor) throws DBException {
        dataSource = driver.getDataSourceProvider().openDataSource(monitor, this);
        dataSource.initialize(monitor);
        return dataSource;
    }
}
