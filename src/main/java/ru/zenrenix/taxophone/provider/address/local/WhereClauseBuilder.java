/*
 * Builds SQL WHERE clauses as text from an AddressText, with each value placed inside a
 * double-quoted LIKE pattern. The house text is upper-cased and split on single spaces, and every
 * word must appear somewhere in the column. The locality adds one more LIKE condition. A null
 * AddressText gives null instead of a clause.
 */
package ru.zenrenix.taxophone.provider.address.local;

import ru.zenrenix.taxophone.provider.info.model.AddressText;

public class WhereClauseBuilder {
    // Doubles quotes so the text stays inside the quoted literal
    private static String escapeQuotes(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * Puts both the house words and the locality on the same column. Example: house "main 5",
     * locality "north" and column p.upper_name give WHERE  p.upper_name LIKE "%MAIN%" AND
     * p.upper_name LIKE "%5%" AND p.upper_name LIKE "%north%". The locality is not upper-cased,
     * and a null part becomes LIKE "%".
     */
    public static String buildWhere(AddressText addressText, String tableName) {
        String where = "";

        if (addressText == null) {
            return null;
        }

        String housePart = "";
        if (addressText.getHouse() == null) {
            housePart = tableName + " LIKE \"%\"";
        } else {
            // Consecutive or leading spaces produce empty words, which become LIKE "%%" and match
            // any value.
            String[] splitted = addressText.getHouse().toUpperCase().split(" ");
            for (int i = 0; i < splitted.length; i++) {
                String searchedItem = escapeQuotes(splitted[i]);
                if (i != 0) {
                    // Each further word wraps the clause built so far and ANDs one more pattern
                    // onto it, so all words must match.
                    housePart = " " + housePart + " AND " + tableName + " LIKE \"%" + searchedItem + "%\"";
                } else {
                    housePart = tableName + " LIKE \"%" + searchedItem + "%\"";
                }
            }
        }

        String localityPart;
        if (addressText.getLocality() == null) {
            localityPart = tableName + " LIKE \"%\"";
        } else {
            localityPart = tableName + " LIKE \"%" + escapeQuotes(addressText.getLocality()) + "%\"";
        }

        where = "WHERE " + housePart + " AND " + localityPart;

        return where;
    }

    /**
     * Matches the house words against houseTableName and the locality as a prefix of
     * localityTableName: locality "12" gives LIKE "12%". With no locality, the column is compared
     * with the literal "none", so only rows whose value is none, ignoring ASCII case, pass.
     */
    public static String buildWhereWithColumns(AddressText addressText, String houseTableName, String localityTableName) {
        String where = "";

        if (addressText == null) {
            return null;
        }

        String housePart = "";
        if (addressText.getHouse() == null) {
            housePart = houseTableName + " LIKE \"%\"";
        } else {
            String[] splitted = addressText.getHouse().toUpperCase().split(" ");
            for (int i = 0; i < splitted.length; i++) {
                String searchedItem = escapeQuotes(splitted[i]);
                if (i != 0) {
                    housePart = " " + housePart + " AND " + houseTableName + " LIKE \"%" + searchedItem + "%\"";
                } else {
                    housePart = houseTableName + " LIKE \"%" + searchedItem + "%\"";
                }
            }
        }

        String localityPart;
        if (addressText.getLocality() == null) {
            localityPart = localityTableName + " LIKE \"none\"";
        } else {
            localityPart = localityTableName + " LIKE \"" + escapeQuotes(addressText.getLocality()) + "%\"";
        }

        where = "WHERE " + housePart + " AND " + localityPart;

        return where;
    }

    /**
     * Builds exactly the same clause as buildWhere for the same arguments.
     */
    public static String buildWhereLike(AddressText addressText, String tableName) {
        String where = "";

        if (addressText == null) {
            return null;
        }

        String housePart = "";
        if (addressText.getHouse() == null) {
            housePart = tableName + " LIKE \"%\"";
        } else {
            String[] splitted = addressText.getHouse().toUpperCase().split(" ");
            for (int i = 0; i < splitted.length; i++) {
                String searchedItem = escapeQuotes(splitted[i]);
                if (i != 0) {
                    housePart = " " + housePart + " AND " + tableName + " LIKE \"%" + searchedItem + "%\"";
                } else {
                    housePart = tableName + " LIKE \"%" + searchedItem + "%\"";
                }
            }
        }

        String localityPart;
        if (addressText.getLocality() == null) {
            localityPart = tableName + " LIKE \"%\"";
        } else {
            localityPart = tableName + " LIKE \"%" + escapeQuotes(addressText.getLocality()) + "%\"";
        }

        where = "WHERE " + housePart + " AND " + localityPart;

        return where;
    }
}
