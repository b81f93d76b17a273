// Stand-in for the lifecycle library's MutableLiveData, built on a main-thread Handler: a value
// whose observers hear of each change on the main thread.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class x_2 {
    private static final Object NOT_SET = new Object();
    private static Handler main;

    private final CopyOnWriteArrayList<y_2> observers = new CopyOnWriteArrayList<>();
    private volatile Object value = NOT_SET;

    /** Sets the value and tells the observers on the main thread. */
    public void f(Object newValue) {
        value = newValue;
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch(newValue);
        else handler().post(() -> dispatch(newValue));
    }

    /** Observes until removed (main thread); a value already set is delivered at once. */
    public void observeForever(y_2 observer) {
        if (!observers.addIfAbsent(observer)) return;
        Object current = value;
        if (current != NOT_SET) observer.c(current);
    }

    public void removeObserver(y_2 observer) {
        observers.remove(observer);
    }

    private void dispatch(Object newValue) {
        for (y_2 observer : observers) {
            if (observers.contains(observer)) observer.c(newValue);
        }
    }

    private static synchronized Handler handler() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }
}
