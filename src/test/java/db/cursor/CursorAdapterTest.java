/*
 * Robolectric test of SearchSuggestionsAdapter against a small suggestions provider. It checks
 * that filtering queries the provider with the typed text, that a new cursor closes the old one,
 * and that a content change on the notification Uri requeries only while autoRequery is set. It
 * also checks that a hidden search view runs no query, and how getView and getDropDownView behave
 * past the end and with no cursor. The filter helper pumps the main looper until the filter
 * reports its count.
 */
package db.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import searchwidget.SearchSuggestionsAdapter;

@RunWith(RobolectricTestRunner.class)
public class CursorAdapterTest {
    /**
     * The notification Uri set on every cursor; notifying it makes the adapter see a content
     * change.
     */
    static final Uri CHANGES = Uri.parse("content://suggestions.test/words");

    /** A suggestions provider: the words that start with the typed text. */
    public static class SuggestionsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The suggestion column is the one the adapter reads as each row's text.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1});
            String[] words = {"apple", "apricot", "banana"};
            for (int i = 0; i < words.length; i++) {
                // args[0] is the typed text, passed because the searchable's selection is set:
                // "ap" gives apple with id 1 and apricot with id 2, and "b" gives banana with id
                // 3.
                if (words[i].startsWith(args[0])) cursor.addRow(new Object[] {i + 1, words[i]});
            }
            // Without this, notifyChange on CHANGES would not reach the cursor, and the requery
            // checks would see nothing.
            cursor.setNotificationUri(getContext().getContentResolver(), CHANGES);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static int filter(CursorAdapter adapter, String text) throws InterruptedException {
        // -1 marks "not reported yet"; the filter's completion callback writes the row count into
        // it.
        final int[] count = {-1};
        adapter.getFilter().filter(text, c -> count[0] = c);
        // Filtering works off the main thread, so the main looper is idled every 10 ms until the
        // count arrives, for at most 5 seconds; on timeout the helper returns -1.
        for (long end = System.currentTimeMillis() + 5000; count[0] < 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void suggestionsFollowTypedTextAndContentChanges() throws Exception {
        Robolectric.setupContentProvider(SuggestionsProvider.class, "suggestions.test");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // Reports itself visible to the window, because the adapter skips querying for a search
        // view whose window is not visible.
        View searchView = new View(activity) {
            @Override
            public int getWindowVisibility() {
                return VISIBLE;
            }
        };
        // Setting searchSuggestSelection makes the typed text go to the provider as a selection
        // argument, which the provider reads as args[0].
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.label, "@string/app_name")
                .addAttribute(android.R.attr.searchSuggestAuthority, "suggestions.test")
                .addAttribute(android.R.attr.searchSuggestSelection, " ?").build();
        // The SearchableInfo constructor is not public, so it is called through reflection with
        // the activity, the attributes and the activity's component.
        SearchableInfo searchable = ReflectionHelpers.callConstructor(SearchableInfo.class, ClassParameter.from(Context.class, activity),
                ClassParameter.from(AttributeSet.class, attributes), ClassParameter.from(ComponentName.class, activity.getComponentName()));
        SearchSuggestionsAdapter adapter = new SearchSuggestionsAdapter(searchView, searchable, android.R.layout.simple_list_item_1);

        // Two of the three words start with "ap".
        assertEquals(2, filter(adapter, "ap"));
        Cursor first = adapter.cursor;
        assertEquals("apple", text(adapter.getView(0, null, parent)));
        // Drop-down rows use the same layout and text as the normal rows.
        assertEquals("apricot", text(adapter.getDropDownView(1, null, parent)));
        assertEquals(1, filter(adapter, "b"));
        // Filtering again swaps in the new cursor and closes the one it replaces.
        assertTrue(first.isClosed());
        assertEquals("banana", text(adapter.getView(0, null, parent)));

        // A content change requeries the cursor while autoRequery is set.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { changes[0]++; }
        });
        // Idling the looper lets the change notification arrive and requery, which tells the
        // observer exactly once.
        activity.getContentResolver().notifyChange(CHANGES, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        // With autoRequery off, the same notification leaves the data unchanged and the observer
        // count stays at 1.
        adapter.autoRequery = false;
        activity.getContentResolver().notifyChange(CHANGES, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);

        // No query while the search view is hidden: the suggestions stay.
        Cursor current = adapter.cursor;
        // With the view gone, filtering reports 0 rows but keeps the current cursor and its
        // suggestions.
        searchView.setVisibility(View.GONE);
        assertEquals(0, filter(adapter, "a"));
        assertSame(current, adapter.cursor);

        // A position past the cursor's rows throws IllegalStateException instead of returning a
        // view.
        assertThrows(IllegalStateException.class, () -> adapter.getView(5, null, parent));
        adapter.swapCursor(null);
        // swapCursor(null) closes the old cursor, and the count then drops to 0.
        assertTrue(current.isClosed());
        assertEquals(0, adapter.getCount());
        // With no cursor, a drop-down row comes back null while a normal row throws.
        assertNull(adapter.getDropDownView(0, null, parent));
        assertThrows(IllegalStateException.class, () -> adapter.getView(0, null, parent));
    }
}
