/*
 * jivonatts_native.c - a STAND-IN for the proprietary TTS native library
 * "libjivonatts_native.so" used by com.talrevio.jivonatts.*.
 *
 * Written so the app's code can run on a plain JVM host (tests), where the
 * real library cannot be had. It does no speech synthesis: each character of
 * the text becomes a short sine tone whose pitch is derived from the char code.
 *
 * Licence check: loadCertificate REFUSES EVERY CERTIFICATE. It always throws
 * InvalidCertificateException; no certificate is ever accepted.
 *
 * Only the natives Speaker.java needs are implemented:
 *   JIvonaInstance: create, loadCertificate(byte[]), destroy
 *   JIvonaVoice:    load, getSampleRate, unload
 *   JIvonaStreamer: start, synth(int), stop
 * Pointers are kept in the Java objects' long fields
 * (tts_instancePtr, tts_voicePtr, tts_streamerPtr); 0 means "none".
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define PKG "com/talrevio/jivonatts/"
#define SAMPLE_RATE 16000
#define TONE_MS 40

typedef struct { int magic; } Instance;
typedef struct { int sampleRate; } Voice;
typedef struct { jchar *text; jsize len, pos; int sampleRate; } Streamer;

static void throw_ex(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg); /* else NoClassDefFoundError pending */
}

/* Read / write the long pointer field `name` of obj. */
static jfieldID ptr_field(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFieldID(env, c, name, "J");
}
static void *get_ptr(JNIEnv *env, jobject obj, const char *name) {
    jfieldID f = ptr_field(env, obj, name);
    return f ? (void *)(intptr_t)(*env)->GetLongField(env, obj, f) : NULL;
}
static void set_ptr(JNIEnv *env, jobject obj, const char *name, void *p) {
    jfieldID f = ptr_field(env, obj, name);
    if (f) (*env)->SetLongField(env, obj, f, (jlong)(intptr_t)p);
}

/* ---- JIvonaInstance ---- */

/* private native void create() throws InternalException; */
JNIEXPORT void JNICALL
Java_com_talrevio_jivonatts_JIvonaInstance_create(JNIEnv *env, jobject self) {
    Instance *in = calloc(1, sizeof *in);
    if (!in) { throw_ex(env, PKG "InternalException", "out of memory"); return; }
    in->magic = 0x1f0a;
    set_ptr(env, self, "tts_instancePtr", in);
}

/* public native JIvonaCertificate loadCertificate(byte[]) throws ...,
 * InvalidCertificateException, ...;  -- ALWAYS refuses. */
JNIEXPORT jobject JNICALL
Java_com_talrevio_jivonatts_JIvonaInstance_loadCertificate(JNIEnv *env, jobject self,
                                                           jbyteArray data) {
    (void)self; (void)data;
    throw_ex(env, PKG "InvalidCertificateException",
             "certificate refused: this stand-in TTS library accepts no certificate");
    return NULL;
}

/* public native void destroy() throws SystemException; */
JNIEXPORT void JNICALL
Java_com_talrevio_jivonatts_JIvonaInstance_destroy(JNIEnv *env, jobject self) {
    free(get_ptr(env, self, "tts_instancePtr"));
    set_ptr(env, self, "tts_instancePtr", NULL);
}

/* ---- JIvonaVoice ---- */

/* private native void load(JIvonaInstance, String voiceName, String pluginDirectory)
 * throws CertificateExpiredException, CertificateLimitException, VoiceLoadException,
 * SystemException; */
JNIEXPORT void JNICALL
Java_com_talrevio_jivonatts_JIvonaVoice_load(JNIEnv *env, jobject self, jobject instance,
                                             jstring name, jstring dir) {
    (void)name; (void)dir;
    if (!instance || !get_ptr(env, instance, "tts_instancePtr")) {
        if (!(*env)->ExceptionCheck(env))
            throw_ex(env, PKG "VoiceLoadException", "no live JIvonaInstance");
        return;
    }
    Voice *v = calloc(1, sizeof *v);
    if (!v) { throw_ex(env, PKG "SystemException", "out of memory"); return; }
    v->sampleRate = SAMPLE_RATE;
    set_ptr(env, self, "tts_voicePtr", v);
}

/* public native int getSampleRate(); */
JNIEXPORT jint JNICALL
Java_com_talrevio_jivonatts_JIvonaVoice_getSampleRate(JNIEnv *env, jobject self) {
    Voice *v = get_ptr(env, self, "tts_voicePtr");
    return v ? v->sampleRate : 0;
}

