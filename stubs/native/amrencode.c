/*
 * Stand-in for the module's AMR-WB encoder library (libamrencode, class
 * com.quararex.amrencode.amrEncode): hands each 20 ms frame (320 samples) to the VisualOn AMR-WB
 * encoder that Debian packages (libvo-amrwbenc).
 */
#include <jni.h>
#include <stdint.h>
#include <vo-amrwbenc/enc_if.h>

JNIEXPORT jlong JNICALL Java_com_quararex_amrencode_amrEncode_init(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) E_IF_init();
}

JNIEXPORT void JNICALL Java_com_quararex_amrencode_amrEncode_release(JNIEnv *env, jobject self,
                                                                    jlong p) {
    if (p) E_IF_exit((void *) (intptr_t) p);
}

/* len is passed on as the encoder's DTX switch; returns the bytes written to out (header byte
 * included, as in a storage-format .amr file). */
JNIEXPORT jint JNICALL Java_com_quararex_amrencode_amrEncode_encode(JNIEnv *env, jobject self,
        jlong p, jint mode, jbyteArray in, jbyteArray out, jint len) {
    if (!p || (*env)->GetArrayLength(env, in) < 640 || (*env)->GetArrayLength(env, out) < 61)
        return -1;
    short speech[320];
    unsigned char frame[64];
    jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
    for (int i = 0; i < 320; i++)
        speech[i] = (short) (((unsigned char) b[2 * i]) | (((unsigned char) b[2 * i + 1]) << 8));
    (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
    int n = E_IF_encode((void *) (intptr_t) p, mode, speech, frame, len);
    if (n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) frame);
    return n;
}
