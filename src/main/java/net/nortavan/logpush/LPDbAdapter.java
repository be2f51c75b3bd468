/*
 * Keeps pending tag changes in one SQLite table. loadTags returns them in id order, keyed by id,
 * and removeTags deletes only the ids it is given, so a change saved after a load survives the
 * removal of that load.
 */
package net.nortavan.logpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The queue of tag changes not yet sent: one row a key, the latest change wins. */
final class LPDbAdapter extends SQLiteOpenHelper {
    private static final String TABLE = "tags";

    LPDbAdapter(Context context) {
        super(context, "logpush.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT: a change never reuses the id of one that was sent
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " key TEXT NOT NULL UNIQUE, type TEXT NOT NULL, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void saveTag(String key, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("type", type);
        values.put("value", value);
        // Replace on the UNIQUE key deletes the old row and inserts a new one, so the key gets a
        // fresh, higher id and moves to the end of the load order. A database error throws
        // SQLException.
        getWritableDatabase().replaceOrThrow(TABLE, null, values);
    }

    Map<Long, JSONObject> loadTags() throws JSONException {
        Map<Long, JSONObject> tags = new LinkedHashMap<>();
        // Column indexes 0 to 3 follow the CREATE TABLE order: id, key, type, value.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                // JSONObject.put drops a null value, so a delete row's object has no value field
                // at all.
                tags.put(cursor.getLong(0), new JSONObject().put("key", cursor.getString(1))
                        .put("type", cursor.getString(2)).put("value", cursor.getString(3)));
            }
        }
        return tags;
    }

    void removeTags(Collection<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : ids) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
    }
}
