// Stand-in for the host's mark of a dialect with relational queries.
package org.jkiss.dbeaver.model.sql;

public interface SQLDialectRelational extends SQLDialect {
}
