/*
 * Connects the Firestore data source to DBeaver. It passes the FireStoreDatasource class to the
 * base provider and builds a new data source for each connection container that is opened. It also
 * reports a connection URL taken from the driver.
 */
package com.renritor.db.google.firestore;

import com.renritor.db.google.firestore.model.FireStoreDatasource;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class FireStoreDatasourceProvider extends AbstractDataSourceProvider<FireStoreDatasource> {


    public FireStoreDatasourceProvider() {
        super(FireStoreDatasource.class);
    }

    @Override
    public long getFeatures() {
        // Zero sets no optional feature flags.
        return 0;
    }

    @Override
    public FireStoreDatasource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container) throws DBException
    {
        return new FireStoreDatasource(monitor, container);
    }
    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        // The URL is the driver's sample URL, or an empty string when none is set, whatever the
        // connection settings hold.
        return CommonUtils.notEmpty(driver.getSampleURL());
    }
}
