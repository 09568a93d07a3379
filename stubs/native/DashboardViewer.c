/* Stand-in for the native engine library "DashboardViewer" (JNI). It replaces the product's native controller:
 * each task's params JSON becomes a request URL on its hostUrl (every param a URL-encoded query parameter) sent back
 * through CControllerProxy.sendRequest, and each reply is handed to CControllerProxy.returnResponse under the Java
 * request id. It remembers each server's sessionState and adds it to tasks that come without one. It renders no
 * graphs. Its cache is a list of what preloads delivered (the items of a preloadSubscription/preloadReport reply
 * with preload=true), kept for one report store folder; a preload tells the server what it holds as cached=cid~utm,… */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXP 128

typedef struct Ent { char *key, *val; struct Ent *next; } Ent;
static Ent *sessions; /* hostUrl -> sessionState */
static Ent *logins;   /* Java request id of a login task -> hostUrl */
static Ent *preloads; /* Java request id of a delivering preload -> project id */
typedef struct Cache { char *pid, *cid, *did, *json; int t, sub; long long utm; struct Cache *next; } Cache;
static Cache *caches;
static char *store; /* the report store folder the caches belong to */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Ent **find(Ent **l, const char *key) {
    while (*l && strcmp((*l)->key, key)) l = &(*l)->next;
    return l;
}

static void put(Ent **l, const char *key, const char *val) {
    Ent **p = find(l, key);
    if (!*p) { *p = calloc(1, sizeof(Ent)); (*p)->key = strdup(key); }
    free((*p)->val);
    (*p)->val = strdup(val);
}

static char *take(Ent **l, const char *key) {
    Ent **p = find(l, key), *e = *p;
    char *v = NULL;
    if (e) { *p = e->next; v = e->val; free(e->key); free(e); }
    return v;
}

/* Skips whitespace, then one JSON value; returns the end of the value. */
static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }

static const char *skip(const char *p) {
    int depth = 0;
    do {
        if (*p == '"') { for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++; if (*p) p++; }
        else if (*p == '{' || *p == '[') { depth++; p++; }
        else if (*p == '}' || *p == ']') { depth--; p++; }
        else if (depth) p++;
        else while (*p && !strchr(",}] \t\r\n", *p)) p++;
    } while (depth > 0 && *p);
    return p;
}

static char *utf8(char *o, unsigned c) {
    if (c < 0x80) *o++ = c;
    else if (c < 0x800) { *o++ = 0xC0 | c >> 6; *o++ = 0x80 | (c & 0x3F); }
    else if (c < 0x10000) { *o++ = 0xE0 | c >> 12; *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F); }
    else { *o++ = 0xF0 | c >> 18; *o++ = 0x80 | (c >> 12 & 0x3F); *o++ = 0x80 | (c >> 6 & 0x3F); *o++ = 0x80 | (c & 0x3F); }
    return o;
}

/* A value's text: a string unescaped, anything else as its JSON text; NULL for null. */
static char *value(const char *p, const char *end) {
    char *r = malloc(end - p + 1), *o = r;
    if (*p != '"') {
        if (end - p == 4 && !strncmp(p, "null", 4)) { free(r); return NULL; }
        memcpy(r, p, end - p); r[end - p] = 0;
        return r;
    }
    for (p++; p < end && *p != '"'; p++) {
        if (*p != '\\') { *o++ = *p; continue; }
        switch (*++p) {
        case 'b': *o++ = '\b'; break;
        case 'f': *o++ = '\f'; break;
        case 'n': *o++ = '\n'; break;
        case 'r': *o++ = '\r'; break;
        case 't': *o++ = '\t'; break;
        case 'u': {
            unsigned c = strtoul((char[]){p[1], p[2], p[3], p[4], 0}, NULL, 16);
            p += 4;
            if (c >= 0xD800 && c < 0xDC00 && p[1] == '\\' && p[2] == 'u') {
                c = 0x10000 + ((c - 0xD800) << 10) + (strtoul((char[]){p[3], p[4], p[5], p[6], 0}, NULL, 16) - 0xDC00);
                p += 6;
            }
            o = utf8(o, c);
            break;
        }
        default: *o++ = *p;
        }
    }
    *o = 0;
    return r;
}

