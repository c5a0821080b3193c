// Stand-in for the host's data source metadata.
package org.jkiss.dbeaver.model;

import org.osgi.framework.Version;

public interface DBPDataSourceInfo {

    String getDatabaseProductName();

    String getDatabaseProductVersion();

    Version getDatabaseVersion();

    String getDriverName();

    String getDriverVersion();

    String getSchemaTerm();

    String getProcedureTerm();

    String getCatalogTerm();

    boolean isDynamicMetadata();
}
