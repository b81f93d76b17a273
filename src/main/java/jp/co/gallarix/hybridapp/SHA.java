/*
 * Native digest helper. The constructor creates a native instance for 256 bits, and digestFile
 * passes a file's absolute path to the native file digest and returns the resulting bytes.
 * finalize destroys the native instance. Unlike the other wrappers, it keeps no handle in Java,
 * and its native methods are called on this object alone.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.nio.ByteBuffer;

public class SHA {
private native byte[] nativeCalcByteArrayDigest(byte[] data);

private native byte[] nativeCalcByteBufferDigest(ByteBuffer buffer);

private native byte[] nativeCalcFdDigest(int fd);

private native byte[] nativeCalcFileDigest(String path);

private native void nativeCreateInstance(int bits);

private native void nativeDestroyInstance();

private native byte[] nativeFinalizeDigest();

private native int nativeGetBlockSize();

private native int nativeGetDigestSize();

private native void nativeInitializeDigest();

private native void nativeUpdateByteArrayDigest(byte[] data, int length);

public enum DigestType {
SHA1(1),
SHA224(224),
SHA256(256),
SHA384(384),
SHA512(512);

DigestType(int bits) {
}
}

public SHA() {
nativeCreateInstance(256);
}

public final byte[] digestFile(File file) {
return nativeCalcFileDigest(file.getAbsolutePath());
}

@Override
public final void finalize() {
nativeDestroyInstance();
}
}
