/*
 * Opens the app's SQLite file "manager_db.db" at schema version 3 and defines the tables that the
 * path stores and the pin DAO read and write. Every statement uses "create table if not exists",
 * so creating or upgrading can be repeated and never drops or alters a table that already exists.
 * onUpgrade relies on that by re-running the same statements and then onCreate. Callers get a
 * fresh helper from create() for each operation and close the database themselves when done.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import filemanger.manager.iostudio.manager.MyApplication;

public class ManagerDbHelper extends SQLiteOpenHelper {

    /**
     * Builds a new helper bound to the application instance on each call. Raising the version
     * number passed here is what makes SQLiteOpenHelper call onUpgrade the next time the database
     * is opened.
     */
    public static ManagerDbHelper create() {
        return new ManagerDbHelper(MyApplication.getInstance(), "manager_db.db", null, 3);
    }

    public ManagerDbHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs on a fresh install and from onUpgrade, and creates all seven tables at the current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Pinned paths with the millisecond time they were pinned. The path column has no unique
        // constraint, so one path can hold several rows.
        db.execSQL("create table if not exists pin_to_top_table (_id integer primary key autoincrement,"
                + "path text,"
                + "pin_time integer,"
                + "extra_1 text,"
                + "extra_2 text)");

        // Favorite paths with the time they were favorited, plus integer is_dir and media_type
        // columns.
        db.execSQL("create table if not exists my_favorite_table (_id integer primary key autoincrement,"
                + "path text,"
                + "favor_time integer,"
                + "is_dir integer,"
                + "media_type integer,"
                + "extra_1 text)");

        // Hidden paths with their hide time and an integer is_dir flag.
        db.execSQL("create table if not exists hide_file_table (_id integer primary key autoincrement,"
                + "path text,"
                + "hide_time integer,"
                + "is_dir integer,"
                + "extra_1 text,"
                + "extra_2 text)");

        //默认打开方式
        db.execSQL("create table if not exists def_open_pkg("
                + "_id integer primary key autoincrement, "
                + "mime text, "
                + "pkg_name text, "
                + "extra_1 text, "
                + "extra_2 text,"
                + "extra_3 text)");

        // The video, audio and image tables share one layout: a path column plus ten spare text
        // columns. PathTableStore writes and reads only the path column.
        db.execSQL("create table if not exists video_path_table (_id integer primary key autoincrement,"
                + "path text,"
                + "extra_1 text,"
                + "extra_2 text,"
                + "extra_3 text," + "extra_4 text,"
                + "extra_5 text,"
                + "extra_6 text,"
                + "extra_7 text,"
                + "extra_8 text,"
                + "extra_9 text,"
                + "extra_10 text)");

        db.execSQL("create table if not exists audio_path_table (_id integer primary key autoincrement,"
                + "path text,"
                + "extra_1 text,"
                + "extra_2 text,"
                + "extra_3 text," + "extra_4 text,"
                + "extra_5 text,"
                + "extra_6 text,"
                + "extra_7 text,"
                + "extra_8 text,"
                + "extra_9 text,"
                + "extra_10 text)");

        db.execSQL("create table if not exists image_path_table (_id integer primary key autoincrement,"
                + "path text,"
                + "extra_1 text,"
                + "extra_2 text,"
                + "extra_3 text," + "extra_4 text,"
                + "extra_5 text,"
                + "extra_6 text,"
                + "extra_7 text,"
                + "extra_8 text,"
                + "extra_9 text,"
                + "extra_10 text)");
    }

    /**
     * The pin, favorite and hidden-file tables are recreated here, and "if not exists" leaves
     * existing data and columns as they are. The default-open and media path tables are created
     * by calling onCreate, so a database upgraded from an older version gets any that are missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This repeats onCreate's statement, so existing tables survive an upgrade unchanged. A
        // column added to a definition here would not reach a table that already exists.
        db.execSQL("create table if not exists pin_to_top_table (_id integer primary key autoincrement,"
                + "path text,"
                + "pin_time integer,"
                + "extra_1 text,"
                + "extra_2 text)");

        db.execSQL("create table if not exists my_favorite_table (_id integer primary key autoincrement,"
                + "path text,"
                + "favor_time integer,"
                + "is_dir integer,"
                + "media_type integer,"
                + "extra_1 text)");

        db.execSQL("create table if not exists hide_file_table (_id integer primary key autoincrement,"
                + "path text,"
                + "hide_time integer,"
                + "is_dir integer,"
                + "extra_1 text,"
                + "extra_2 text)");
        // Neither oldVersion nor newVersion is consulted, so every upgrade runs the same
        // statements whatever version the file held before.
        onCreate(db);
    }
}
