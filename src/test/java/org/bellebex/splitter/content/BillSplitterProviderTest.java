/*
 * Tests the bill splitter's content provider through the application's ContentResolver, against
 * the people and item rows it starts with. The names helper reads the NAME column of a query in
 * cursor order, and values builds the rows to insert or update. Each test checks the URIs returned
 * by insert and the counts returned by update and delete. People are keyed by name alone; items
 * are keyed by name and price together. Unknown paths throw IllegalArgumentException and duplicate
 * keys throw SQLException.
 */
package org.bellebex.splitter.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillSplitterProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private List<String> names(Uri uri) {
        List<String> names = new ArrayList<>();
        // Passes no projection, selection or sort order, so the order checked in the tests comes
        // from the provider; try-with-resources closes the cursor even when an assertion fails.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex(BillSplitterProvider.NAME)));
            }
        }
        return names;
    }

    private static ContentValues values(String name, Float price, int hits) {
        ContentValues values = new ContentValues();
        values.put(BillSplitterProvider.NAME, name);
        // Person rows are built with a null price, so no PRICE key is put at all rather than a
        // null one.
        if (price != null) {
            values.put(BillSplitterProvider.PRICE, price);
        }
        values.put(BillSplitterProvider.HIT, hits);
        return values;
    }

    @Test
    public void peopleAreStoredCountedAndDeletedByName() {
        Uri uri = resolver.insert(BillSplitterProvider.PEOPLE_CONTENT_URI, values("Zoe", null, 3));
        assertEquals(BillSplitterProvider.PEOPLE_URL + "/Zoe", uri.toString());
        assertEquals("Zoe", names(BillSplitterProvider.PEOPLE_CONTENT_URI).get(0));
        // Seven seeded people plus Zoe give eight rows.
        assertEquals(8, names(BillSplitterProvider.PEOPLE_CONTENT_URI).size());
        // Zoe, with 3 hits, comes before the seeded rows, and the limit query parameter cuts the
        // list to two.
        assertEquals(List.of("Zoe", "Alice"), names(BillSplitterProvider.PEOPLE_CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "2").build()));

        ContentValues hits = new ContentValues();
        hits.put(BillSplitterProvider.HIT, 9);
        // Raising Bob to 9 hits moves him to the front of the next query.
        assertEquals(1, resolver.update(Uri.parse(BillSplitterProvider.PEOPLE_URL + "/Bob"), hits, null, null));
        assertEquals("Bob", names(BillSplitterProvider.PEOPLE_CONTENT_URI).get(0));

        assertEquals(1, resolver.delete(uri, null, null));
        // Querying the deleted row's own URI gives an empty cursor, not an error.
        assertEquals(List.of(), names(uri));
        assertEquals("vnd.android.cursor.dir/vnd.example.peoples", resolver.getType(BillSplitterProvider.PEOPLE_CONTENT_URI));
    }

    @Test
    public void itemsAreKeyedByNameAndPrice() {
        Uri uri = resolver.insert(BillSplitterProvider.ITEM_CONTENT_URI, values("Beer", 9.5f, 2));
        // The item URI carries both key parts, with the price written as the float 9.5f prints.
        assertEquals(BillSplitterProvider.ITEM_URL + "/Beer/9.5", uri.toString());
        assertEquals(List.of("Beer", "Pizza"), names(BillSplitterProvider.ITEM_CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "2").build()));

        ContentValues hits = new ContentValues();
        hits.put(BillSplitterProvider.HIT, 5);
        // No Beer costs 7, so nothing matches and the count is 0; a name alone never selects an
        // item.
        assertEquals(0, resolver.update(Uri.parse(BillSplitterProvider.ITEM_URL + "/Beer/7"), hits, null, null));
        assertEquals(1, resolver.update(Uri.parse(BillSplitterProvider.ITEM_URL + "/Cake/10"), hits, null, null));
        assertEquals("Cake", names(BillSplitterProvider.ITEM_CONTENT_URI).get(0));

        // This deletes a seeded Beer at 8 and leaves the inserted Beer at 9.5, since the price is
        // part of the key.
        assertEquals(1, resolver.delete(Uri.parse(BillSplitterProvider.ITEM_URL + "/Beer/8"), null, null));
        assertEquals(List.of(), names(Uri.parse(BillSplitterProvider.ITEM_URL + "/Beer/8")));
        assertEquals(List.of("Beer"), names(Uri.parse(BillSplitterProvider.ITEM_URL + "/Beer/9.5")));
        // One item was inserted and one deleted, which leaves six.
        assertEquals(6, names(BillSplitterProvider.ITEM_CONTENT_URI).size());
    }

    @Test
    public void unknownUrisAndDuplicatesAreRefused() {
        // This authority has no table at the path tables, so every operation on it is refused.
        Uri unknown = Uri.parse("content://" + BillSplitterProvider.PROVIDER_NAME + "/tables");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values("Zoe", null, 1)));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        // Alice and Pizza at 28 are seeded rows, so inserting them again breaks the key.
        assertThrows(SQLException.class, () -> resolver.insert(BillSplitterProvider.PEOPLE_CONTENT_URI, values("Alice", null, 1)));
        assertThrows(SQLException.class, () -> resolver.insert(BillSplitterProvider.ITEM_CONTENT_URI, values("Pizza", 28f, 1)));
    }
}
