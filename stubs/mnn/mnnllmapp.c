/*
 * Stand-in for the native LLM library libmnnllmapp (com.alibaba.mnnllm.android), which can't be
 * had here. It implements the JNI functions of com.alibaba.mnnllm.android.llm.LlmSession so that
 * the app's on-device code runs as written; it is built for this machine by android.sh
 * (gcc + the JDK's JNI headers) into <build>/native/libmnnllmapp.so.
 *
 * What it does (no model inside):
 *  - initNative reads the merged config it is given (max_new_tokens, llm_model, llm_weight) and
 *    checks that the model files next to config.json exist and are not empty; 0 = load failed.
 *  - submitNative takes the last user turn of a ChatML prompt (or the whole input), streams the
 *    reply "你好，我收到了：<that text>" to the listener one character per token (at most
 *    max_new_tokens), then a null chunk, and returns a HashMap (prompt_len, decode_len, stopped).
 *    The listener returning true, or resetNative from another thread, stops the stream.
 *  - debugInputNative answers {"token_count":N} (one token per character); getDebugInfoNative
 *    reports the session's counters; resetNative and releaseNative work on the session.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct {
    int max_new_tokens;
    volatile int epoch;     /* bumped by reset: a running submit stops at its next token */
    long submit_count;
    long reset_count;
    long last_prompt_len;
    long last_decode_len;
} Session;

#define JNI_FN(name) Java_com_alibaba_mnnllm_android_llm_LlmSession_##name

/* Value of "key" in a flat JSON text: number as text or string contents, copied to out. */
static int json_value(const char *json, const char *key, char *out, size_t out_len) {
    char pattern[128];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = json ? strstr(json, pattern) : NULL;
    if (!p) return 0;
    p = strchr(p + strlen(pattern), ':');
    if (!p) return 0;
    p++;
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    size_t n = 0;
    if (*p == '"') {
        p++;
        while (*p && *p != '"' && n + 1 < out_len) out[n++] = *p++;
    } else {
        while (*p && *p != ',' && *p != '}' && *p != ' ' && *p != '\n' && n + 1 < out_len) out[n++] = *p++;
    }
    out[n] = 0;
    return 1;
}

static int file_ok(const char *dir, const char *name) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return stat(path, &st) == 0 && st.st_size > 0;
}

/* Length in bytes of the (modified) UTF-8 sequence that starts with byte c. */
static int utf8_len(unsigned char c) {
    if (c < 0x80) return 1;
    if ((c & 0xE0) == 0xC0) return 2;
    if ((c & 0xF0) == 0xE0) return 3;
    if ((c & 0xF8) == 0xF0) return 4;
    return 1;
}

static long utf8_count(const char *s) {
    long n = 0;
    while (*s) {
        int len = utf8_len((unsigned char)*s);
        for (int i = 0; i < len && *s; i++) s++;
        n++;
    }
    return n;
}

static jobject box_long(JNIEnv *env, long v) {
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
    return (*env)->CallStaticObjectMethod(env, cls, valueOf, (jlong)v);
}

static jobject box_bool(JNIEnv *env, int v) {
    jclass cls = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(Z)Ljava/lang/Boolean;");
    return (*env)->CallStaticObjectMethod(env, cls, valueOf, (jboolean)(v ? JNI_TRUE : JNI_FALSE));
}

JNIEXPORT jlong JNICALL JNI_FN(initNative)(JNIEnv *env, jobject self, jstring configPath,
                                           jobject history, jstring mergedConfigStr, jstring configJsonStr) {
    (void)self; (void)history; (void)configJsonStr;
    const char *path = (*env)->GetStringUTFChars(env, configPath, NULL);
    const char *merged = (*env)->GetStringUTFChars(env, mergedConfigStr, NULL);

    char dir[4096];
    snprintf(dir, sizeof dir, "%s", path);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0; else snprintf(dir, sizeof dir, ".");

    char model[256] = "llm.mnn", weight[256] = "llm.mnn.weight", value[64];
    json_value(merged, "llm_model", model, sizeof model);
    json_value(merged, "llm_weight", weight, sizeof weight);
    int max_new_tokens = 512;
    if (json_value(merged, "max_new_tokens", value, sizeof value)) max_new_tokens = atoi(value);

    int ok = merged[0] == '{' && file_ok(dir, model) && file_ok(dir, weight) && file_ok(dir, "tokenizer.txt");
    (*env)->ReleaseStringUTFChars(env, configPath, path);
    (*env)->ReleaseStringUTFChars(env, mergedConfigStr, merged);
    if (!ok) return 0;

    Session *s = calloc(1, sizeof(Session));
    s->max_new_tokens = max_new_tokens > 0 ? max_new_tokens : 512;
    return (jlong)(intptr_t)s;
}

