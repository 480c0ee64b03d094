/*
 * Stand-in for the native engine libmootor (the game, its logic and its GL renderer), which is
 * not part of this repository. It holds only the native methods that the Java code calls, prints
 * each call with its arguments to stderr, and ends the game on the first frame after Back.
 */
#include <jni.h>
#include <stdio.h>

static jboolean backPressed = JNI_FALSE;

#define TRACE(...) (fprintf(stderr, "libmootor: " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_JavaBase_mootorBackBtn(JNIEnv *env, jobject self)
{
    TRACE("mootorBackBtn()");
    backPressed = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_JavaBase_mootorOnPause(JNIEnv *env, jobject self)
{
    TRACE("mootorOnPause()");
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_JavaBase_mootorOnPause2(JNIEnv *env, jobject self)
{
    TRACE("mootorOnPause2()");
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_JavaBase_mootorBtnDown(JNIEnv *env, jobject self, jint id)
{
    TRACE("mootorBtnDown(%d)", id);
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_JavaBase_mootorBtnUp(JNIEnv *env, jobject self, jint id)
{
    TRACE("mootorBtnUp(%d)", id);
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_RenderWrapper_mootorInit(JNIEnv *env, jobject self, jstring apk)
{
    const char *path = (*env)->GetStringUTFChars(env, apk, NULL);
    TRACE("mootorInit(%s)", path);
    (*env)->ReleaseStringUTFChars(env, apk, path);
    backPressed = JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jallavo_mootor_heliumdemo_RenderWrapper_mootorUpdate(JNIEnv *env, jobject self)
{
    TRACE("mootorUpdate() -> %s", backPressed ? "true" : "false");
    return backPressed;
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_RenderWrapper_mootorResize(JNIEnv *env, jobject self, jint x, jint y)
{
    TRACE("mootorResize(%d, %d)", x, y);
}

JNIEXPORT void JNICALL Java_jallavo_mootor_heliumdemo_TouchSurfaceView_mootorTouch(JNIEnv *env, jobject self,
        jint action, jint id, jfloat x, jfloat y)
{
    TRACE("mootorTouch(%d, %d, %.1f, %.1f)", action, id, x, y);
}
