// Stand-in for the host's progress monitor.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {

    void beginTask(String name, int totalWork);

    void subTask(String name);

    boolean isForceCacheUsage();

    void startBlock(Object block, String taskName);

    void endBlock();
}
