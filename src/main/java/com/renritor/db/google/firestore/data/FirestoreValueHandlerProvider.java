/*
 * Chooses the value handler for each attribute by data kind. Document-kind attributes get the
 * shared FireStoreDocumentValueHandler, and every other kind falls back to the handler chosen by
 * the parent document provider.
 */
package com.renritor.db.google.firestore.data;

import com.renritor.model.document.handlers.DocumentValueHandlerProvider;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class FirestoreValueHandlerProvider extends DocumentValueHandlerProvider {
    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        switch (typedObject.getDataKind()) {
            case DOCUMENT:
                return FireStoreDocumentValueHandler.INSTANCE;
            default:
                return super.getValueHandler(dataSource, preferences, typedObject);
        }
    }
}
