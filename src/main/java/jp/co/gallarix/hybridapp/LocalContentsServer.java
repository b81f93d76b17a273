/*
 * Wraps a native local content server whose setup is fixed when it is built. Builder collects the
 * root path, aliases, headers, TLS and public-access flags, path rules and index files. build()
 * turns the lists into arrays for the constructor, which creates the native instance. Starting,
 * suspending, resuming, stopping and the port and state queries all go to that handle, and
 * finalize destroys it.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalContentsServer {
public final long nativeHandle;

public static class Builder {
public final ArrayList indexFiles;
public final HashMap aliases;
public final HashMap headers;
public boolean publicAccess;
/**
 * Each entry must be a String[], since build casts every entry and any other type throws
 * ClassCastException.
 */
public final ArrayList pathRules;
public String rootPath;
public boolean tlsEnabled;

public Builder() {
this.tlsEnabled = false;
this.publicAccess = false;
this.rootPath = "";
this.aliases = new HashMap();
this.headers = new HashMap();
this.pathRules = new ArrayList();
this.indexFiles = new ArrayList();
}

public final LocalContentsServer build() {
int count = this.pathRules.size();
String[][] rules = new String[count][];
for (int i = 0; i < count; i++) {
rules[i] = (String[]) this.pathRules.get(i);
}
int indexCount = this.indexFiles.size();
String[] indexes = null;
// With no index files, null is passed instead of an empty array.
if (indexCount > 0) {
indexes = new String[indexCount];
this.indexFiles.toArray(indexes);
}
return new LocalContentsServer(this.rootPath, this.aliases, this.headers, this.tlsEnabled, this.publicAccess, rules, indexes);
}
}

private native long nativeCreateInstance(String label, String rootPath, Map<String, String> aliases, Map<String, String> headers, String extra, boolean tlsEnabled, boolean publicAccess, String[][] pathRules, String[] indexFiles);

private native void nativeDestroyInstance(long handle);

private native byte[] nativeExportClientCredential(long handle, String name);

private native int nativeGetListenPortNumber(long handle);

private native boolean nativeIsListening(long handle);

private native boolean nativeIsSuspended(long handle);

private native boolean nativeIsTlsSupported(long handle);

private native int nativeResumeListening(long handle);

private native int nativeStartListening(long handle, int portNumber, int threadCount);

private native void nativeStopListening(long handle);

private native void nativeSuspendListening(long handle);

public LocalContentsServer(String rootPath, HashMap aliases, HashMap headers, boolean tlsEnabled, boolean publicAccess, String[][] pathRules, String[] indexFiles) {
// Every instance gets an empty label and a null extra argument.
this.nativeHandle = nativeCreateInstance("", rootPath, aliases, headers, null, tlsEnabled, publicAccess, pathRules, indexFiles);
}

public final boolean isListening() {
return nativeIsListening(this.nativeHandle);
}

public final boolean isSuspended() {
return nativeIsSuspended(this.nativeHandle);
}

public final int startListening(int portNumber) {
// Uses one thread per available processor, so an 8-core device gets 8 threads. The int it returns
// comes straight from the native call.
return nativeStartListening(this.nativeHandle, portNumber, Runtime.getRuntime().availableProcessors());
}

public final int resumeListening() {
return nativeResumeListening(this.nativeHandle);
}

public final void stopListening() {
nativeStopListening(this.nativeHandle);
}

public final int getListenPortNumber() {
return nativeGetListenPortNumber(this.nativeHandle);
}

public final void suspendListening() {
nativeSuspendListening(this.nativeHandle);
}

@Override
public final void finalize() {
// The native instance is freed only at finalization; stopListening does not free it.
nativeDestroyInstance(this.nativeHandle);
}
}
