/*
 * Stand-in for edge_chat, the on-device model runtime (MNN 3.5.0) behind JniEdgeChatEngine.
 * It speaks EdgeChatProtocol's edge-chat-v1 JSON: probe, load (the model's config.json must
 * exist), generate (started, one delta per token, completed; the text is the request's last user
 * message, one code point a token, at most maxOutputTokens), cancel and unload. It reads and
 * writes JSON through org.json, which every Android runtime holds.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define VERSION "edge-chat-v1"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int loaded;
static int loadedMaxOutputTokens;
static jstring activeRunId; /* global ref while a run is active */
static int cancelRequested;

static jclass jsonClass(JNIEnv *env) { return (*env)->FindClass(env, "org/json/JSONObject"); }

static jobject parse(JNIEnv *env, jstring raw) {
    jclass c = jsonClass(env);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V"), raw);
}

static jobject newJson(JNIEnv *env) {
    jclass c = jsonClass(env);
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jstring v = (*env)->NewStringUTF(env, VERSION);
    (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, "put",
        "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;"), (*env)->NewStringUTF(env, "schemaVersion"), v);
    return o;
}

static void put(JNIEnv *env, jobject o, const char *key, jobject value) {
    (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, jsonClass(env), "put",
        "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;"), (*env)->NewStringUTF(env, key), value);
}

static void putText(JNIEnv *env, jobject o, const char *key, const char *value) {
    put(env, o, key, (*env)->NewStringUTF(env, value));
}

static void putBool(JNIEnv *env, jobject o, const char *key, jboolean value) {
    (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, jsonClass(env), "put",
        "(Ljava/lang/String;Z)Lorg/json/JSONObject;"), (*env)->NewStringUTF(env, key), value);
}

static void putLong(JNIEnv *env, jobject o, const char *key, jlong value) {
    (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, jsonClass(env), "put",
        "(Ljava/lang/String;J)Lorg/json/JSONObject;"), (*env)->NewStringUTF(env, key), value);
}

static void putError(JNIEnv *env, jobject o, const char *code, const char *message) {
    jobject error = (*env)->NewObject(env, jsonClass(env), (*env)->GetMethodID(env, jsonClass(env), "<init>", "()V"));
    putText(env, error, "code", code);
    putText(env, error, "message", message);
    put(env, o, "error", error);
}

static jobject get(JNIEnv *env, jobject o, const char *method, const char *sig, const char *key) {
    return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), method, sig),
        (*env)->NewStringUTF(env, key));
}

static jstring optString(JNIEnv *env, jobject o, const char *key) {
    return get(env, o, "optString", "(Ljava/lang/String;)Ljava/lang/String;", key);
}

static jint optInt(JNIEnv *env, jobject o, const char *key) {
    return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, jsonClass(env), "optInt", "(Ljava/lang/String;)I"),
        (*env)->NewStringUTF(env, key));
}

static int equalsText(JNIEnv *env, jstring value, const char *expected) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int same = strcmp(chars, expected) == 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return same;
}

static jstring text(JNIEnv *env, jobject o) {
    return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, jsonClass(env), "toString", "()Ljava/lang/String;"));
}

static long long nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

JNIEXPORT jstring JNICALL
Java_com_telretor_battery_app_driver_JniEdgeChatEngine_nativeProbeJson(JNIEnv *env, jobject self, jstring request) {
    jobject response = newJson(env);
    int ok = equalsText(env, optString(env, parse(env, request), "schemaVersion"), VERSION);
    putBool(env, response, "ok", ok);
    putBool(env, response, "available", ok);
    if (!ok) putText(env, response, "reason", "Unsupported schemaVersion");
    jobject runtime = newJson(env);
    putText(env, runtime, "name", "MNN");
    putText(env, runtime, "version", "3.5.0");
    put(env, response, "runtime", runtime);
    return text(env, response);
}

JNIEXPORT jstring JNICALL
Java_com_telretor_battery_app_driver_JniEdgeChatEngine_nativeLoadJson(JNIEnv *env, jobject self, jstring raw) {
    jobject request = parse(env, raw);
    jobject response = newJson(env);
    jstring configPath = optString(env, request, "modelConfigPath");
    const char *path = (*env)->GetStringUTFChars(env, configPath, NULL);
    int found = path[0] != '\0' && access(path, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, configPath, path);
    putBool(env, response, "ok", found);
    if (!found) {
        putText(env, response, "status", "failed");
        putError(env, response, "model_config_missing", "Model config.json not found");
        return text(env, response);
    }
    pthread_mutex_lock(&lock);
    loaded = 1;
    loadedMaxOutputTokens = optInt(env, request, "maxOutputTokens");
    pthread_mutex_unlock(&lock);
    putText(env, response, "status", "loaded");
    return text(env, response);
}

