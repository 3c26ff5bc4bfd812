/*
 * Stand-in for the offline speech engine (librecog, class com.quararex.vii.nativeRecognizer).
 * A grammar collects entries, a net is the list of entries built from grammars or read from a
 * saved net file (one entry per line). Recognition measures the audio (measure.h) and gives, per
 * sentence, the net entry numbered by the sentence's pitch in hundreds of hertz (modulo the
 * entries), or the measurement when the net is empty, as "text#cm#vl": cm is the voiced share of
 * the audio, vl the speech level as a share of full scale.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include "measure.h"

typedef struct { int n; char **entry; } list;

static measure m;
static list *current;
static char result[4096];

static void list_add(list *l, const char *s, int len) {
    l->entry = realloc(l->entry, sizeof(char *) * (l->n + 1));
    l->entry[l->n] = strndup(s, len);
    l->n++;
}

static void list_free(list *l) {
    if (!l) return;
    for (int i = 0; i < l->n; i++) free(l->entry[i]);
    free(l->entry);
    free(l);
}

static int list_load(list *l, const char *path) {
    FILE *f = fopen(path, "r");
    char line[1024];
    if (!f) return -1;
    while (fgets(line, sizeof(line), f)) {
        int len = strcspn(line, "\r\n");
        if (len) list_add(l, line, len);
    }
    fclose(f);
    return 0;
}

#define HANDLE(p) ((list *) (intptr_t) (p))
#define UTF(s) ((s) ? (*env)->GetStringUTFChars(env, s, NULL) : NULL)
#define UNUTF(j, s) if (s) (*env)->ReleaseStringUTFChars(env, j, s)

/* The config (recog_new.ini) must be there, and so must every file its "key=path" lines name. */
JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_create(JNIEnv *env, jobject self, jstring config) {
    const char *path = UTF(config);
    list l = {0, NULL};
    int ret = path ? list_load(&l, path) : -1;
    UNUTF(config, path);
    for (int i = 0; i < l.n; i++) {
        char *eq = strchr(l.entry[i], '=');
        if (eq && access(eq + 1, R_OK) != 0) ret = -1;
        free(l.entry[i]);
    }
    free(l.entry);
    return ret;
}

JNIEXPORT void JNICALL Java_com_quararex_vii_nativeRecognizer_destory(JNIEnv *env, jobject self) { current = NULL; }

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_start(JNIEnv *env, jobject self, jlong net) {
    if (!net) return -1;
    current = HANDLE(net);
    measure_reset(&m);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_resume(JNIEnv *env, jobject self,
        jbyteArray data, jint size) {
    if (!current) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (size > len) size = len;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    measure_feed(&m, (unsigned char *) b, size);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_stop(JNIEnv *env, jobject self) {
    int n = 0;
    double energy = 0;
    long samples = 0;
    result[0] = 0;
    if (!current) return -1;
    for (int i = 0; i < m.count && n < (int) sizeof(result) - 200; i++) {
        const segment *g = &m.seg[i];
        if (i) result[n++] = ' ';
        if (current->n)
            n += snprintf(result + n, sizeof(result) - n, "%s",
                          current->entry[(segment_pitch(g) / 100) % current->n]);
        else
            n += segment_text(g, result + n, sizeof(result) - n);
        energy += g->energy;
        samples += g->samples;
    }
    if (m.count)
        snprintf(result + n, sizeof(result) - n, "#%.2f#%.2f", (double) m.voiced / m.frames,
                 sqrt(energy / samples) / 32768.0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_cancel(JNIEnv *env, jobject self) {
    measure_reset(&m);
    result[0] = 0;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_quararex_vii_nativeRecognizer_getResult(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jstring JNICALL Java_com_quararex_vii_nativeRecognizer_getNBestResult(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jlong JNICALL Java_com_quararex_vii_nativeRecognizer_createGrammar(JNIEnv *env, jobject self, jstring name) {
    return (jlong) (intptr_t) calloc(1, sizeof(list));
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_addGrammarContent(JNIEnv *env, jobject self,
        jlong gram, jstring resName, jstring content) {
    const char *s = UTF(content);
    if (gram && s) list_add(HANDLE(gram), s, strlen(s));
    UNUTF(content, s);
    return gram && s ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_quararex_vii_nativeRecognizer_destroyGrammar(JNIEnv *env, jobject self, jlong gram) {
    list_free(HANDLE(gram));
}

/* content names a saved net file to read, or is null for an empty net to build. */
JNIEXPORT jlong JNICALL Java_com_quararex_vii_nativeRecognizer_createNet(JNIEnv *env, jobject self, jstring content) {
    list *net = calloc(1, sizeof(list));
    const char *path = UTF(content);
    if (path && list_load(net, path) != 0) {
        list_free(net);
        net = NULL;
    }
    UNUTF(content, path);
    return (jlong) (intptr_t) net;
}

JNIEXPORT void JNICALL Java_com_quararex_vii_nativeRecognizer_destroyNet(JNIEnv *env, jobject self, jlong net) {
    if (current == HANDLE(net)) current = NULL;
    list_free(HANDLE(net));
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_buildNetFromGrammar(JNIEnv *env, jobject self,
        jlong net, jlong gram) {
    if (!net || !gram) return -1;
    for (int i = 0; i < HANDLE(gram)->n; i++)
        list_add(HANDLE(net), HANDLE(gram)->entry[i], strlen(HANDLE(gram)->entry[i]));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_buildNetFromFile(JNIEnv *env, jobject self,
        jlong net, jstring file) {
    const char *path = UTF(file);
    int ret = net && path ? list_load(HANDLE(net), path) : -1;
    UNUTF(file, path);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_saveNet2BinFile(JNIEnv *env, jobject self,
        jlong net, jstring file) {
    const char *path = UTF(file);
    FILE *f = net && path ? fopen(path, "w") : NULL;
    UNUTF(file, path);
    if (!f) return -1;
    for (int i = 0; i < HANDLE(net)->n; i++) fprintf(f, "%s\n", HANDLE(net)->entry[i]);
    return fclose(f) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_setVAD(JNIEnv *env, jobject self, jint value, jint timeout) { return 0; }

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_initNetBuild(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT void JNICALL Java_com_quararex_vii_nativeRecognizer_releaseNetBuild(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_insertNetPathSingle(JNIEnv *env, jobject self,
        jlong net, jstring config) {
    const char *s = UTF(config);
    if (net && s) list_add(HANDLE(net), s, strlen(s));
    UNUTF(config, s);
    return net && s ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_quararex_vii_nativeRecognizer_insertNetPathFinish(JNIEnv *env, jobject self, jlong net) {
    return net ? 0 : -1;
}