/* Reads the members of a flat JSON object into keys and values; returns their count. */
static int parse(const char *p, char **k, char **v) {
    int n = 0;
    p = ws(p);
    if (*p++ != '{') return 0;
    while (n < MAXP && *(p = ws(p)) == '"') {
        const char *e = skip(p);
        k[n] = value(p, e);
        p = ws(ws(e) + 1);
        e = skip(p);
        v[n++] = value(p, e);
        p = ws(e);
        if (*p == ',') p++;
    }
    return n;
}

static const char *get(char **k, char **v, int n, const char *key) {
    for (int i = 0; i < n; i++) if (!strcmp(k[i], key)) return v[i];
    return NULL;
}

static Cache **cache(const char *pid, const char *cid) {
    Cache **c = &caches;
    while (*c && (strcmp((*c)->pid, pid) || (cid && strcmp((*c)->cid, cid)))) c = &(*c)->next;
    return c;
}

static void drop(Cache **c) {
    Cache *e = *c;
    *c = e->next;
    free(e->pid); free(e->cid); free(e->did); free(e->json); free(e);
}

/* Keeps each item of a preload reply's "items" for the project, each a file done for the progress notification. */
static void keep(JNIEnv *env, jobject self, const char *pid, const char *data) {
    char *k[MAXP], *v[MAXP], *ik[MAXP], *iv[MAXP];
    int n = parse(data, k, v);
    const char *p = get(k, v, n, "items");
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "setPreloadProgress", "(I)V");
    for (p = p && *p == '[' ? ws(p + 1) : ""; *p == '{'; p = ws(p)) {
        const char *e = skip(p);
        int m = parse(p, ik, iv);
        const char *cid = get(ik, iv, m, "cid"), *did = get(ik, iv, m, "did"), *t = get(ik, iv, m, "t"), *utm = get(ik, iv, m, "utm");
        if (cid && did) {
            pthread_mutex_lock(&lock);
            Cache **c = cache(pid, cid);
            if (*c) drop(c);
            *c = calloc(1, sizeof(Cache));
            (*c)->pid = strdup(pid); (*c)->cid = strdup(cid); (*c)->did = strdup(did); (*c)->json = strndup(p, e - p);
            (*c)->t = t ? atoi(t) : 0; (*c)->utm = utm ? atoll(utm) : 0; (*c)->sub = get(ik, iv, m, "sub_id") != NULL;
            pthread_mutex_unlock(&lock);
            (*env)->CallVoidMethod(env, self, progress, 100);
        }
        for (int i = 0; i < m; i++) { free(ik[i]); free(iv[i]); }
        p = ws(e);
        if (*p == ',') p++;
    }
    for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
}

static char *enc(char *o, const char *s) {
    for (; *s; s++) {
        unsigned char c = *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c)) *o++ = c;
        else o += sprintf(o, "%%%02X", c);
    }
    return o;
}

static jclass stringClass(JNIEnv *env) { return (*env)->FindClass(env, "java/lang/String"); }

/* Java String <-> UTF-8 bytes (not the JNI's modified UTF-8). */
static char *bytes(JNIEnv *env, jbyteArray a, jint len) {
    char *b = malloc(len + 1);
    if (a) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) b);
    b[len] = 0;
    return b;
}

static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    jbyteArray a = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, stringClass(env), "getBytes",
        "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
    return bytes(env, a, (*env)->GetArrayLength(env, a));
}

static jstring jstr(JNIEnv *env, const char *s) {
    jsize len = strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) s);
    jclass c = stringClass(env);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V"), a,
        (*env)->NewStringUTF(env, "UTF-8"));
}

