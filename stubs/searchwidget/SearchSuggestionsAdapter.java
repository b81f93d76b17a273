// Stand-in for the compat library's search-view suggestions adapter: asks the searchable's
// suggestions provider through the ContentResolver and shows column text_1 of each row.
package searchwidget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import db.cursor.CursorAdapter;
import db.cursor.CursorObserver;

public class SearchSuggestionsAdapter extends CursorAdapter {
    public final LayoutInflater inflater;
    /** A layout holding a TextView with id android.R.id.text1. */
    public final int dropDownLayout;
    public final View searchView;
    public final SearchableInfo searchable;

    public SearchSuggestionsAdapter(View searchView, SearchableInfo searchable, int dropDownLayout) {
        this.searchView = searchView;
        this.searchable = searchable;
        this.dropDownLayout = dropDownLayout;
        inflater = LayoutInflater.from(searchView.getContext());
        autoRequery = true;
        changeObserver = new CursorObserver(this);
        dataSetObserver = new AdapterDataSetObserver(this);
    }

    /** Queries the searchable's suggestions provider as SearchManager does; null without one. */
    public Cursor querySuggestions(SearchableInfo searchable, String query) {
        final String authority = searchable == null ? null : searchable.getSuggestAuthority();
        if (authority == null) return null;
        final Uri.Builder uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
        if (searchable.getSuggestPath() != null) uri.appendEncodedPath(searchable.getSuggestPath());
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        final String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        if (selection != null) selectionArgs = new String[] {query};
        else uri.appendPath(query);
        // No limit parameter is added, unlike the compat adapter, which asks the provider for at
        // most 50 rows.
        return searchView.getContext().getContentResolver().query(uri.build(), null, selection, selectionArgs, null);
    }

    /**
     * Only text_1 is shown, where the compat adapter also fills a second line and icons from
     * text_2 and the icon columns.
     */
    @Override
    public void bindView(View view, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(convertToString(cursor));
    }

    @Override
    public View newView(ViewGroup parent) {
        return inflater.inflate(dropDownLayout, parent, false);
    }

    @Override
    public String convertToString(Cursor cursor) {
        final int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return column < 0 ? null : cursor.getString(column);
    }
}
