/*
 * Loads native library "a" at class initialization and declares four static native methods, each
 * taking a context object first.
 */
package jni;

public class NativeBridge {
    static {
        System.loadLibrary("a");
    }

    public static native String d(Object appCtx, String infoHash);
    public static native int b(Object appCtx, byte[] peerId, byte[] torrentBytes);
    public static native int c(Object appCtx);
    public static native String e(Object appCtx, String infoHash);
}
