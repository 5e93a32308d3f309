/*
 * Creates and versions the SQLite file behind AppProvider. Ten tables share one shape: an integer
 * _id primary key and a name text column. createDB builds all of them on a fresh install,
 * onUpgrade adds the five tables introduced in version 2, and dropDB removes all ten. The table
 * names here must match the names AppProvider maps its URIs to.
 */
package cn.lantavex.bu4g.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bu4g.sqlite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so onUpgrade must handle each new step.
     */
    private static final int DB_VERSION = 2;

    DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    /**
     * IF NOT EXISTS lets this run without error on a database that already has some of the tables.
     * A single INTEGER primary key column is an alias for the SQLite rowid, so a row inserted
     * without _id gets a new id.
     */
    void createDB(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `village` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `province` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `city` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `county` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `town` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `province1` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `city1` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `county1` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `province2` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
        db.execSQL("CREATE TABLE IF NOT EXISTS `city2` ("
                + "  `_id` INTEGER,"
                + "  `name` TEXT,"
                + "  PRIMARY KEY(`_id`)"
                + " );");
    }

    /**
     * Drops all ten tables, and IF EXISTS makes missing ones harmless. Calling createDB afterwards
     * rebuilds an empty schema.
     */
    void dropDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `village`;");
        db.execSQL("DROP TABLE IF EXISTS `province`;");
        db.execSQL("DROP TABLE IF EXISTS `city`;");
        db.execSQL("DROP TABLE IF EXISTS `county`;");
        db.execSQL("DROP TABLE IF EXISTS `town`;");
        db.execSQL("DROP TABLE IF EXISTS `province1`;");
        db.execSQL("DROP TABLE IF EXISTS `city1`;");
        db.execSQL("DROP TABLE IF EXISTS `county1`;");
        db.execSQL("DROP TABLE IF EXISTS `province2`;");
        db.execSQL("DROP TABLE IF EXISTS `city2`;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a database at version 1 gets the five tables added in version 2, since the other
        // five already exist there. IF NOT EXISTS keeps a repeated run harmless, and an upgrade
        // from any other old version creates nothing.
        if (oldVersion == 1) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `province1` ("
                    + "  `_id` INTEGER,"
                    + "  `name` TEXT,"
                    + "  PRIMARY KEY(`_id`)"
                    + " );");
            db.execSQL("CREATE TABLE IF NOT EXISTS `city1` ("
                    + "  `_id` INTEGER,"
                    + "  `name` TEXT,"
                    + "  PRIMARY KEY(`_id`)"
                    + " );");
            db.execSQL("CREATE TABLE IF NOT EXISTS `county1` ("
                    + "  `_id` INTEGER,"
                    + "  `name` TEXT,"
                    + "  PRIMARY KEY(`_id`)"
                    + " );");
            db.execSQL("CREATE TABLE IF NOT EXISTS `province2` ("
                    + "  `_id` INTEGER,"
                    + "  `name` TEXT,"
                    + "  PRIMARY KEY(`_id`)"
                    + " );");
            db.execSQL("CREATE TABLE IF NOT EXISTS `city2` ("
                    + "  `_id` INTEGER,"
                    + "  `name` TEXT,"
                    + "  PRIMARY KEY(`_id`)"
                    + " );");
        }
        // Records newVersion as the schema version of the file.
        db.setVersion(newVersion);
    }
}
