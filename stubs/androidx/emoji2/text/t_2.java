// Stand-in for a shrunk listener type that CursorObserver (kind 1) tells of a content change
// through c().
package androidx.emoji2.text;

public interface t_2 {

    void c();

}
