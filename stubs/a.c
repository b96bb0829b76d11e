/*
 * Stand-in for the native library "a" that jni.NativeBridge loads. The real library is native code
 * outside this source tree and nothing here says what it computes: this one only exports the four
 * JNI functions with NativeBridge's signatures and gives plain results (0 from b and c, an empty
 * string from d and e).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_jni_NativeBridge_d(JNIEnv *env, jclass cls, jobject appCtx, jstring infoHash) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_jni_NativeBridge_b(JNIEnv *env, jclass cls, jobject appCtx, jbyteArray peerId,
                                               jbyteArray torrentBytes) {
    return 0;
}

JNIEXPORT jint JNICALL Java_jni_NativeBridge_c(JNIEnv *env, jclass cls, jobject appCtx) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_jni_NativeBridge_e(JNIEnv *env, jclass cls, jobject appCtx, jstring infoHash) {
    return (*env)->NewStringUTF(env, "");
}