static int emit(JNIEnv *env, jobject callback, jobject event) {
    jmethodID onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onEvent", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, callback, onEvent, text(env, event));
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jobject event(JNIEnv *env, jstring runId, const char *type) {
    jobject e = newJson(env);
    put(env, e, "runId", runId);
    putText(env, e, "type", type);
    return e;
}

static jint fail(JNIEnv *env, jobject callback, jstring runId, const char *code, const char *message, jint status) {
    jobject e = event(env, runId, "error");
    putError(env, e, code, message);
    emit(env, callback, e);
    return status;
}

/* The last user message's text, or NULL. */
static jstring lastUserMessage(JNIEnv *env, jobject request) {
    jobject messages = get(env, request, "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;", "messages");
    if (messages == NULL) return NULL;
    jclass arrayClass = (*env)->GetObjectClass(env, messages);
    jint count = (*env)->CallIntMethod(env, messages, (*env)->GetMethodID(env, arrayClass, "length", "()I"));
    jmethodID at = (*env)->GetMethodID(env, arrayClass, "optJSONObject", "(I)Lorg/json/JSONObject;");
    for (jint i = count - 1; i >= 0; i--) {
        jobject message = (*env)->CallObjectMethod(env, messages, at, i);
        if (message != NULL && equalsText(env, optString(env, message, "role"), "user")) {
            return optString(env, message, "content");
        }
    }
    return NULL;
}

static void setActive(JNIEnv *env, jstring runId) {
    pthread_mutex_lock(&lock);
    if (activeRunId != NULL) (*env)->DeleteGlobalRef(env, activeRunId);
    activeRunId = runId == NULL ? NULL : (*env)->NewGlobalRef(env, runId);
    cancelRequested = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_telretor_battery_app_driver_JniEdgeChatEngine_nativeGenerateJson(
    JNIEnv *env, jobject self, jstring raw, jobject callback) {
    long long startedAt = nowMs();
    jobject request = parse(env, raw);
    if ((*env)->ExceptionCheck(env)) return 2;
    jstring runId = optString(env, request, "runId");
    pthread_mutex_lock(&lock);
    int isLoaded = loaded, limit = loadedMaxOutputTokens;
    pthread_mutex_unlock(&lock);
    if (!equalsText(env, optString(env, request, "schemaVersion"), VERSION)) {
        return fail(env, callback, runId, "unsupported_schema", "Unsupported schemaVersion", 2);
    }
    if (!isLoaded) return fail(env, callback, runId, "model_not_loaded", "No model is loaded", 3);
    jstring prompt = lastUserMessage(env, request);
    jint maxTokens = optInt(env, request, "maxOutputTokens");
    if (limit > 0 && limit < maxTokens) maxTokens = limit;
    if (prompt == NULL || (*env)->GetStringLength(env, prompt) == 0 || maxTokens < 1) {
        return fail(env, callback, runId, "invalid_request", "A user message and maxOutputTokens are required", 2);
    }

    setActive(env, runId);
    jint status = 0;
    if (emit(env, callback, event(env, runId, "started")) != 0) status = 1;
    jsize length = (*env)->GetStringLength(env, prompt);
    const jchar *chars = (*env)->GetStringChars(env, prompt, NULL);
    jsize end = 0;
    for (jint tokens = 0; status == 0 && end < length && tokens < maxTokens; tokens++) {
        pthread_mutex_lock(&lock);
        int cancelled = cancelRequested;
        pthread_mutex_unlock(&lock);
        if (cancelled) {
            status = fail(env, callback, runId, "cancelled", "Generation was cancelled", 4);
            break;
        }
        jsize start = end++;
        if (end < length && chars[start] >= 0xD800 && chars[start] <= 0xDBFF) end++;
        (*env)->PushLocalFrame(env, 16);
        jobject delta = event(env, runId, "delta");
        put(env, delta, "delta", (*env)->NewString(env, chars + start, end - start));
        if (emit(env, callback, delta) != 0) status = 1;
        (*env)->PopLocalFrame(env, NULL);
    }
    if (status == 0) {
        jobject completed = event(env, runId, "completed");
        put(env, completed, "content", (*env)->NewString(env, chars, end));
        putLong(env, completed, "elapsedMs", nowMs() - startedAt);
        if (emit(env, callback, completed) != 0) status = 1;
    }
    (*env)->ReleaseStringChars(env, prompt, chars);
    setActive(env, NULL);
    return status;
}

JNIEXPORT jint JNICALL
Java_com_telretor_battery_app_driver_JniEdgeChatEngine_nativeCancel(JNIEnv *env, jobject self, jstring runId) {
    pthread_mutex_lock(&lock);
    int active = activeRunId != NULL &&
        (*env)->CallBooleanMethod(env, activeRunId, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, runId),
            "equals", "(Ljava/lang/Object;)Z"), runId);
    if (active) cancelRequested = 1;
    pthread_mutex_unlock(&lock);
    return active ? 0 : 1;
}

JNIEXPORT void JNICALL
Java_com_telretor_battery_app_driver_JniEdgeChatEngine_nativeUnload(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    loaded = 0;
    loadedMaxOutputTokens = 0;
    pthread_mutex_unlock(&lock);
}
