// Stand-in for the host's data source container: it holds a driver and a connection
// configuration, and opens the data source through the driver's provider.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBPDataSourceContainer {
    private final String name;
    private final DBPDriver driver;
    private final DBPConnectionConfiguration configuration;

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

    public DBPDataSource connect(DBRProgressMonitor monitor) throws DBException {
        DBPDataSource dataSource = driver.getDataSourceProvider().openDataSource(monitor, this);
        dataSource.initialize(monitor);
        return dataSource;
    }
}
