/*
 * Java side of a native zip extractor. open and extract pass absolute paths to the native
 * instance, and cancel is passed on to it. The private nativeOnEntry, nativeOnProgress and
 * nativeOnFinish callbacks forward events to a ZipExtractorListener held by weak reference. When
 * no listener is set, or it has already been collected, the callbacks do nothing.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZipExtractor {
/**
 * The reference is weak, so the extractor does not keep the listener alive, and the caller must
 * hold its own reference.
 */
public WeakReference listener = null;
public final long nativeHandle = nativeCreateInstance();

private void nativeOnEntry(String sourcePath, String destinationPath, int numEntries, int entry) {
ZipExtractorListener _listener;
WeakReference weakReference = this.listener;
// An entry event reaches the listener only as onExtractStarted; the paths and counts are not
// passed on.
if (weakReference != null && (_listener = (ZipExtractorListener) weakReference.get()) != null) {
new File(sourcePath);
new File(destinationPath);
_listener.onExtractStarted();
}
}

private void nativeOnFinish(int errorCode) {
ZipExtractorListener _listener;
WeakReference weakReference = this.listener;
if (weakReference != null && (_listener = (ZipExtractorListener) weakReference.get()) != null) {
_listener.onExtractEnded(errorCode);
}
}

private void nativeOnProgress(String sourceFilepath, String destinationFilepath, int lastModifiedYear, int createdMonth, int createdDay, int createdHour, int createdMinute, int lastModifiedMonth, int fileSize, int progress) {
ZipExtractorListener _listener;
WeakReference weakReference = this.listener;
if (weakReference != null && (_listener = (ZipExtractorListener) weakReference.get()) != null) {
// The listener gets the two paths as File objects plus the third and fourth numeric arguments.
_listener.onExtractProgress(new File(sourceFilepath), new File(destinationFilepath), lastModifiedYear, createdMonth);
}
}

private native void nativeCancel(long handle);

private native void nativeClose(long handle);

private native long nativeCreateInstance();

private native void nativeDestroyInstance(long handle);

private native void nativeExtract(long handle, String path);

private native boolean nativeOpen(long handle, String path);

public final boolean open(File zipFile) {
// extract takes only the destination, so the archive it reads is the one given to open.
return nativeOpen(this.nativeHandle, zipFile.getAbsolutePath());
}

public final void extract(File dstDir) {
nativeExtract(this.nativeHandle, dstDir.getAbsolutePath());
}

public final void cancel() {
nativeCancel(this.nativeHandle);
}

@Override
public final void finalize() {
// The native instance is freed only when the object is finalized.
nativeDestroyInstance(this.nativeHandle);
}
}
