// Stand-in for the host's monitor that shows nothing: it keeps the blocks that run under it.
package org.jkiss.dbeaver.model.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

public class VoidProgressMonitor implements DBRProgressMonitor {
    private final Deque<Object> blocks = new ArrayDeque<>();

    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public boolean isForceCacheUsage() {
        return false;
    }

    @Override
    public void startBlock(Object block, String taskName) {
        blocks.push(block);
    }

    @Override
    public void endBlock() {
        blocks.pop();
    }
}
