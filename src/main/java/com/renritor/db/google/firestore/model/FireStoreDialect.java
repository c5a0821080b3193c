/*
 * Describes Firestore's query dialect to the SQL layer under the ID "firestore". It is not
 * standard SQL, and it quotes identifiers with double quotes. ORDER BY is supported, but GROUP BY,
 * subqueries and aliases in SELECT or conditions are not.
 */
package com.renritor.db.google.firestore.model;

import com.renritor.model.NoSQLDialect;

import org.jkiss.dbeaver.model.sql.SQLDialectRelational;

public class FireStoreDialect extends NoSQLDialect implements SQLDialectRelational {
    @Override
    public boolean isStandardSQL() {
        return false;
    }

    @Override
    public String[][] getIdentifierQuoteStrings() {
        // A single pair, with a double quote both opening and closing an identifier.
        return new String[][] { { "\"", "\""} };
    }

    @Override
    public boolean supportsOrderBy() {
        return true;
    }

    @Override
    public boolean supportsGroupBy() {
        return false;
    }

    @Override
    public boolean isAmbiguousCountBroken() {
        return false;
    }

    @Override
    public String getDialectId() {
        return "firestore";
    }

    @Override
    public String getDialectName() {
        return "Firestore";
    }

    @Override
    public boolean supportsAliasInConditions() {
        return false;
    }

    @Override
    public boolean supportsSubqueries() {
        return false;
    }

    @Override
    public boolean supportsAliasInSelect() {
        return false;
    }
}
