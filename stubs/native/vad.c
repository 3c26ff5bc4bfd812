/*
 * Stand-in for the speech engine's voice detector (libvad, class com.quararex.vii.nativeVAD):
 * a frame is speech (1) when its energy is above the threshold in measure.h, else silence (0).
 */
#include <jni.h>
#include "measure.h"

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeVAD_init(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeVAD_reset(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT void JNICALL Java_com_quararex_vii_nativeVAD_release(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeVAD_process(JNIEnv *env, jobject self,
                                                              jbyteArray data, jint size) {
    jsize len = (*env)->GetArrayLength(env, data);
    if (size > len) size = len;
    int n = size / 2;
    if (n <= 0) return 0;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    short s[n];
    for (int i = 0; i < n; i++)
        s[i] = (short) (((unsigned char) b[2 * i]) | (((unsigned char) b[2 * i + 1]) << 8));
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return frame_rms(s, n) >= VOICED_RMS ? 1 : 0;
}
