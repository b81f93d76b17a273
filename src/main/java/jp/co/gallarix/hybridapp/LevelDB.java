/*
 * Java wrapper around a native key-value store addressed by a long handle. open creates the native
 * instance from an Options object. get, put and delete pass keys and values as byte arrays, and
 * their String variants convert with getBytes() in the platform default charset. iterator wraps a
 * native iterator handle in LevelDBIterator, which reads entries through the static accessors and
 * frees its handle in finalize. keys and stringKeys walk such an iterator. close calls the native
 * close and zeroes the handle, while finalize calls the native destroy.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LevelDB implements AutoCloseable {
/**
 * Set by open, and 0 after close.
 */
public long nativeHandle;

// Accessors used by LevelDBIterator.
public static void destroyIterator(LevelDB levelDB, long handle) {
levelDB.nativeDestroyIterator(handle);
}

public static boolean iteratorHasNext(LevelDB levelDB, long handle) {
return levelDB.nativeIteratorHasNext(handle);
}

public static Map.Entry iteratorNext(LevelDB levelDB, long handle) {
return levelDB.nativeIteratorNext(handle);
}

public static class Options {
final long block_size;
final int block_restart_interval;
final int compression;
final boolean create_if_missing;
final boolean error_if_exists;
final long max_file_size;
final int max_open_files;
final boolean paranoid_checks;
final long write_buffer_size;

/**
 * Only create_if_missing comes from the caller. error_if_exists and paranoid_checks are false, and
 * the sizes, counts and compression code are fixed values that open hands to the native side.
 */
public Options(boolean createIfMissing) {
this.create_if_missing = createIfMissing;
this.error_if_exists = false;
this.paranoid_checks = false;
this.write_buffer_size = 4194304L;
this.max_open_files = 1000;
this.block_size = 4096L;
this.block_restart_interval = 16;
this.max_file_size = 2097152L;
this.compression = 1;
}
}

public static class OptionsBuilder {
public OptionsBuilder() {
}
}

private native long nativeNewIterator(long handle);

private native void nativeDestroyIterator(long handle);

private native boolean nativeIteratorHasNext(long handle);

private native Map.Entry<byte[], byte[]> nativeIteratorNext(long handle);

private native long nativeCreateInstance(String path, Options options);

private native void nativeDestroyInstance(long handle);

private native void nativePut(long handle, byte[] key, byte[] value);

private native byte[] nativeGet(long handle, byte[] key);

private native void nativeDelete(long handle, byte[] key);

private native void nativeClose(long handle);

public class LevelDBIterator implements Iterator {
public final long handle;

public LevelDBIterator(long handle) {
this.handle = handle;
}

public final boolean hasNext() {
return LevelDB.iteratorHasNext(LevelDB.this, this.handle);
}

public final Object next() {
return LevelDB.iteratorNext(LevelDB.this, this.handle);
}

/**
 * The native iterator handle is freed only when the garbage collector finalizes the iterator.
 */
@Override
public final void finalize() {
LevelDB.destroyIterator(LevelDB.this, this.handle);
}
}

public enum CompressionType {
NoCompression,
SnappyCompression
}

public enum Status {
Ok,
NotFound,
Corruption,
NotSupported,
InvalidArgument,
IOError
}

public static LevelDB open(String path, Options options) {
LevelDB levelDB = new LevelDB();
// The object is built first because nativeCreateInstance is an instance method.
levelDB.nativeHandle = levelDB.nativeCreateInstance(path, options);
return levelDB;
}

public final String getString(String key) {
// A null array from the native call becomes a null String; other bytes are decoded in the default
// charset.
byte[] value = nativeGet(this.nativeHandle, key.getBytes());
return value != null ? new String(value) : null;
}

public final byte[] get(byte[] key) {
return nativeGet(this.nativeHandle, key);
}

public final void put(String key, String value) {
nativePut(this.nativeHandle, key.getBytes(), value.getBytes());
}

public final void delete(String key) {
nativeDelete(this.nativeHandle, key.getBytes());
}

public final void deleteBytes(byte[] key) {
nativeDelete(this.nativeHandle, key);
}

/**
 * Synchronized on this LevelDB, so two key listings never run at once; get, put and delete are not
 * synchronized.
 */
public final synchronized ArrayList keys() {
ArrayList keys = new ArrayList();
Iterator it = iterator();
while (it.hasNext()) {
keys.add((byte[]) ((Map.Entry) it.next()).getKey());
}
return keys;
}

public final synchronized ArrayList stringKeys() {
ArrayList keys = new ArrayList();
Iterator it = iterator();
while (it.hasNext()) {
keys.add(new String((byte[]) ((Map.Entry) it.next()).getKey()));
}
return keys;
}

/**
 * Returns null when the native call gives handle 0.
 */
public final Iterator iterator() {
long iteratorHandle = nativeNewIterator(this.nativeHandle);
if (0 != iteratorHandle) {
return new LevelDBIterator(iteratorHandle);
}
return null;
}

@Override
public final void close() {
// The handle is zeroed after closing, so later calls on this object pass 0 to the native methods.
nativeClose(this.nativeHandle);
this.nativeHandle = 0;
}

@Override
public final void finalize() {
// Passes whatever handle remains, which is 0 after close.
nativeDestroyInstance(this.nativeHandle);
}
}
