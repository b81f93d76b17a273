// Stand-in for the core library's WindowInsetsControllerCompat implementation base: shows/hides
// system bars (type 1 status, 2 navigation) and sets their appearance and behaviour.
package t2;

public abstract class d_2 {
    /** Shows the bars of the types. */
    public abstract void A(int types);

    /** Hides the bars of the types. */
    public abstract void q(int types);

    /** Light status bar appearance (dark icons). */
    public abstract void w(boolean light);

    /** Light navigation bar appearance (dark icons). */
    public abstract void v(boolean light);

    /** Bars behaviour: 0 show by touch, 1 default, 2 show transient bars by swipe. */
    public abstract void y(int behavior);
}
