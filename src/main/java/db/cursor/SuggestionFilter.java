/*
 * Suggestion filter for SearchSuggestionsAdapter. performFiltering, which Filter runs off the UI
 * thread, queries suggestions for the typed text into a Cursor. publishResults then installs that
 * cursor in the adapter through swapCursor. source must be a SearchSuggestionsAdapter, since every
 * method casts it.
 */
package db.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import searchwidget.SearchSuggestionsAdapter;

public final class SuggestionFilter extends Filter {
public CursorSource source;

@Override
public final CharSequence convertResultToString(Object resultValue) {
// Hands the row cursor to the adapter's convertToString.
return ((SearchSuggestionsAdapter)this.source).convertToString((Cursor)resultValue);
}

@Override
public final FilterResults performFiltering(CharSequence constraint) {
SearchSuggestionsAdapter adapter = (SearchSuggestionsAdapter) this.source;
// A null constraint is queried as the empty string.
String query = constraint == null ? "" : constraint.toString();
View searchView = adapter.searchView;
Cursor search;
// Queries only while both the search view and its window are VISIBLE.
if (searchView.getVisibility() == View.VISIBLE && searchView.getWindowVisibility() == View.VISIBLE) {
try {
search = adapter.querySuggestions(adapter.searchable, query);
// getCount() runs here so that query errors are caught below.
if (search != null) {
search.getCount();
}
}
catch (RuntimeException ex) {
Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", ex);
search = null;
}
} else {
// While hidden, no query runs and the results stay empty, so publishResults keeps the current
// cursor.
search = null;
}
final FilterResults results = new FilterResults();
if (search != null) {
results.count = search.getCount();
results.values = search;
return results;
}
results.count = 0;
results.values = null;
return results;
}

@Override
public final void publishResults(CharSequence constraint, FilterResults results) {
CursorSource source = this.source;
Cursor oldCursor = ((CursorAdapter)source).cursor;
// Empty results and an unchanged cursor leave the adapter alone, so a hidden view or a failed
// query never clears the suggestions shown.
if (results.values == null || results.values == oldCursor) {
return;
}
((SearchSuggestionsAdapter)source).swapCursor((Cursor)results.values);
}
}