/* public native void unload() throws SystemException; */
JNIEXPORT void JNICALL
Java_com_talrevio_jivonatts_JIvonaVoice_unload(JNIEnv *env, jobject self) {
    free(get_ptr(env, self, "tts_voicePtr"));
    set_ptr(env, self, "tts_voicePtr", NULL);
}

/* ---- JIvonaStreamer ---- */

/* private native void start(JIvonaVoice, String text, float rate) throws FormatException,
 * InternalException, CertificateExpiredException, CertificateLimitException,
 * SystemException, UserAbortedException;   (rate is ignored) */
JNIEXPORT void JNICALL
Java_com_talrevio_jivonatts_JIvonaStreamer_start(JNIEnv *env, jobject self, jobject voice,
                                                 jstring text, jfloat rate) {
    (void)rate;
    Voice *v = voice ? get_ptr(env, voice, "tts_voicePtr") : NULL;
    if (!v) {
        if (!(*env)->ExceptionCheck(env))
            throw_ex(env, PKG "InternalException", "voice is not loaded");
        return;
    }
    if (!text) { throw_ex(env, PKG "FormatException", "text is null"); return; }
    Streamer *s = calloc(1, sizeof *s);
    jsize len = (*env)->GetStringLength(env, text);
    if (s) s->text = malloc((len ? len : 1) * sizeof(jchar));
    if (!s || !s->text) {
        free(s);
        throw_ex(env, PKG "SystemException", "out of memory");
        return;
    }
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    if (!chars) { free(s->text); free(s); return; } /* OutOfMemoryError pending */
    memcpy(s->text, chars, len * sizeof(jchar));
    (*env)->ReleaseStringChars(env, text, chars);
    s->len = len;
    s->sampleRate = v->sampleRate;
    set_ptr(env, self, "tts_streamerPtr", s);
}

/* public native JIvonaWave synth(int voiceIndex) throws InternalException,
 * SystemException, UserAbortedException;
 * Returns one TONE_MS tone for the next character, or NULL once the text is used up.
 * The int argument is ignored. */
JNIEXPORT jobject JNICALL
Java_com_talrevio_jivonatts_JIvonaStreamer_synth(JNIEnv *env, jobject self, jint voiceIndex) {
    (void)voiceIndex;
    Streamer *s = get_ptr(env, self, "tts_streamerPtr");
    if (!s) {
        if (!(*env)->ExceptionCheck(env))
            throw_ex(env, PKG "InternalException", "streamer is not started");
        return NULL;
    }
    if (s->pos >= s->len) return NULL;

    jchar ch = s->text[s->pos++];
    int n = s->sampleRate * TONE_MS / 1000;
    double freq = 200.0 + (ch % 64) * 20.0;   /* 200..1460 Hz */
    double amp = (ch == ' ') ? 0.0 : 8000.0;  /* spaces are silence */
    jshort *buf = malloc(n * sizeof(jshort));
    if (!buf) { throw_ex(env, PKG "SystemException", "out of memory"); return NULL; }
    for (int i = 0; i < n; i++)
        buf[i] = (jshort)(amp * sin(2.0 * M_PI * freq * i / s->sampleRate));

    jshortArray arr = (*env)->NewShortArray(env, n);
    if (arr) (*env)->SetShortArrayRegion(env, arr, 0, n, buf);
    free(buf);
    if (!arr) return NULL;

    jclass wc = (*env)->FindClass(env, PKG "JIvonaWave");
    jclass mc = (*env)->FindClass(env, PKG "JIvonaBoundaryMark");
    if (!wc || !mc) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, wc, "<init>",
        "(I[S[L" PKG "JIvonaBoundaryMark;)V");
    if (!ctor) return NULL;
    jobjectArray marks = (*env)->NewObjectArray(env, 0, mc, NULL);
    if (!marks) return NULL;
    return (*env)->NewObject(env, wc, ctor, (jint)s->sampleRate, arr, marks);
}

/* public native void stop() throws SystemException, InternalException; */
JNIEXPORT void JNICALL
Java_com_talrevio_jivonatts_JIvonaStreamer_stop(JNIEnv *env, jobject self) {
    Streamer *s = get_ptr(env, self, "tts_streamerPtr");
    if (s) { free(s->text); free(s); }
    set_ptr(env, self, "tts_streamerPtr", NULL);
}
