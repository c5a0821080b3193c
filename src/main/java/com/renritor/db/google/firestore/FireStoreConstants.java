/*
 * Shared reserved Firestore field names and a default get timeout value.
 */
package com.renritor.db.google.firestore;

public class FireStoreConstants {
    public static final String DOC_ID = "__name__";
    public static final String PATH = "__path__";
    public static final int DEFAULT_GET_TIMEOUT = 20;
}
