/*
 * Stand-in for the game engine's native library libcocos2dlua.so: only the JNI entry points that
 * the Java layer calls. There is no engine behind them.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_misarel_android_ApplicationHelper_registerAssetsManager(JNIEnv *env, jclass cls,
                                                               jobject assetManager, jstring packageName) {
}

JNIEXPORT jboolean JNICALL
Java_com_misarel_AndroidClover_MainActivity_nativeIsDebug(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_misarel_AndroidClover_MainActivity_nativeIsLandScape(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}
