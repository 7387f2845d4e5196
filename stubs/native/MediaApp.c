/*
 * Stand-in for libMediaApp, the app's native engine (renderer and UI), which is not part of this
 * source tree. It implements every native method that the Java code declares, and each one only
 * reports its call and arguments through android.util.Log.i("MediaAppEngine", "<method> <args>").
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "MediaAppEngine");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string, or "null", into the buffer, and returns the buffer. */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	snprintf(buffer, size, "%s", chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
	return buffer;
}

#define APP(name) JNIEXPORT void JNICALL Java_com_belnevel_mediaapp_MediaAppApplication_##name
#define PLAYER(name) JNIEXPORT void JNICALL Java_com_belnevel_mediaapp_VideoPlayerWithExoPlayer_##name
#define INPUT(type, name) JNIEXPORT type JNICALL Java_com_belnevel_symphony_TextInput_##name
#define PLAYER_CALL(name) PLAYER(name)(JNIEnv *env, jobject self, jlong ptr) { report(env, #name " %lld", (long long) ptr); }

APP(NativeOnCreate)(JNIEnv *env, jobject self, jint width, jint height, jstring packageId, jstring fingerPrint, jobject assets, jboolean isDrmSupported)
{
	char package[256], build[256];
	report(env, "NativeOnCreate %d %d %s %s %s", width, height, text(env, packageId, package, sizeof package),
		text(env, fingerPrint, build, sizeof build), isDrmSupported ? "true" : "false");
}

APP(NativeOnTrimMemory)(JNIEnv *env, jobject self, jstring level)
{
	char value[64];
	report(env, "NativeOnTrimMemory %s", text(env, level, value, sizeof value));
}

APP(NativeEngineThreadFunc)(JNIEnv *env, jobject self) { report(env, "NativeEngineThreadFunc"); }

PLAYER_CALL(OnSeekComplete)
PLAYER_CALL(OnBufferChanged)
PLAYER_CALL(OnPrepared)
PLAYER_CALL(OnMediaPlayerReleased)
PLAYER_CALL(OnCompletion)
PLAYER_CALL(OnAdsFinished)
PLAYER_CALL(OnAdsClicked)
PLAYER_CALL(OnUncontrolledFullAdsSkip)

PLAYER(OnVideoSizeChanged)(JNIEnv *env, jobject self, jlong ptr, jint w, jint h) { report(env, "OnVideoSizeChanged %lld %d %d", (long long) ptr, w, h); }
PLAYER(OnError)(JNIEnv *env, jobject self, jlong ptr, jint what, jint extra) { report(env, "OnError %lld %d %d", (long long) ptr, what, extra); }
PLAYER(OnAdsWatched)(JNIEnv *env, jobject self, jlong ptr, jint percent) { report(env, "OnAdsWatched %lld %d", (long long) ptr, percent); }
PLAYER(OnAdsSkipAvailable)(JNIEnv *env, jobject self, jlong ptr, jboolean available) { report(env, "OnAdsSkipAvailable %lld %s", (long long) ptr, available ? "true" : "false"); }
PLAYER(OnAdsLoaded)(JNIEnv *env, jobject self, jlong ptr, jint position, jint total) { report(env, "OnAdsLoaded %lld %d %d", (long long) ptr, position, total); }
PLAYER(OnAdsSkipped)(JNIEnv *env, jobject self, jlong ptr, jint position) { report(env, "OnAdsSkipped %lld %d", (long long) ptr, position); }

PLAYER(OnAdsError)(JNIEnv *env, jobject self, jlong ptr, jstring message)
{
	char value[768];
	report(env, "OnAdsError %lld %s", (long long) ptr, text(env, message, value, sizeof value));
}

PLAYER(OnAdsStarted)(JNIEnv *env, jobject self, jlong ptr, jfloat skipOffset, jfloat duration, jstring url, jstring creativeId)
{
	char address[512], id[256];
	report(env, "OnAdsStarted %lld %g %g %s %s", (long long) ptr, skipOffset, duration,
		text(env, url, address, sizeof address), text(env, creativeId, id, sizeof id));
}

/* Returns null: the text stays as typed. */
INPUT(jstring, onFormatTextNative)(JNIEnv *env, jobject self, jstring typed)
{
	char value[768];
	report(env, "onFormatTextNative %s", text(env, typed, value, sizeof value));
	return NULL;
}

INPUT(void, onAfterTextChangedNative)(JNIEnv *env, jobject self) { report(env, "onAfterTextChangedNative"); }
INPUT(void, onEnterKeyNative)(JNIEnv *env, jobject self) { report(env, "onEnterKeyNative"); }
INPUT(void, onKeyboardBackNative)(JNIEnv *env, jobject self) { report(env, "onKeyboardBackNative"); }
INPUT(void, onFocusChangeNative)(JNIEnv *env, jobject self, jboolean hasFocus) { report(env, "onFocusChangeNative %s", hasFocus ? "true" : "false"); }
