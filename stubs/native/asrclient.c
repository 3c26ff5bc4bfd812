/*
 * Stand-in for the online speech engine's client (libasrclient, class com.quararex.vii.nativeAsrClient).
 * It keeps the server address it is given but recognizes on this machine: each sentence (voiced
 * stretch, see measure.h) comes back as what was measured of it, in the format the client is set
 * to (ASR_RESULT_FORMAT_ID 1: the sentences JSON; else plain text). No partial results.
 */
#include <jni.h>
#include <stdlib.h>
#include "measure.h"

static measure m;
static char address[256];
static int port, format, max_speech = 60, session, started;
static char result[8192], session_id[300];

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_init(JNIEnv *env, jobject self,
        jstring dir, jshort source, jint type) {
    const char *s = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    snprintf(address, sizeof(address), "%s", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, dir, s);
    port = (unsigned short) source;
    return address[0] ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_quararex_vii_nativeAsrClient_release(JNIEnv *env, jobject self) {
    address[0] = 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_start(JNIEnv *env, jobject self) {
    if (!address[0]) return -2;
    measure_reset(&m);
    started = 1;
    snprintf(session_id, sizeof(session_id), "%s:%d/%d", address, port, ++session);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_cancel(JNIEnv *env, jobject self) {
    measure_reset(&m);
    started = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_recognize(JNIEnv *env, jobject self,
        jbyteArray data, jint size) {
    if (!started) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (size > len) size = len;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    measure_feed(&m, (unsigned char *) b, size);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return m.frames > max_speech * 100 ? -6 : 0;
}

/* Writes the result: 1 when nothing was said, 0 with a result. */
JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_stop(JNIEnv *env, jobject self) {
    if (!started) return -1;
    started = 0;
    int n = 0;
    char text[128];
    if (format == 1)
        n = snprintf(result, sizeof(result), "{\"sentence_number\":%d,\"sentences\":[", m.count);
    else
        result[0] = 0;
    for (int i = 0; i < m.count && n < (int) sizeof(result) - 200; i++) {
        segment_text(&m.seg[i], text, sizeof(text));
        if (format == 1)
            n += snprintf(result + n, sizeof(result) - n,
                          "%s{\"time_stamp\":\"[%d,%d]\",\"end_time_stamp\":\"%d\","
                          "\"words_in_sentence\":1,\"words\":[\"%s\"]}",
                          i ? "," : "", m.seg[i].start * 10, m.seg[i].end * 10, m.seg[i].end * 10, text);
        else
            n += snprintf(result + n, sizeof(result) - n, "%s%s", i ? "; " : "", text);
    }
    if (format == 1) snprintf(result + n, sizeof(result) - n, "]}");
    return m.count ? 0 : 1;
}

JNIEXPORT jstring JNICALL Java_com_quararex_vii_nativeAsrClient_getResult(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jstring JNICALL Java_com_quararex_vii_nativeAsrClient_getSessionID(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, session_id);
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_setValueString(JNIEnv *env, jobject self,
        jint key, jstring value) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeAsrClient_setValueInt(JNIEnv *env, jobject self,
        jint key, jint value) {
    if (key == 5) format = value;               /* ASR_RESULT_FORMAT_ID */
    else if (key == 2 && value > 0) max_speech = value; /* ASR_MAX_SPEECH_TIMEOUT_ID, seconds */
    return 0;
}
