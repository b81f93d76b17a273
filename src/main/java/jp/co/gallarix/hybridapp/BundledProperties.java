/*
 * Holds one process-wide native properties instance. The nested InstanceHolder creates a single
 * BundledProperties, whose native object is made along with the Java object and destroyed in
 * finalize. initialize passes the app's AssetManager to the native side.
 * getLocalStorageInitialItems returns name and value items from it, each with a persistent flag.
 */
package jp.co.gallarix.hybridapp;

import android.content.Context;
import android.content.res.AssetManager;

public class BundledProperties {
public final long nativeHandle = nativeCreateInstance();

public static final class InstanceHolder {
/**
 * Created on the first getInstance call; the JVM's class initialization rules make that creation
 * thread-safe.
 */
public static final BundledProperties INSTANCE = new BundledProperties();
}

public static BundledProperties getInstance() {
return InstanceHolder.INSTANCE;
}

public final LocalStorageInitialItem[] getLocalStorageInitialItems() {
return nativeGetLocalStorageInitialItems(this.nativeHandle);
}

/**
 * A plain value item; note that the constructor takes value before persistent.
 */
public static class LocalStorageInitialItem {
public final String name;
public final boolean persistent;
public final String value;

public LocalStorageInitialItem(String name, String value, boolean persistent) {
this.name = name;
this.value = value;
this.persistent = persistent;
}
}

public final void initialize(Context context) {
nativeInitialize(this.nativeHandle, context.getAssets());
}

@Override
public final void finalize() throws Throwable {
nativeDestroyInstance(this.nativeHandle);
super.finalize();
}

private native long nativeCreateInstance();

private native void nativeDestroyInstance(long handle);

private native LocalStorageInitialItem[] nativeGetLocalStorageInitialItems(long handle);

private native void nativeInitialize(long handle, AssetManager assetManager);
}
