/*
 * Supplies the product name and the version and driver details for a Firestore data source, taking
 * every version and name value from the installed SDK bundle rather than from the server. Schema,
 * procedure and catalog terms are null, and metadata is marked as dynamic.
 */
package com.renritor.db.google.firestore.model;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * DataSource metadata
 */
public class FireStoreDataSourceInfo extends AbstractDataSourceInfo {

    public static final String DRIVER_BUNDLE_NAME = "org.jkiss.bundle.gcp-sdk";

    private final FireStoreDatasource datasource;

    public FireStoreDataSourceInfo(FireStoreDatasource datasource) {
        this.datasource = datasource;
    }

    @Override
    public String getDatabaseProductName() {
        return "Firestore";
    }

    @Override
    public String getDatabaseProductVersion() {
        return "";
    }

    /**
     * The "database" version is the version of the driver bundle.
     */
    @Override
    public Version getDatabaseVersion() {
        return getDriverBundle().getVersion();
    }

    @Override
    public String getDriverName() {
        // Reads the Bundle-Name header from the bundle manifest.
        return (String) getDriverBundle().getHeaders().get("Bundle-Name");
    }

    @Override
    public String getDriverVersion() {
        return getDriverBundle().getVersion().toString();
    }

    @Override
    public String getSchemaTerm() {
        return null;
    }

    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Override
    public String getCatalogTerm() {
        return null;
    }

    @Override
    public boolean isDynamicMetadata() {
        return true;
    }


    /**
     * Looks the bundle up on each call and throws IllegalStateException when it is not installed,
     * so the version and driver-name methods fail rather than returning null.
     */
    private Bundle getDriverBundle() {
        final Bundle bundle = Platform.getBundle(DRIVER_BUNDLE_NAME);
        if (bundle == null) {
            throw new IllegalStateException("Firestore driver bundle '" + DRIVER_BUNDLE_NAME + "' not found");
        }
        return bundle;
    }
}
