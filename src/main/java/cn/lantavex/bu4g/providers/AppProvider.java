/*
 * Exposes ten SQLite tables from DBHelper through a ContentProvider, each reached by a URI under
 * AUTHORITY whose single path segment equals its table name. Every operation first maps the URI
 * through URI_MATCHER to a table name, then runs the matching SQLite call; each method handles an
 * unmatched URI differently. query sets the request URI as the cursor's notification URI and
 * update notifies that URI, so cursors from query hear about updates. The helper is built in
 * onCreate and the database is opened by each call.
 */
package cn.lantavex.bu4g.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class AppProvider extends ContentProvider {
    /**
     * Every pattern below is registered under this authority, so URIs with any other authority get
     * no match.
     */
    public static final String AUTHORITY = "cn.lantavex.bu4g.db";

    /**
     * Match codes returned by URI_MATCHER; they are only compared with each other in the switches,
     * so they just need to be distinct.
     */
    private static final int PROVINCE = 100;
    private static final int CITY = 101;
    private static final int COUNTY = 102;
    private static final int TOWN = 103;
    private static final int VILLAGE = 104;
    private static final int PROVINCE1 = 110;
    private static final int CITY1 = 111;
    private static final int COUNTY1 = 112;
    private static final int PROVINCE2 = 120;
    private static final int CITY2 = 121;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "province", PROVINCE);
        URI_MATCHER.addURI(AUTHORITY, "city", CITY);
        URI_MATCHER.addURI(AUTHORITY, "county", COUNTY);
        URI_MATCHER.addURI(AUTHORITY, "town", TOWN);
        URI_MATCHER.addURI(AUTHORITY, "village", VILLAGE);
        URI_MATCHER.addURI(AUTHORITY, "province1", PROVINCE1);
        URI_MATCHER.addURI(AUTHORITY, "city1", CITY1);
        URI_MATCHER.addURI(AUTHORITY, "county1", COUNTY1);
        URI_MATCHER.addURI(AUTHORITY, "province2", PROVINCE2);
        URI_MATCHER.addURI(AUTHORITY, "city2", CITY2);
    }

    private DBHelper mHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database file is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = null;

        // Each matched code maps to the table of the same name, and an unmatched URI leaves table
        // null.
        switch (URI_MATCHER.match(uri)) {
            case PROVINCE:
                table = "province";
                break;
            case CITY:
                table = "city";
                break;
            case COUNTY:
                table = "county";
                break;
            case TOWN:
                table = "town";
                break;
            case VILLAGE:
                table = "village";
                break;
            case PROVINCE1:
                table = "province1";
                break;
            case CITY1:
                table = "city1";
                break;
            case COUNTY1:
                table = "county1";
                break;
            case PROVINCE2:
                table = "province2";
                break;
            case CITY2:
                table = "city2";
                break;

        }

        // An unmatched URI returns null here instead of throwing.
        if (TextUtils.isEmpty(table)) {
            return null;
        }

        qb.setTables(table);
        // No GROUP BY or HAVING is used. Projection, selection, arguments and sort order go to
        // SQLite as given, and a null projection returns all columns.
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (ret != null) {
            // Registers the cursor for change notifications on the request URI, so it is told when
            // update notifies that same URI.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // Any caller asking for a MIME type gets this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = null;

        switch (URI_MATCHER.match(uri)) {
            case PROVINCE:
                table = "province";
                break;
            case CITY:
                table = "city";
                break;
            case COUNTY:
                table = "county";
                break;
            case TOWN:
                table = "town";
                break;
            case VILLAGE:
                table = "village";
                break;
            case PROVINCE1:
                table = "province1";
                break;
            case CITY1:
                table = "city1";
                break;
            case COUNTY1:
                table = "county1";
                break;
            case PROVINCE2:
                table = "province2";
                break;
            case CITY2:
                table = "city2";
                break;
        }

        Uri ret = null;
        if (table != null) {
            // CONFLICT_REPLACE replaces an existing row with the same _id instead of failing, so
            // inserting a known id overwrites that row. On other errors the id is -1 and is still
            // appended, giving for example province/-1.
            long id = db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            ret = ContentUris.withAppendedId(uri, id);
        }

        // An unmatched URI returns null, and no change notification is sent for inserts.
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = null;

        switch (URI_MATCHER.match(uri)) {
            case PROVINCE:
                table = "province";
                break;
            case CITY:
                table = "city";
                break;
            case COUNTY:
                table = "county";
                break;
            case TOWN:
                table = "town";
                break;
            case VILLAGE:
                table = "village";
                break;
            case PROVINCE1:
                table = "province1";
                break;
            case CITY1:
                table = "city1";
                break;
            case COUNTY1:
                table = "county1";
                break;
            case PROVINCE2:
                table = "province2";
                break;
            case CITY2:
                table = "city2";
                break;
        }
        int ret = 0;
        if (table != null) {
            // A null selection updates every row of the table.
            ret = db.update(table, values, selection, selectionArgs);
        }
        // Observers are notified only when at least one row changed.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = null;

        switch (URI_MATCHER.match(uri)) {
            case PROVINCE:
                table = "province";
                break;
            case CITY:
                table = "city";
                break;
            case COUNTY:
                table = "county";
                break;
            case TOWN:
                table = "town";
                break;
            case VILLAGE:
                table = "village";
                break;
            case PROVINCE1:
                table = "province1";
                break;
            case CITY1:
                table = "city1";
                break;
            case COUNTY1:
                table = "county1";
                break;
            case PROVINCE2:
                table = "province2";
                break;
            case CITY2:
                table = "city2";
                break;
        }

        // An unmatched URI throws here, while query, insert and update return null or 0 for it.
        if (table == null) {
            throw new UnsupportedOperationException("Unkown URI");
        }

        // Returns the number of rows removed, and a null selection removes them all. No change
        // notification is sent.
        return db.delete(table, selection, selectionArgs);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = null;

        switch (URI_MATCHER.match(uri)) {
            case PROVINCE:
                table = "province";
                break;
            case CITY:
                table = "city";
                break;
            case COUNTY:
                table = "county";
                break;
            case TOWN:
                table = "town";
                break;
            case VILLAGE:
                table = "village";
                break;
            case PROVINCE1:
                table = "province1";
                break;
            case CITY1:
                table = "city1";
                break;
            case COUNTY1:
                table = "county1";
                break;
            case PROVINCE2:
                table = "province2";
                break;
            case CITY2:
                table = "city2";
                break;
        }

        // Unmatched URIs fall back to the base ContentProvider behavior, which calls insert for
        // each entry.
        if (table == null) {
            return super.bulkInsert(uri, values);
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;

        // All rows go in one transaction. If any insert throws, endTransaction runs without the
        // success mark and every row from this call is rolled back.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
                // count counts loop passes, not successful inserts, so an insert that returns -1
                // still adds one. An empty array returns 0.
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return count;
    }
}