JNIEXPORT jobject JNICALL JNI_FN(submitNative)(JNIEnv *env, jobject self, jlong instanceId,
                                               jstring input, jboolean keepHistory, jobject listener) {
    (void)self; (void)keepHistory;
    Session *s = (Session *)(intptr_t)instanceId;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);

    /* the last user turn of a ChatML prompt, else the whole input; trimmed */
    const char *start = text, *end = text + strlen(text);
    const char *tag = "<|im_start|>user\n", *p = text, *found = NULL;
    while ((p = strstr(p, tag)) != NULL) { found = p; p += strlen(tag); }
    if (found) {
        start = found + strlen(tag);
        const char *close = strstr(start, "<|im_end|>");
        if (close) end = close;
    }
    while (start < end && (*start == ' ' || *start == '\n' || *start == '\r' || *start == '\t')) start++;
    while (end > start && (end[-1] == ' ' || end[-1] == '\n' || end[-1] == '\r' || end[-1] == '\t')) end--;

    const char *prefix = "你好，我收到了：";
    size_t reply_len = strlen(prefix) + (size_t)(end - start);
    char *reply = malloc(reply_len + 1);
    memcpy(reply, prefix, strlen(prefix));
    memcpy(reply + strlen(prefix), start, (size_t)(end - start));
    reply[reply_len] = 0;

    s->submit_count++;
    s->last_prompt_len = utf8_count(text);
    int epoch = s->epoch;
    jmethodID onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener),
                                               "onProgress", "(Ljava/lang/String;)Z");
    long decoded = 0;
    int stopped = 0;
    char token[8];
    for (size_t i = 0; i < reply_len && decoded < s->max_new_tokens;) {
        int len = utf8_len((unsigned char)reply[i]);
        if (i + len > reply_len) len = (int)(reply_len - i);
        memcpy(token, reply + i, (size_t)len);
        token[len] = 0;
        i += (size_t)len;
        usleep(2000);
        if (s->epoch != epoch) { stopped = 1; break; }
        jstring chunk = (*env)->NewStringUTF(env, token);
        jboolean stop = (*env)->CallBooleanMethod(env, listener, onProgress, chunk);
        (*env)->DeleteLocalRef(env, chunk);
        decoded++;
        if ((*env)->ExceptionCheck(env)) { stopped = 1; break; }
        if (stop) { stopped = 1; break; }
    }
    if (!stopped && !(*env)->ExceptionCheck(env)) {
        (*env)->CallBooleanMethod(env, listener, onProgress, (jstring)NULL);
    }
    s->last_decode_len = decoded;
    free(reply);
    (*env)->ReleaseStringUTFChars(env, input, text);
    if ((*env)->ExceptionCheck(env)) return NULL;

    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, mapClass, "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "prompt_len"), box_long(env, s->last_prompt_len));
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "decode_len"), box_long(env, decoded));
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "stopped"), box_bool(env, stopped));
    return map;
}

JNIEXPORT void JNICALL JNI_FN(resetNative)(JNIEnv *env, jobject self, jlong instanceId) {
    (void)env; (void)self;
    Session *s = (Session *)(intptr_t)instanceId;
    s->epoch++;
    s->reset_count++;
}

JNIEXPORT void JNICALL JNI_FN(releaseNative)(JNIEnv *env, jobject self, jlong instanceId) {
    (void)env; (void)self;
    free((Session *)(intptr_t)instanceId);
}

JNIEXPORT jstring JNICALL JNI_FN(getDebugInfoNative)(JNIEnv *env, jobject self, jlong instanceId) {
    (void)self;
    Session *s = (Session *)(intptr_t)instanceId;
    char info[256];
    snprintf(info, sizeof info,
             "{\"submit_count\":%ld,\"reset_count\":%ld,\"last_prompt_len\":%ld,\"last_decode_len\":%ld,\"max_new_tokens\":%d}",
             s->submit_count, s->reset_count, s->last_prompt_len, s->last_decode_len, s->max_new_tokens);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jstring JNICALL JNI_FN(debugInputNative)(JNIEnv *env, jobject self, jlong instanceId, jstring input) {
    (void)self; (void)instanceId;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);
    char info[64];
    snprintf(info, sizeof info, "{\"token_count\":%ld}", utf8_count(text));
    (*env)->ReleaseStringUTFChars(env, input, text);
    return (*env)->NewStringUTF(env, info);
}