static void reply(JNIEnv *env, jobject self, const char *data, jboolean ok, jstring reqId) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "returnResponse",
        "(Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, m, jstr(env, data), ok, (*env)->NewStringUTF(env, ""), reqId);
}

static void request(JNIEnv *env, jobject self, jstring id, jstring reqId, jstring json) {
    char *js = cstr(env, json), *rid = cstr(env, reqId), *k[MAXP], *v[MAXP];
    int n = parse(js, k, v);
    const char *task = get(k, v, n, "taskId"), *host = get(k, v, n, "hostUrl"), *ss = get(k, v, n, "sessionState");
    if (!task) task = "";
    if (strstr(task, "Graph") || !strcmp(task, "renderReportData") || !strcmp(task, "handleUserSingleTap")
        || !strcmp(task, "updateTooltipAfterRotation")) {
        reply(env, self, "{\"message\":\"Graph rendering is not supported.\"}", JNI_FALSE, reqId);
    } else if (!host || !*host) {
        if (!strcmp(task, "getOfflineTransaction")) reply(env, self, "", JNI_TRUE, reqId);
        else reply(env, self, "{\"message\":\"No server for this request.\"}", JNI_FALSE, reqId);
    } else {
        int login = strstr(task, "Login") || !strcmp(task, "changePassword");
        const char *pid = get(k, v, n, "projectID"), *preload = get(k, v, n, "preload");
        size_t size = strlen(host) + 64;
        for (int i = 0; i < n; i++) size += 3 * (strlen(k[i]) + (v[i] ? strlen(v[i]) : 0)) + 2;
        pthread_mutex_lock(&lock);
        char *cached = NULL;
        if (!strncmp(task, "preload", 7) && pid) {
            size_t len = 1;
            for (Cache *c = caches; c; c = c->next) if (!strcmp(c->pid, pid)) len += strlen(c->cid) + 24;
            char *o = cached = calloc(1, len);
            for (Cache *c = caches; c; c = c->next) if (!strcmp(c->pid, pid)) o += sprintf(o, "%s%s~%lld", o > cached ? "," : "", c->cid, c->utm);
            size += 3 * len + 16;
            if (preload && !strcmp(preload, "true")) put(&preloads, rid, pid);
        }
        Ent *known = *find(&sessions, host);
        if (ss && *ss) put(&sessions, host, ss);
        else if (!login && known) size += 3 * strlen(known->val) + 16;
        char *url = malloc(size), *o = url + sprintf(url, "%s", host);
        char sep = strchr(host, '?') ? '&' : '?';
        for (int i = 0; i < n; i++) {
            if (!v[i] || !strcmp(k[i], "hostUrl")) continue;
            *o++ = sep; sep = '&';
            o = enc(o, k[i]); *o++ = '=';
            o = enc(o, v[i]);
        }
        if (!(ss && *ss) && !login && known) { o += sprintf(o, "%csessionState=", sep); o = enc(o, known->val); sep = '&'; }
        if (cached) { o += sprintf(o, "%ccached=", sep); o = enc(o, cached); free(cached); }
        *o = 0;
        if (login) put(&logins, rid, host);
        pthread_mutex_unlock(&lock);
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendRequest",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        jstring empty = (*env)->NewStringUTF(env, "");
        (*env)->CallVoidMethod(env, self, m, id, (*env)->NewStringUTF(env, url), reqId, empty, empty);
        free(url);
    }
    for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    free(js); free(rid);
}

