// Stand-in for the host's transformer of object names in property views.
package org.jkiss.dbeaver.model.impl;

public class DBObjectNameCaseTransformer {
}
