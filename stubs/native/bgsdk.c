/*
 * Stand-in for the Goji SDK's native core, libBGSDK (the maker's C++ library, not to be
 * had). It holds just the native methods the Java code declares: the app id is stored
 * and given back, the profile is given back as it was given, the game-side callbacks are
 * logged through android.util.Log, and MotionFilter gets a simple motion estimate: the
 * shift of the luma-weighted centre of the sample frame since the previous frame.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

static void bg_log(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "BGSDK");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

static void bg_logf(JNIEnv *env, const char *format, double a, double b, double c)
{
    char msg[256];
    snprintf(msg, sizeof msg, format, a, b, c);
    bg_log(env, msg);
}

/* com.dralato.sdk.BG */

JNIEXPORT void JNICALL Java_com_dralato_sdk_BG_initSDKInternal(JNIEnv *env, jclass cls)
{
    bg_log(env, "initSDKInternal");
}

JNIEXPORT jstring JNICALL Java_com_dralato_sdk_BG_getOverriddenUserAppProfile(JNIEnv *env, jclass cls, jstring profile, jstring userId)
{
    return profile;
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_BG_connectedToService(JNIEnv *env, jclass cls)
{
    bg_log(env, "connectedToService");
}

/* com.dralato.sdk.internal.GojiState */

static jstring app_id;

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_GojiState_setAppId(JNIEnv *env, jclass cls, jstring id)
{
    if (app_id != NULL)
        (*env)->DeleteGlobalRef(env, app_id);
    app_id = id == NULL ? NULL : (*env)->NewGlobalRef(env, id);
}

JNIEXPORT jstring JNICALL Java_com_dralato_sdk_internal_GojiState_getAppId(JNIEnv *env, jclass cls)
{
    return app_id;
}

/* com.dralato.sdk.internal.GojiClientRequest */

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_GojiClientRequest_requestCompleted(JNIEnv *env, jclass cls, jlong handle, jstring response)
{
    const char *text = (*env)->GetStringUTFChars(env, response, NULL);
    char msg[1024];
    snprintf(msg, sizeof msg, "requestCompleted %lld %s", (long long) handle, text);
    (*env)->ReleaseStringUTFChars(env, response, text);
    bg_log(env, msg);
}

/* com.dralato.sdk.internal.Native: the game-side callbacks */

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_bgOverlayStateChanged(JNIEnv *env, jclass cls)
{
    bg_log(env, "bgOverlayStateChanged");
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_bgUserUpdated(JNIEnv *env, jclass cls)
{
    bg_log(env, "bgUserUpdated");
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_runLeaderboardCallback(JNIEnv *env, jclass cls, jlong data, jobject result)
{
    bg_logf(env, "runLeaderboardCallback %.0f", (double) data, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_onButton(JNIEnv *env, jclass cls, jboolean pressed, jint index)
{
    bg_logf(env, "onButton %.0f %.0f", pressed, index, 0);
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_onStep(JNIEnv *env, jclass cls, jfloat timestamp)
{
    bg_logf(env, "onStep %g", timestamp, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_onIntensity(JNIEnv *env, jclass cls, jint intensity)
{
    bg_logf(env, "onIntensity %.0f", intensity, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_onVelocity(JNIEnv *env, jclass cls, jfloat velocity)
{
    bg_logf(env, "onVelocity %g", velocity, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_onConnection(JNIEnv *env, jclass cls, jboolean connected)
{
    bg_logf(env, "onConnection %.0f", connected, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_onAxis(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    bg_logf(env, "onAxis %g %g %g", x, y, z);
}

/* com.dralato.sdk.internal.MotionFilter */

typedef struct {
    float x, y, width, height;   /* sample frame */
    int has_centre;
    float centre_x, centre_y;
    float delta_x, delta_y;
} motion_state;

static motion_state *state_of(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "nativeData", "J");
    (*env)->DeleteLocalRef(env, cls);
    return (motion_state *) (intptr_t) (*env)->GetLongField(env, self, field);
}

JNIEXPORT jlong JNICALL Java_com_dralato_sdk_internal_MotionFilter_init(JNIEnv *env, jobject self)
{
    return (jlong) (intptr_t) calloc(1, sizeof(motion_state));
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_MotionFilter_destroy(JNIEnv *env, jobject self)
{
    free(state_of(env, self));
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_MotionFilter_setSampleFrame(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat width, jfloat height)
{
    motion_state *s = state_of(env, self);
    s->x = x;
    s->y = y;
    s->width = width;
    s->height = height;
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_MotionFilter_handleFrame(JNIEnv *env, jobject self, jint width, jint height, jbyteArray data)
{
    motion_state *s = state_of(env, self);
    int stride = 16 * ((width + 15) / 16);   /* YV12 luma rows are 16-byte aligned */
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    int x0 = (int) s->x, y0 = (int) s->y;
    int x1 = x0 + (int) s->width, y1 = y0 + (int) s->height;
    double sum = 0, sum_x = 0, sum_y = 0;
    for (int y = y0; y < y1 && y < height; y++) {
        for (int x = x0; x < x1 && x < width; x++) {
            if (y * stride + x >= length)
                continue;
            double luma = (unsigned char) pixels[y * stride + x];
            sum += luma;
            sum_x += luma * x;
            sum_y += luma * y;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
    float centre_x = sum > 0 ? (float) (sum_x / sum) : s->x + s->width / 2;
    float centre_y = sum > 0 ? (float) (sum_y / sum) : s->y + s->height / 2;
    s->delta_x = s->has_centre ? centre_x - s->centre_x : 0;
    s->delta_y = s->has_centre ? centre_y - s->centre_y : 0;
    s->centre_x = centre_x;
    s->centre_y = centre_y;
    s->has_centre = 1;
}

JNIEXPORT jfloat JNICALL Java_com_dralato_sdk_internal_MotionFilter_getLatestDeltaX(JNIEnv *env, jobject self)
{
    return state_of(env, self)->delta_x;
}

JNIEXPORT jfloat JNICALL Java_com_dralato_sdk_internal_MotionFilter_getLatestDeltaY(JNIEnv *env, jobject self)
{
    return state_of(env, self)->delta_y;
}
