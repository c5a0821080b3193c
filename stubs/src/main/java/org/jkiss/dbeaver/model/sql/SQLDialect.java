// Stand-in for the host's SQL dialect: the members the plug-in's dialect overrides.
package org.jkiss.dbeaver.model.sql;

public interface SQLDialect {

    String getDialectId();

    String getDialectName();

    boolean isStandardSQL();

    String[][] getIdentifierQuoteStrings();

    boolean supportsOrderBy();

    boolean supportsGroupBy();

    boolean isAmbiguousCountBroken();

    boolean supportsAliasInConditions();

    boolean supportsSubqueries();

    boolean supportsAliasInSelect();
}
