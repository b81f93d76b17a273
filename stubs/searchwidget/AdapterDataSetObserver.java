// Stand-in for the compat library's cursor-adapter data-set observer: keeps a CursorAdapter's
// validity in step with its cursor and tells the adapter's observers.
package searchwidget;

import android.database.DataSetObserver;

import db.cursor.CursorAdapter;

public final class AdapterDataSetObserver extends DataSetObserver {
    private final CursorAdapter adapter;

    public AdapterDataSetObserver(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.dataValid = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        adapter.dataValid = false;
        adapter.notifyDataSetInvalidated();
    }
}
