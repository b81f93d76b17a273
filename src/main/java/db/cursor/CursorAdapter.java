/*
 * Shows an Android Cursor in list and drop-down views, with subclasses building and filling rows
 * through newView and bindView. swapCursor sets cursor, dataValid and rowIDColumn together. It
 * also moves the content observer and the data-set observer from the old cursor to the new one.
 * CursorObserver may later reset dataValid after a requery. getFilter creates a SuggestionFilter
 * on first use, and that filter calls back into this adapter to query and publish suggestions.
 */
package db.cursor;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import searchwidget.AdapterDataSetObserver;
import searchwidget.SearchSuggestionsAdapter;

public abstract class CursorAdapter extends BaseAdapter implements Filterable, CursorSource {
/**
 * When true, CursorObserver requeries the cursor on content changes.
 */
public boolean autoRequery;
public CursorObserver changeObserver;
public AdapterDataSetObserver dataSetObserver;
/**
 * True only while a non-null cursor is installed and its last requery did not fail. While it is
 * false, the getters return 0 or null.
 */
public boolean dataValid;
/**
 * Column index of _id in the current cursor, or -1 when there is no cursor.
 */
public int rowIDColumn;
public Cursor cursor;
public SuggestionFilter filter;
public abstract void bindView(View view, Cursor cursor);

public abstract View newView(ViewGroup parent);

public abstract String convertToString(Cursor cursor);

// Replaces the cursor and closes the previous one.
public void swapCursor(Cursor newCursor) {
Cursor oldCursor = cursor;
// Swapping in the same cursor changes nothing, and because oldCursor is cleared, that cursor is
// not closed.
if (newCursor == oldCursor) {
oldCursor = null;
} else {
if (oldCursor != null) {
CursorObserver cursorObserver = changeObserver;
if (cursorObserver != null) {
oldCursor.unregisterContentObserver(cursorObserver);
}
AdapterDataSetObserver setObserver = dataSetObserver;
if (setObserver != null) {
oldCursor.unregisterDataSetObserver(setObserver);
}
}
cursor = newCursor;
if (newCursor != null) {
CursorObserver cursorObserver = changeObserver;
if (cursorObserver != null) {
newCursor.registerContentObserver(cursorObserver);
}
AdapterDataSetObserver setObserver = dataSetObserver;
if (setObserver != null) {
newCursor.registerDataSetObserver(setObserver);
}
// Throws IllegalArgumentException when there is no _id column; by then the cursor is assigned and
// its observers are registered.
rowIDColumn = newCursor.getColumnIndexOrThrow("_id");
dataValid = true;
notifyDataSetChanged();
} else {
rowIDColumn = -1;
dataValid = false;
notifyDataSetInvalidated();
}
}
// The old cursor is closed last, after its observers are removed and listeners have heard about
// the new cursor.
if (oldCursor != null) {
oldCursor.close();
}
}

@Override
public final int getCount() {
if (dataValid) {
Cursor cursor = this.cursor;
if (cursor != null) {
return cursor.getCount();
}
}
return 0;
}

@Override
public View getDropDownView(int position, View convertView, ViewGroup parent) {
if (dataValid) {
cursor.moveToPosition(position);
if (convertView == null) {
// Creating a row casts this adapter to SearchSuggestionsAdapter, so any other subclass gets a
// ClassCastException here.
SearchSuggestionsAdapter adapter = (SearchSuggestionsAdapter) this;
convertView = adapter.inflater.inflate(adapter.dropDownLayout, parent, false);
}
bindView(convertView, cursor);
return convertView;
}
return null;
}

@Override
public final Filter getFilter() {
if (filter == null) {
SuggestionFilter suggestionFilter = new SuggestionFilter();
suggestionFilter.source = this;
filter = suggestionFilter;
}
return filter;
}

@Override
public final Object getItem(int position) {
if (dataValid) {
Cursor cursor = this.cursor;
if (cursor != null) {
cursor.moveToPosition(position);
// Returns the cursor itself, moved to the row, and not a copy of its values; a later move changes
// what the caller sees.
return this.cursor;
}
}
return null;
}

@Override
public final long getItemId(int position) {
if (dataValid) {
Cursor cursor = this.cursor;
// Gives 0 both when the position cannot be reached and when there is no valid cursor.
if (cursor != null && cursor.moveToPosition(position)) {
return this.cursor.getLong(rowIDColumn);
}
}
return 0L;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
// Unlike the other getters, this method throws instead of returning an empty value.
if (!dataValid) {
throw new IllegalStateException("this should only be called when the cursor is valid");
}
if (!cursor.moveToPosition(position)) {
throw new IllegalStateException("couldn't move cursor to position " + position);
}
if (convertView == null) {
convertView = newView(parent);
}
bindView(convertView, cursor);
return convertView;
}
}
