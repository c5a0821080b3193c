// Stand-in for the host's object whose name can be changed.
package org.jkiss.dbeaver.model;

public interface DBPNamedObject2 {

    void setName(String name);
}
