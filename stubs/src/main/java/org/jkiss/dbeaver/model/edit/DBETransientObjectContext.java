// Stand-in for the host's command context of objects made for a data transfer.
package org.jkiss.dbeaver.model.edit;

public interface DBETransientObjectContext extends DBECommandContext {
}
