package com.drariro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.drariro.data.table.CacheDeviceTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrariRoProviderTest {

    @Test
    public void deviceTableThroughTheResolver() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri dir = Uri.parse("content://com.drariro.service/device");
        // insert returns an item uri whose last segment is the new row id, which parseId extracts.
        long tv = ContentUris.parseId(resolver.insert(dir, device("Living room TV", "02:11:22:33:44:55")));
        long speaker = ContentUris.parseId(resolver.insert(dir, device("Speaker", "02:66:77:88:99:aa")));
        assertEquals(2, count(resolver, dir));

        ContentValues trusted = new ContentValues();
        trusted.put("trust", 2);
        // An update on an item uri changes that row only and reports 1.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(dir, tv), trusted, null, null));
        // Of the two rows only the TV now has trust 2, so the query returns one row.
        try (Cursor c = resolver.query(dir, new String[]{"name"}, "trust=?", new String[]{"2"}, null)) {
            c.moveToFirst();
            assertEquals("Living room TV", c.getString(0));
            assertEquals(1, c.getCount());
        }

        // The directory refuses an update: only one row at a time is changed.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(dir, trusted, null, null));

        // Deleting by item uri removes one row and leaves the TV.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(dir, speaker), null, null));
        assertEquals(1, count(resolver, dir));
        // The TV's id also reaches its row through CacheDeviceTable.CONTENT_URI.
        assertEquals(1, count(resolver, ContentUris.withAppendedId(CacheDeviceTable.CONTENT_URI, tv)));
    }

    /**
     * Fills only name, p2p and type; the other columns are left to the table.
     */
    private static ContentValues device(String name, String p2p) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("p2p", p2p);
        values.put("type", "miracast");
        return values;
    }

    private static int count(ContentResolver resolver, Uri uri) {
        // CacheDeviceTable.PROJECTION is used for both the directory and item uris.
        try (Cursor c = resolver.query(uri, CacheDeviceTable.PROJECTION, null, null, null)) {
            return c.getCount();
        }
    }
}
