/*
 * Stand-in for the Cocos2d-x engine's native library libcocos2dlua.so (the engine is not rebuilt).
 * It only answers JNI_OnLoad, so soLoadHelper.load can unpack and System.load it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
