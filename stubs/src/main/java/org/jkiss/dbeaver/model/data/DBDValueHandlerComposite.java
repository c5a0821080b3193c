// Stand-in for the host's handler of values made of other values.
package org.jkiss.dbeaver.model.data;

public interface DBDValueHandlerComposite extends DBDValueHandler {
}
