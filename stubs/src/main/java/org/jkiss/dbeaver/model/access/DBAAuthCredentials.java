// Stand-in for the host's credentials that an auth model loads.
package org.jkiss.dbeaver.model.access;

public interface DBAAuthCredentials {
}
