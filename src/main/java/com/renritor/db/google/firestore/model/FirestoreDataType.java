/*
 * Holds one Firestore value type as an immutable ID, type name and document-level name, leaving
 * its data kind to the owning data source.
 */
package com.renritor.db.google.firestore.model;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.struct.AbstractDataType;

/**
 * Firestore column type: a numeric type ID and display name, plus a separate document-level name
 * exposed through getDocumentName.
 */
public class FirestoreDataType extends AbstractDataType<FireStoreDatasource> {

	/**
	 * Returned as the type ID and also fed to data-kind resolution.
	 */
	private final int valueType;
	private final String name;
	private final String documentName;
	
	public FirestoreDataType(FireStoreDatasource dataSource, int valueType, String name, String documentName) {
		super(dataSource);
		this.valueType = valueType;
		this.name = name;
		this.documentName = documentName;
	}
	
	@Override
	public String getTypeName() {
		return this.name;
	}

	@Override
	public int getTypeID() {
		return this.valueType;
	}
	
	public String getDocumentName() {
		return this.documentName;
	}

	@Override
	public DBPDataKind getDataKind() {
		// Resolved on every call from name and ID together, so the data source's mapping decides
		// the kind.
		return getDataSource().resolveDataKind(this.name, this.valueType);
	}

}
