package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * kind selects the operation. Kind 0 reports whether any event exists for the context. Any other
 * kind loads through StoreLambda kind 10.
 */
public final class DatabaseTask implements GuardedTask {
    public final TransportContextKey contextKey;
    public final int kind;
    public final EventUploader repository;

    public DatabaseTask(EventUploader repository, TransportContextKey contextKey, int i) {
        this.kind = i;
        this.repository = repository;
        this.contextKey = contextKey;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                EventUploader repository = this.repository;
                TransportContextKey contextKey = this.contextKey;
                EventStore eventHelper = repository.eventStore;
                SQLiteDatabase db = eventHelper.getDatabase();
                // The context lookup and the existence query run in one transaction, so both see
                // the same state.
                db.beginTransaction();
                try {
                    Long id = EventStore.findContextId(db, contextKey);
                    Boolean result = null;
                    if (id != null) {
                        long contextId = id;
                        SQLiteDatabase queryDb = eventHelper.getDatabase();
                        String[] selectionArgs = {String.valueOf(contextId)};
                        // LIMIT 1 is enough because only existence matters.
                        Cursor cursor = queryDb.rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", selectionArgs);
                        try {
                            if (!cursor.moveToNext()) {
                                result = false;
                            } else {
                                result = true;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    // The transaction must be marked successful before endTransaction runs. If an
                    // exception skips this line, the finally ends the transaction without the
                    // mark.
                    db.setTransactionSuccessful();
                    // An unknown context reports false.
                    if (result == null) {
                        result = false;
                    }
                    return result;
                } finally {
                    db.endTransaction();
                }
                default:
                EventUploader repository2 = this.repository;
                TransportContextKey contextKey2 = this.contextKey;
                EventStore eventHelper2 = repository2.eventStore;
                return (Iterable) eventHelper2.inTransaction(new StoreLambda(10, eventHelper2, contextKey2));
        }
    }
}