/* A reply for the request id jobId: a login reply's sessionState is kept for its server. */
static void response(JNIEnv *env, jobject self, char *data, jboolean ok, jstring jobId) {
    char *rid = cstr(env, jobId), *k[MAXP], *v[MAXP];
    pthread_mutex_lock(&lock);
    char *host = take(&logins, rid), *pid = take(&preloads, rid);
    if (host && ok) {
        int n = parse(data, k, v);
        const char *ss = get(k, v, n, "sessionState");
        if (ss && *ss) put(&sessions, host, ss);
        for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    }
    pthread_mutex_unlock(&lock);
    if (pid && ok) keep(env, self, pid, data);
    free(host); free(rid); free(pid);
    reply(env, self, data, ok, jobId);
    free(data);
}

JNIEXPORT jobject JNICALL Java_com_ralrerix_android_network_HttpBinaryRequestTransport_createControllerInstance(
    JNIEnv *env, jobject self, jstring config, jbyteArray key, jint keyLength, jboolean forceClear) {
    char *cfg = cstr(env, config), *k[MAXP], *v[MAXP], *gk[MAXP], *gv[MAXP];
    int n = parse(cfg, k, v), m = parse(get(k, v, n, "gnl") ? get(k, v, n, "gnl") : "", gk, gv);
    const char *rsf = get(gk, gv, m, "rsf");
    pthread_mutex_lock(&lock);
    if (forceClear || !store || !rsf || strcmp(store, rsf)) { /* another store (or a new key): none of its caches here */
        while (caches) drop(&caches);
        free(store);
        store = strdup(rsf ? rsf : "");
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    for (int i = 0; i < m; i++) { free(gk[i]); free(gv[i]); }
    free(cfg);
    jclass c = (*env)->FindClass(env, "com/ralrerix/android/CControllerProxy");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_processRequest__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
    JNIEnv *env, jobject self, jstring id, jstring reqId, jstring json, jstring cb, jstring prog) {
    request(env, self, id, reqId, json);
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_processRequest__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_Object_2(
    JNIEnv *env, jobject self, jstring id, jstring reqId, jstring json, jstring cb, jstring prog, jobject extra) {
    request(env, self, id, reqId, json);
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_processData(
    JNIEnv *env, jobject self, jbyteArray data, jint len, jboolean ok, jstring jobId, jstring cb) {
    response(env, self, bytes(env, data, data ? len : 0), ok, jobId);
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_processStreamData(
    JNIEnv *env, jobject self, jobject stream, jint len, jboolean ok, jstring jobId, jstring cb) {
    jbyteArray a = stream ? (*env)->CallObjectMethod(env, stream, (*env)->GetMethodID(env,
        (*env)->GetObjectClass(env, stream), "readAllBytes", "()[B")) : NULL;
    if ((*env)->ExceptionCheck(env)) return;
    response(env, self, bytes(env, a, a ? (*env)->GetArrayLength(env, a) : 0), ok, jobId);
}

JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_cancelRequest(JNIEnv *env, jobject self, jstring reqId) {
    char *rid = cstr(env, reqId);
    pthread_mutex_lock(&lock);
    free(take(&logins, rid));
    free(take(&preloads, rid));
    pthread_mutex_unlock(&lock);
    free(rid);
    return JNI_TRUE;
}

/* The settings calls keep nothing. */
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_changeConfig(JNIEnv *env, jobject self, jstring config) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_destroy(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_setClearOnClose(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_setMaxGridColumns(JNIEnv *env, jobject self, jint n) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_setRequirePasscode(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_checkLinkTargetsCache(JNIEnv *env, jobject self, jstring json, jint doc, jboolean sub) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_checkWebDavCache(JNIEnv *env, jobject self, jstring url, jstring type) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_getWebDavCachedContent(JNIEnv *env, jobject self, jstring url) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_clearWebDavCache(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_doneViewingContentForURL(JNIEnv *env, jobject self, jstring url) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_isCacheItemNewWithURL(JNIEnv *env, jobject self, jstring url, jstring acl) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_setNewRibbonTimeForCacheWithURL(JNIEnv *env, jobject self, jstring url) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_setVisitedForCacheItemWithURL(JNIEnv *env, jobject self, jstring url) { return JNI_FALSE; }

/* The cache: what preloads delivered (see keep). A subscription's cache id is its sub_id, a report's its did. */
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_clearCaches(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    while (caches) drop(&caches);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_removeLiveCache(JNIEnv *env, jobject self, jstring pid, jstring cid) {
    char *p = cstr(env, pid), *c = cstr(env, cid);
    pthread_mutex_lock(&lock);
    if (*cache(p, c)) drop(cache(p, c));
    pthread_mutex_unlock(&lock);
    free(p); free(c);
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_removeProjectCaches(JNIEnv *env, jobject self, jstring pid) {
    char *p = cstr(env, pid);
    pthread_mutex_lock(&lock);
    while (*cache(p, NULL)) drop(cache(p, NULL));
    pthread_mutex_unlock(&lock);
    free(p);
}

/* Lists as JSON the caches of one project (info) or the subscriptions (list); each entry's text is malloc'd. */
static jstring listing(JNIEnv *env, const char *pid) {
    size_t size = 32;
    pthread_mutex_lock(&lock);
    for (Cache *c = caches; c; c = c->next) size += strlen(c->json) + strlen(c->pid) + strlen(c->cid) + strlen(c->did) + 128;
    char *out = malloc(size), *o = out + sprintf(out, pid ? "[" : "{\"items\":[");
    for (Cache *c = caches; c; c = c->next) {
        const char *sep = o[-1] == '[' ? "" : ",";
        if (pid && !strcmp(c->pid, pid))
            o += sprintf(o, "%s{\"obId\":\"%s\",\"obTp\":%d,\"prId\":\"%s\",\"ci\":{\"cid\":\"%s\",\"tp\":%d,\"utm\":%lld}}",
                sep, c->did, c->t, c->pid, c->cid, c->t, c->utm);
        else if (!pid && c->sub) o += sprintf(o, "%s{\"pid\":\"%s\",%s", sep, c->pid, c->json + 1);
    }
    pthread_mutex_unlock(&lock);
    strcpy(o, pid ? "]" : "]}");
    jstring r = jstr(env, out);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_getCacheInfoList(JNIEnv *env, jobject self, jstring pid) {
    char *p = cstr(env, pid);
    jstring r = listing(env, p);
    free(p);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_getSubscriptionListJSON(JNIEnv *env, jobject self) {
    return listing(env, NULL);
}

/* The cache of a project's object: by its cache id (isCached: a sub_id or a report's did) or by document (getCachedTime). */
static Cache *lookup(JNIEnv *env, jstring pid, jstring id, int byDid) {
    char *p = cstr(env, pid), *i = cstr(env, id);
    Cache *c = caches;
    while (c && (strcmp(c->pid, p) || strcmp(byDid ? c->did : c->cid, i))) c = c->next;
    free(p); free(i);
    return c;
}

JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_isCached(JNIEnv *env, jobject self, jstring pid, jstring id, jint mode, jboolean offline, jboolean sub) {
    pthread_mutex_lock(&lock);
    jboolean r = lookup(env, pid, id, 0) != NULL;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jlong JNICALL Java_com_ralrerix_android_CControllerProxy_getCachedTime(JNIEnv *env, jobject self, jstring pid, jstring did, jint mode, jboolean offline, jboolean sub) {
    pthread_mutex_lock(&lock);
    Cache *c = lookup(env, pid, did, 1);
    jlong r = c ? c->utm : 0;
    pthread_mutex_unlock(&lock);
    return r;
}

/* Integration-test timing marks: nothing records them. */
JNIEXPORT void JNICALL Java_com_ralrerix_android_utils_IntegrationTestHelper_setMode(JNIEnv *env, jclass c, jint mode) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_utils_IntegrationTestHelper_startTask(JNIEnv *env, jclass c, jstring name) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_utils_IntegrationTestHelper_endTask(JNIEnv *env, jclass c, jstring name) {}
