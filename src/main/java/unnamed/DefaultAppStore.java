/*
 * Keeps the app chosen to open each MIME type in the def_open_pkg table. Saving stores a package
 * and activity name, lookup returns them as a pair, and clearing empties the table. Each method
 * gets a database from ManagerDbHelper, does one operation and closes it. Exceptions are printed
 * and swallowed, so callers never see an error, only a missing result.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

public class DefaultAppStore {

    /**
     * The activity name goes into the extra_1 column, which getDefaultApp reads back as the pair's
     * second value. With a null mime nothing is deleted, so no earlier row is replaced.
     */
    public void saveDefaultApp(String mime, String pkgName, String actName) {
        ManagerDbHelper dbHelper = ManagerDbHelper.create();

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (db.isOpen()) {
                ContentValues cv = new ContentValues();
                cv.put("mime", mime);
                cv.put("pkg_name", pkgName);
                cv.put("extra_1", actName);
                // A MIME keeps one row: the old choice is replaced.
                if (mime != null)
                    db.delete("def_open_pkg", "mime=?", new String[]{mime});
                db.insert("def_open_pkg", null, cv);
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: after saveDefaultApp("image/png", "pkg.a", "pkg.a.View"), this returns the pair
     * ("pkg.a", "pkg.a.View").
     */
    public Pair<String, String> getDefaultApp(String mime) {
        ManagerDbHelper dbHelper = ManagerDbHelper.create();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            if (db.isOpen()) {
                // Only the first matching row is returned. The cursor and database are closed afterwards,
                // and null is returned when nothing matches or an error occurs.
                Cursor c = db.query("def_open_pkg", null, "mime=?", new String[]{ mime }, null, null, null);
                try {
                    while (c.moveToNext()) {
                        String pkgName = c.getString(c.getColumnIndex("pkg_name"));
                        String extra = c.getString(c.getColumnIndex("extra_1"));
                        return Pair.create(pkgName, extra);
                    }
                } finally {
                    c.close();
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the rows for every MIME type in one call.
     */
    public void clearDefaultApps() {
        ManagerDbHelper dbHelper = ManagerDbHelper.create();

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (db.isOpen()) {
                db.delete("def_open_pkg", null, null);
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
