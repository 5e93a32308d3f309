/*
 * Runs the content provider's region tables through ContentResolver calls on Robolectric. It
 * covers a round trip on the county table (insert, bulk insert with replacement, range query,
 * update and delete) and the answers given for a path that matches no table.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19: the region tables behind content://cn.lantavex.bu4g.db.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProviderTest {
    static final Uri COUNTY = Uri.parse("content://cn.lantavex.bu4g.db/county");

    /**
     * Builds a row as the provider stores it: a numeric _id region code and a name.
     */
    static ContentValues region(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        return values;
    }

    /**
     * Reads column 0 as a long and column 1 as a string, so the projection must list _id before
     * name. It closes the cursor after reading.
     */
    static String names(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            sb.append(cursor.getLong(0)).append(cursor.getString(1)).append(';');
        }
        cursor.close();
        return sb.toString();
    }

    @Test
    public void regionTableRoundTrip() {
        ContentResolver resolver = TestSupport.app().getContentResolver();
        String[] projection = {"_id", "name"};
        assertEquals(Uri.parse(COUNTY + "/440117"), resolver.insert(COUNTY, region(440117, "从化")));
        // Both rows count, even though 440117 already exists from the insert above.
        assertEquals(2, resolver.bulkInsert(COUNTY, new ContentValues[]{
                region(440117, "从化区"), region(440118, "增城区")}));
        // The same id again replaces the row; the range selects by the city's code.
        assertEquals("440117从化区;440118增城区;", names(resolver.query(COUNTY, projection,
                "_id>=? AND _id<?", new String[]{"440100", "440199"}, "_id")));

        ContentValues rename = new ContentValues();
        rename.put("name", "增城");
        assertEquals(1, resolver.update(COUNTY, rename, "_id=?", new String[]{"440118"}));
        assertEquals(1, resolver.delete(COUNTY, "_id=?", new String[]{"440117"}));
        // With no selection and no sort order, the query returns the one remaining row.
        assertEquals("440118增城;", names(resolver.query(COUNTY, projection, null, null, null)));
    }

    @Test
    public void unknownPathMatchesNoTable() {
        ContentResolver resolver = TestSupport.app().getContentResolver();
        Uri unknown = Uri.parse("content://cn.lantavex.bu4g.db/street");
        // An unmatched path gives null for query and insert and 0 for update, but delete throws
        // UnsupportedOperationException.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, region(1, "x")));
        assertEquals(0, resolver.update(unknown, region(1, "x"), null, null));
        try {
            resolver.delete(unknown, null, null);
            fail("delete of an unknown path");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
