// Stand-in for the host's complex value.
package org.jkiss.dbeaver.model.data;

public interface DBDValue {
}
