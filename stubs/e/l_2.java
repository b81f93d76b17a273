// Stand-in for the support library's activity base (appcompat/fragment activity), built on the
// framework's Activity, FragmentManager and saved instance state.
package e;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.l0_2;
import androidx.lifecycle.e0_2;
import androidx.lifecycle.r_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class l_2 extends Activity implements r_2 {

    /** Saved-state controller: its registry {@code b} writes each provider's bundle into the saved state. */
    public final SavedState e_3 = new SavedState();

    /** Fragment host: {@code d()} gives this activity's fragment manager. */
    public final FragmentHost q = new FragmentHost();

    private final ArrayList<k_2> contextListeners = new ArrayList<>();

    /** Adds a hook run once the activity is created. */
    public final void p(k_2 listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        e0_2.i.attach(getApplication());
        // Provider bundles are written in onSaveInstanceState but never read back here, unlike
        // AndroidX, whose registry hands them back through consumeRestoredStateForKey.
        super.onCreate(savedInstanceState);
        for (k_2 listener : contextListeners) listener.a(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        q.d().A = false;
        q.d().B = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        q.d().A = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        q.d().B = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        q.d().A = true;
        Bundle states = new Bundle();
        for (Map.Entry<String, SavedStateProvider> entry : e_3.b.providers.entrySet()) {
            states.putBundle(entry.getKey(), entry.getValue().a());
        }
        outState.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", states);
    }

    /** Gives a bundle of state to save. */
    public interface SavedStateProvider {
        Bundle a();
    }

    public static final class SavedState {
        public final Registry b = new Registry();
    }

    public static final class Registry {
        final Map<String, SavedStateProvider> providers = new LinkedHashMap<>();

        /** Registers a provider under a key; a key can be taken once. */
        public void b(String key, SavedStateProvider provider) {
            if (providers.containsKey(key)) throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
            providers.put(key, provider);
        }
    }

    public final class FragmentHost {
        private l0_2 manager;

        public l0_2 d() {
            if (manager == null) manager = new l0_2(getFragmentManager());
            return manager;
        }
    }
}
