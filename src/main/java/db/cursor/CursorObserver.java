/*
 * A content observer tied to one owner chosen by kind. Kind 0 is the only kind its constructor
 * sets. For kind 0, a change requeries the owning CursorAdapter's open cursor when autoRequery is
 * on, and stores the requery result in dataValid. Kind 1 forwards changes that carry a URI to the
 * owner's c() method.
 */
package db.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import androidx.emoji2.text.t_2;

// Kind 0 watches the cursor of a CursorAdapter; kind 1 forwards changes to a t_2.
public final class CursorObserver extends ContentObserver {
public final int kind;
public final Object owner;

public CursorObserver(CursorAdapter owner) {
// new Handler() uses the looper of the thread that builds this object, so that thread must have a
// Looper.
super(new Handler());
this.kind = 0;
this.owner = owner;
}

@Override
public final boolean deliverSelfNotifications() {
switch (this.kind) {
case 0:
// Kind 0 also receives changes that the adapter's own cursor caused.
return true;
default:
return super.deliverSelfNotifications();
}
}

@Override
public final void onChange(boolean selfChange) {
switch (this.kind) {
case 0:
CursorAdapter adapter = (CursorAdapter) this.owner;
if (adapter.autoRequery) {
Cursor cursor = adapter.cursor;
if (cursor != null && !cursor.isClosed()) {
// A failed requery sets dataValid to false, so getCount returns 0 until a later requery or swap
// sets it true again.
adapter.dataValid = adapter.cursor.requery();
}
}
return;
default:
super.onChange(selfChange);
return;
}
}

@Override
public final void onChange(boolean selfChange, Uri uri) {
switch (this.kind) {
case 1:
((t_2)this.owner).c();
return;
default:
super.onChange(selfChange, uri);
return;
}
}
}
