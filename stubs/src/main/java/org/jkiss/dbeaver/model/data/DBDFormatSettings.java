// Stand-in for the host's format settings.
package org.jkiss.dbeaver.model.data;

public interface DBDFormatSettings {
}
