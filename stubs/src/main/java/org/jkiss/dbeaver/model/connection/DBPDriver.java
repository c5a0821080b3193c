// Stand-in for the host's driver: the one registered in plugin.xml, with its sample URL and
// data source provider.
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;

public class DBPDriver {
    private final String sampleURL;
    private final AbstractDataSourceProvider<?> dataSourceProvider;

    public DBPDriver(String sampleURL, AbstractDataSourceProvider<?> dataSourceProvider) {
        this.sampleURL = sampleURL;
        this.dataSourceProvider = dataSourceProvider;
    }

    public String getSampleURL() {
        return sampleURL;
    }

    public AbstractDataSourceProvider<?> getDataSourceProvider() {
        return dataSourceProvider;
    }
}
