// Stand-in for the host's command context of an object editor.
package org.jkiss.dbeaver.model.edit;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

public interface DBECommandContext {

    DBCExecutionContext getExecutionContext();
}
