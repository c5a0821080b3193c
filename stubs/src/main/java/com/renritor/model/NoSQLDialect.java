// Stand-in for the host's base of document source dialects.
package com.renritor.model;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public abstract class NoSQLDialect implements SQLDialect {
}
