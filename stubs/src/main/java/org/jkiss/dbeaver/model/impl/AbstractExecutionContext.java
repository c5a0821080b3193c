// Stand-in for the host's base of execution contexts.
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractExecutionContext<DATASOURCE extends DBPDataSource, INSTANCE> implements DBCExecutionContext {
    private final DATASOURCE dataSource;

    protected AbstractExecutionContext(DATASOURCE dataSource, String purpose) {
        this.dataSource = dataSource;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    public abstract void connect(DBRProgressMonitor monitor) throws DBException;

    /**
     * A document source has no default catalog, schema or transaction mode to apply, so the
     * bootstrap has nothing to do.
     */
    protected void initContextBootstrap(DBRProgressMonitor monitor, boolean autoCommit) {
    }

    /**
     * The context holds nothing beyond what its subclass closes.
     */
    protected void closeContext() {
    }
}
