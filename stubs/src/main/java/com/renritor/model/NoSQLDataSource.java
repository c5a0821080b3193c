// Stand-in for the host's base of document data sources: the container, the main execution
// context and the list of open contexts.
package com.renritor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public abstract class NoSQLDataSource<CTX extends DBCExecutionContext> implements DBPDataSource {
    private final DBPDataSourceContainer container;
    private final List<CTX> contexts = new ArrayList<>();
    protected CTX executionContext;

    protected NoSQLDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return executionContext;
    }

    public abstract Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException;

    public abstract DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException;

    public synchronized void addExecutionContext(CTX context) {
        contexts.add(context);
    }

    public synchronized void removeExecutionContext(CTX context) {
        contexts.remove(context);
    }

    /**
     * Closes every open context, as the host does when it disconnects.
     */
    public void shutdown(DBRProgressMonitor monitor) {
        List<CTX> open;
        synchronized (this) {
            open = new ArrayList<>(contexts);
        }
        for (CTX context : open) {
            context.close();
        }
    }
}
