/* Stand-in for the native engine library "DashboardViewer" (JNI). It replaces the product's native controller:
 * each task's params JSON becomes a request URL on its hostUrl (every param a URL-encoded query parameter) sent back
 * through CControllerProxy.sendRequest, and each reply is handed to CControllerProxy.returnResponse under the Java
 * request id. It remembers each server's sessionState and adds it to tasks that come without one. A photo a task's
 * value marks as a local file (##mstr_signature_image_path##PATH) is uploaded first and replaced by its path on the
 * server (CControllerProxy.uploadImage); multimedia content (wcDataService) is kept as files (see cached). It draws graphs
 * from their slices (see draw). Its cache is a list of what preloads delivered (the items of a preloadSubscription/preloadReport reply
 * with preload=true), kept for one report store folder; a preload tells the server what it holds as cached=cid~utm,…
 * and so does a run that may be shown from the cache (csp=true); a cache that checkCache finds outdated is dropped.
 * Offline, it keeps what the app does to input fields and the submits in a queue (see hold) that it hands over later. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAXP 128

typedef struct Ent { char *key, *val; struct Ent *next; } Ent;
static Ent *sessions; /* hostUrl -> sessionState */
static Ent *logins;   /* Java request id of a login task -> hostUrl */
static Ent *preloads; /* Java request id of a delivering preload -> project id */
static Ent *checks;   /* Java request id of a checkCache task -> the cache id it asks about */
static Ent *webdavs;  /* Java request id of a wcDataService task -> its content url */
static Ent *contents; /* content url -> the file that holds its content */
static Ent *viewed;   /* content url -> "" once viewed since its download */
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

/* A value with photos the app marks as local files (MARK then the path, up to a JSON string's end): each is uploaded
 * through CControllerProxy.uploadImage and replaced by the path on the server it answers (kept when that fails). */
static const char MARK[] = "##mstr_signature_image_path##";

static char *uploaded(JNIEnv *env, jobject self, const char *val, const char *host, const char *ss) {
    jmethodID up = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "uploadImage",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    size_t cap = strlen(val) + 1;
    char *out = malloc(cap), *o = out;
    const char *p = val, *m;
    while ((m = strstr(p, MARK))) {
        const char *e = m + strlen(MARK);
        char *path = malloc(strlen(e) + 1), *q = path;
        for (; *e && *e != '"'; e++) { if (*e == '\\' && e[1]) e++; *q++ = *e; }
        *q = 0;
        jstring r = (*env)->CallObjectMethod(env, self, up, jstr(env, path), jstr(env, host), jstr(env, ss));
        char *file = r ? cstr(env, r) : strndup(m, e - m);
        size_t at = o - out;
        out = realloc(out, cap += strlen(file) + (m - p));
        o = out + at;
        memcpy(o, p, m - p); o += m - p;
        o = stpcpy(o, file);
        free(path); free(file);
        p = e;
    }
    strcpy(o, p);
    return out;
}

static void reply(JNIEnv *env, jobject self, const char *data, jboolean ok, jstring reqId) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "returnResponse",
        "(Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, m, jstr(env, data), ok, (*env)->NewStringUTF(env, ""), reqId);
}

/* Offline transactions: what the app does to input fields while offline stays here, the device's queue. Changes wait
 * per document pool id; a submit (DocTransaction, actions 8) makes them one queued transaction of its project and
 * document (the one the device got under the request's message id), under a timestamp. getOfflineTransaction and
 * deleteOfflineTransaction answer from the queue; submitOfflineTransaction (a project's) and editOfflineTransaction
 * (one) hand queued transactions to the server as transactions=[{timestamp, did, requests: [params…]}]; a handed-over
 * one leaves the queue unless the reply names its timestamp in "failed". */
typedef struct Held { char *pid, *did, *name, *ts, *reqs; int failed; struct Held *next; } Held;
static Held *outbox;
static Ent *drafts;    /* document pool id -> its held change requests, each ",{params}" */
static Ent *docs;      /* message id -> document id \x1f name, from the documents the device got */
static Ent *runs;      /* Java request id of a task that replies a document -> "" */
static Ent *handovers; /* Java request id of a hand-over -> 'P' project id or 'T' timestamp */

static char *cat(const char *a, const char *b, const char *c) {
    char *r = malloc(strlen(a) + strlen(b) + strlen(c) + 1);
    return strcat(strcat(strcpy(r, a), b), c);
}

static void unhold(Held **h) {
    Held *e = *h;
    *h = e->next;
    free(e->pid); free(e->did); free(e->name); free(e->ts); free(e->reqs); free(e);
}

/* Holds an offline change or submit (the lock held); returns the reply. */
static const char *hold(const char *task, char **k, char **v, int n, const char *js) {
    const char *pool = get(k, v, n, "currentDocument"), *actions = get(k, v, n, "actions"), *ts = get(k, v, n, "timestamp");
    const char *mid = get(k, v, n, "messageID"), *pid = get(k, v, n, "projectID");
    Ent *draft = *find(&drafts, pool ? pool : "");
    if (!strcmp(task, "changeData") || !strcmp(task, "markRow")) {
        char *r = cat(draft ? draft->val : "", ",", js);
        put(&drafts, pool ? pool : "", r);
        free(r);
        return "{}";
    }
    if (strcmp(task, "DocTransaction")) return "{}";
    char *changes = take(&drafts, pool ? pool : ""), now[24];
    if (!actions || strcmp(actions, "8")) { free(changes); return "{}"; }
    if (!ts) { /* the app's form, yyyy-MM-dd-HH-mm-ss local time, a second apart from the last one */
        static time_t last;
        last = time(NULL) > last ? time(NULL) : last + 1;
        strftime(now, sizeof now, "%Y-%m-%d-%H-%M-%S", localtime(&last));
        ts = now;
    }
    Held **h = &outbox;
    while (*h && strcmp((*h)->ts, ts)) h = &(*h)->next;
    if (*h) unhold(h);
    while (*h) h = &(*h)->next;
    Ent *doc = mid ? *find(&docs, mid) : NULL;
    char *sep = doc ? strchr(doc->val, '\x1f') : NULL;
    *h = calloc(1, sizeof(Held));
    (*h)->did = sep ? strndup(doc->val, sep - doc->val) : strdup("");
    (*h)->name = strdup(sep ? sep + 1 : "");
    (*h)->pid = strdup(pid ? pid : "");
    (*h)->ts = strdup(ts);
    (*h)->reqs = cat(changes ? changes : "", ",", js);
    free(changes);
    return "{\"offln\":true}";
}

/* The queue as getOfflineTransaction gives it: {project id: {document id: {name, pending: [{timestamp}], failed}}}. */
static char *queued(void) {
    size_t size = 8;
    for (Held *e = outbox; e; e = e->next) size += strlen(e->pid) + strlen(e->did) + 2 * strlen(e->name) + strlen(e->ts) + 96;
    char *out = malloc(size), *o = out;
    *o++ = '{';
    for (Held *e = outbox, *f; e; e = e->next) {
        for (f = outbox; f != e && strcmp(f->pid, e->pid); f = f->next);
        if (f != e) continue;
        o += sprintf(o, "%s\"%s\":{", o[-1] == '{' ? "" : ",", e->pid);
        for (Held *d = e; d; d = d->next) {
            for (f = e; f != d && (strcmp(f->pid, d->pid) || strcmp(f->did, d->did)); f = f->next);
            if (f != d || strcmp(d->pid, e->pid)) continue;
            o += sprintf(o, "%s\"%s\":{\"name\":\"", o[-1] == '{' ? "" : ",", d->did);
            for (const char *c = d->name; *c; c++) { if (*c == '"' || *c == '\\') *o++ = '\\'; *o++ = *c; }
            for (int failed = 0; failed < 2; failed++) {
                o += sprintf(o, failed ? "],\"failed\":[" : "\",\"pending\":[");
                for (Held *t = d; t; t = t->next) {
                    if (!strcmp(t->pid, d->pid) && !strcmp(t->did, d->did) && t->failed == failed)
                        o += sprintf(o, "%s{\"timestamp\":\"%s\"}", o[-1] == '[' ? "" : ",", t->ts);
                }
            }
            o += sprintf(o, "]}");
        }
        *o++ = '}';
    }
    strcpy(o, "}");
    return out;
}

/* A project's queued transactions (pid) or one (ts) as the hand-over's transactions parameter. */
static char *handover(const char *pid, const char *ts) {
    size_t size = 4;
    for (Held *e = outbox; e; e = e->next) size += strlen(e->reqs) + strlen(e->did) + strlen(e->ts) + 64;
    char *out = malloc(size), *o = out;
    *o++ = '[';
    for (Held *e = outbox; e; e = e->next) {
        if (pid ? strcmp(e->pid, pid) : strcmp(e->ts, ts)) continue;
        o += sprintf(o, "%s{\"timestamp\":\"%s\",\"did\":\"%s\",\"requests\":[%s]}", o[-1] == '[' ? "" : ",", e->ts, e->did, e->reqs + 1);
    }
    strcpy(o, "]");
    return out;
}

/* After a reply (the lock held): a document's id and name kept under its message id; handed-over transactions leave. */
static void offlineReply(const char *rid, const char *data, jboolean ok) {
    char *run = take(&runs, rid), *over = take(&handovers, rid), *k[MAXP], *v[MAXP];
    int n = (run || over) && ok ? parse(data, k, v) : 0;
    const char *oid = get(k, v, n, "oid"), *name = get(k, v, n, "n"), *mid = get(k, v, n, "mid"), *failed = get(k, v, n, "failed");
    if (run && oid && mid) {
        char *doc = cat(oid, "\x1f", name ? name : "");
        put(&docs, mid, doc);
        free(doc);
    }
    for (Held **h = &outbox; over && ok && *h;) {
        char quoted[32];
        snprintf(quoted, sizeof quoted, "\"%s\"", (*h)->ts);
        if (strcmp(*over == 'P' ? (*h)->pid : (*h)->ts, over + 1)) h = &(*h)->next;
        else if (failed && strstr(failed, quoted)) { (*h)->failed = 1; h = &(*h)->next; }
        else unhold(h);
    }
    for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    free(run); free(over);
}

/* Graphs: getRWGraphImage (a report's: getReportGraphImage), handleUserSingleTap and getGraphElementPosition go to the
 * server, which answers with the graph's slice ({"n": row names, "v": values, "f": their text, "tks": the targets of a
 * graph used as a selector}); draw makes the reply from it: a bar per value across the graph's width, the tallest 10 px
 * below the top, the names in the 24 px below the bars. The image tasks get the bars as the drawing instructions the
 * app's GraphViewer plays on its canvas, handleUserSingleTap the bar at x, y as a tooltip area (with the targets when
 * selectable), getGraphElementPosition the centre of the bar named rowNameWithDepth0 (at the size the graph was last
 * drawn, kept by node key). applyGraphSelectorAction goes to the server with the index of the bar drawn at x, y as bar
 * (its control key is its node key). The background checks answer "transparent", which makes the app draw on its own
 * canvas: the tasks of drawing into a surface (getRWGraphCreated / getReportCreated, renderGraphData / renderReportData)
 * are refused, and stopGraphRendering finds no rendering to stop. */
static Ent *graphs; /* Java request id of a graph task drawn here -> its params JSON */
static Ent *sizes;  /* graph node key -> "width height bars" it was last drawn at */

static int drawn(const char *task) {
    return !strcmp(task, "getRWGraphImage") || !strcmp(task, "getReportGraphImage") || !strcmp(task, "handleUserSingleTap")
        || !strcmp(task, "getGraphElementPosition");
}

/* The index of the bar at x, y of n bars drawn at W x H (see draw), -1 for none. */
static int hit(int n, int W, int H, double x, double y) {
    double slot = n ? (double) W / n : 0;
    int i = slot > 0 && x >= 0 ? (int) (x / slot) : -1;
    return i >= 0 && i < n && x >= slot * (i + 0.2) && x <= slot * (i + 0.8) && y >= 0 && y <= H - 24 ? i : -1;
}

/* A JSON array's items as malloc'd texts (at most max); returns their count. */
static int items(const char *p, char **out, int max) {
    int n = 0;
    for (p = p && *p == '[' ? ws(p + 1) : ""; *p && *p != ']' && n < max; p = ws(p)) {
        const char *e = skip(p);
        out[n++] = value(p, e);
        p = ws(e);
        if (*p == ',') p++;
    }
    return n;
}

static char *esc(char *o, const char *s) {
    for (; s && *s; s++) { if (*s == '"' || *s == '\\') *o++ = '\\'; *o++ = *s; }
    return o;
}

static char *draw(const char *params, const char *data) {
    char *pk[MAXP], *pv[MAXP], *k[MAXP], *v[MAXP], *names[MAXP], *vals[MAXP] = {0}, *texts[MAXP] = {0};
    int pn = parse(params, pk, pv), m = parse(data, k, v), n = items(get(k, v, m, "n"), names, MAXP);
    items(get(k, v, m, "v"), vals, n);
    items(get(k, v, m, "f"), texts, n);
    const char *task = get(pk, pv, pn, "taskId"), *row = get(pk, pv, pn, "rowNameWithDepth0"), *w = get(pk, pv, pn, "width"),
        *h = get(pk, pv, pn, "height"), *x = get(pk, pv, pn, "x"), *y = get(pk, pv, pn, "y"), *tks = get(k, v, m, "tks"),
        *selectable = get(pk, pv, pn, "selectable");
    if (!w) w = get(pk, pv, pn, "availableWidth"), h = get(pk, pv, pn, "availableHeight");
    int image = !strcmp(task, "getRWGraphImage") || !strcmp(task, "getReportGraphImage"), tap = !strcmp(task, "handleUserSingleTap"),
        W = w ? atoi(w) : 0, H = h ? atoi(h) : 0;
    const char *key = get(pk, pv, pn, image ? "nodeKey" : "nodekey");
    char size[48];
    pthread_mutex_lock(&lock);
    if (image && key) { snprintf(size, sizeof size, "%d %d %d", W, H, n); put(&sizes, key, size); }
    else if (key && *find(&sizes, key)) sscanf((*find(&sizes, key))->val, "%d %d", &W, &H);
    pthread_mutex_unlock(&lock);
    double max = 0, slot = n ? (double) W / n : 0, base = H - 24;
    int at = tap && x && y ? hit(n, W, H, atof(x), atof(y)) : -1;
    size_t room = 512 + (tks ? 2 * strlen(tks) : 0);
    for (int i = 0; i < n; i++) {
        if (vals[i] && atof(vals[i]) > max) max = atof(vals[i]);
        room += 2 * (strlen(names[i]) + (texts[i] ? strlen(texts[i]) : 0)) + 256;
    }
    char *out = malloc(room), *o = out;
    if (image) o += sprintf(o, "{\"graphType\":1,\"GW\":%d,\"GH\":%d,\"FormatList\":[{\"FormatType\":2,\"FillType\":0,\"Alpha\":255,"
        "\"SimpleColor\":{\"R\":31,\"G\":119,\"B\":180}},{\"FormatType\":3,\"Alpha\":255,\"Color\":{\"R\":0,\"G\":0,\"B\":0},\"Size\":12,"
        "\"Name\":\"normal\"}],\"UnitList\":[{\"IsAnimated\":0,\"InstructionList\":[", W, H);
    else strcpy(out, tap ? "{\"Areas\":[" : "{}"), o += strlen(out);
    for (int i = 0; i < n; i++) {
        double bw = slot * 0.6, left = slot * (i + 0.2), bh = max > 0 && vals[i] ? (base - 10) * atof(vals[i]) / max : 0, top = base - bh;
        if (image) {
            o += sprintf(o, "%s{\"Ins\":101},{\"Ins\":121,\"X\":%.1f,\"Y\":%.1f,\"W\":%.1f,\"H\":%.1f},{\"Ins\":501,\"Format\":0,\"DarkerFactor\":1},"
                "{\"Ins\":701,\"Format\":1,\"StartPoint\":{\"X\":%.1f,\"Y\":%d},\"Text\":\"", i ? "," : "", left, top, bw, bh, left, H - 8);
            o = stpcpy(esc(o, names[i]), "\"}");
        } else if (i == at) {
            o += sprintf(o, "{\"OID\":0,\"SID\":0,\"GID\":%d,\"Shape\":7,\"Coords\":[%.1f,%.1f,%.1f,%.1f],\"Point\":{\"X\":%d,\"Y\":%d},"
                "\"Selectable\":1,\"SC\":\"1f77b4\",\"Text\":\"", i, left, top, left + bw, base, (int) (left + bw / 2), (int) top);
            o = stpcpy(esc(stpcpy(esc(o, names[i]), "<br/>"), texts[i]), "\"}");
        } else if (!image && !tap && row && !strcmp(row, names[i])) {
            sprintf(out, "{\"x\":%d,\"y\":%d}", (int) (left + bw / 2), (int) (top + bh / 2));
        }
    }
    if (tap && at >= 0 && tks && selectable && !strcmp(selectable, "true")) o = stpcpy(esc(stpcpy(o, "],\"tks\":\""), tks), "\"}");
    else if (image || tap) strcpy(o, image ? "]}]}" : "]}");
    for (int i = 0; i < n; i++) { free(names[i]); free(vals[i]); free(texts[i]); }
    for (int i = 0; i < pn; i++) { free(pk[i]); free(pv[i]); }
    for (int i = 0; i < m; i++) { free(k[i]); free(v[i]); }
    return out;
}

static void request(JNIEnv *env, jobject self, jstring id, jstring reqId, jstring json) {
    char *js = cstr(env, json), *rid = cstr(env, reqId), *k[MAXP], *v[MAXP];
    int n = parse(js, k, v);
    const char *task = get(k, v, n, "taskId"), *host = get(k, v, n, "hostUrl"), *ss = get(k, v, n, "sessionState");
    if (!task) task = "";
    const char *offline = get(k, v, n, "offline");
    if (offline && !strcmp(offline, "true") && (!strcmp(task, "changeData") || !strcmp(task, "markRow")
        || !strcmp(task, "validateTransaction") || !strcmp(task, "DocTransaction"))) {
        pthread_mutex_lock(&lock);
        const char *r = hold(task, k, v, n, js);
        pthread_mutex_unlock(&lock);
        reply(env, self, r, JNI_TRUE, reqId);
    } else if (!strcmp(task, "getOfflineTransaction") || !strcmp(task, "deleteOfflineTransaction")) {
        const char *gone = get(k, v, n, "timeStamp");
        pthread_mutex_lock(&lock);
        for (Held **h = &outbox; gone && *h;) {
            char *list = cat("\x1f", gone, "\x1f"), *one = cat("\x1f", (*h)->ts, "\x1f");
            if (strstr(list, one)) unhold(h); else h = &(*h)->next;
            free(list); free(one);
        }
        char *r = queued();
        pthread_mutex_unlock(&lock);
        reply(env, self, gone ? "{}" : r, JNI_TRUE, reqId);
        free(r);
    } else if (!strcmp(task, "checkRWGraphBackgroundTransparent") || !strcmp(task, "checkReportBackgroundTransparent")) {
        reply(env, self, "{\"transparent\":\"1\"}", JNI_TRUE, reqId);
    } else if (!strcmp(task, "stopGraphRendering")) {
        reply(env, self, "{}", JNI_TRUE, reqId);
    } else if ((strstr(task, "Graph") && !drawn(task) && strcmp(task, "applyGraphSelectorAction")) || !strcmp(task, "renderReportData")
        || !strcmp(task, "getReportCreated") || !strcmp(task, "updateTooltipAfterRotation")) {
        reply(env, self, "{\"message\":\"Graph rendering is not supported.\"}", JNI_FALSE, reqId);
    } else if (!host || !*host) {
        reply(env, self, "{\"message\":\"No server for this request.\"}", JNI_FALSE, reqId);
    } else {
        for (int i = 0; i < n; i++) {
            if (!v[i] || !strstr(v[i], MARK)) continue;
            pthread_mutex_lock(&lock);
            Ent *s = *find(&sessions, host);
            char *session = strdup(ss && *ss ? ss : s ? s->val : "");
            pthread_mutex_unlock(&lock);
            char *nv = uploaded(env, self, v[i], host, session);
            free(v[i]); free(session);
            v[i] = nv;
        }
        int login = strstr(task, "Login") || !strcmp(task, "changePassword");
        const char *pid = get(k, v, n, "projectID"), *preload = get(k, v, n, "preload"), *csp = get(k, v, n, "csp");
        size_t size = strlen(host) + 64;
        for (int i = 0; i < n; i++) size += 3 * (strlen(k[i]) + (v[i] ? strlen(v[i]) : 0)) + 2;
        pthread_mutex_lock(&lock);
        char *cached = NULL;
        if ((!strncmp(task, "preload", 7) || (csp && !strcmp(csp, "true"))) && pid) {
            size_t len = 1;
            for (Cache *c = caches; c; c = c->next) if (!strcmp(c->pid, pid)) len += strlen(c->cid) + 24;
            char *o = cached = calloc(1, len);
            for (Cache *c = caches; c; c = c->next) if (!strcmp(c->pid, pid)) o += sprintf(o, "%s%s~%lld", o > cached ? "," : "", c->cid, c->utm);
            size += 3 * len + 16;
            if (preload && !strcmp(preload, "true")) put(&preloads, rid, pid);
        }
        char *extra = NULL;
        if (!strcmp(task, "submitOfflineTransaction") || !strcmp(task, "editOfflineTransaction")) {
            const char *of = *task == 's' ? get(k, v, n, "projectId") : get(k, v, n, "timeStamp");
            char *key = cat(*task == 's' ? "P" : "T", of ? of : "", "");
            extra = handover(*task == 's' ? key + 1 : NULL, key + 1);
            size += 3 * strlen(extra) + 16;
            put(&handovers, rid, key);
            free(key);
        }
        if (!strcmp(task, "androidRWExecute") || !strcmp(task, "getDocumentJSON") || !strcmp(task, "editOfflineTransaction")) put(&runs, rid, "");
        int bar = -1, W, H, bars;
        Ent *drawnAt = !strcmp(task, "applyGraphSelectorAction") && get(k, v, n, "ctrlKeys") ? *find(&sizes, get(k, v, n, "ctrlKeys")) : NULL;
        if (drawnAt && get(k, v, n, "x") && get(k, v, n, "y") && sscanf(drawnAt->val, "%d %d %d", &W, &H, &bars) == 3) {
            bar = hit(bars, W, H, atof(get(k, v, n, "x")), atof(get(k, v, n, "y")));
            size += 16;
        }
        if (!strcmp(task, "checkCache") && get(k, v, n, "cid")) put(&checks, rid, get(k, v, n, "cid"));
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
        if (cached) { o += sprintf(o, "%ccached=", sep); o = enc(o, cached); free(cached); sep = '&'; }
        if (bar >= 0) { o += sprintf(o, "%cbar=%d", sep, bar); sep = '&'; }
        if (extra) { o += sprintf(o, "%ctransactions=", sep); o = enc(o, extra); free(extra); }
        *o = 0;
        if (login) put(&logins, rid, host);
        if (!strcmp(task, "wcDataService")) {
            char *urls[1] = {NULL};
            if (items(get(k, v, n, "contentUrls"), urls, 1)) put(&webdavs, rid, urls[0]);
            free(urls[0]);
        }
        if (drawn(task)) put(&graphs, rid, js);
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
/* Multimedia content: a wcDataService reply is kept as the file STORE/webdav/NAME (NAME the content url's last part;
 * the reply handed on is {}), and the WebDAV cache calls answer that file's path for the url. A content is new from its
 * download until it is viewed; clearing the caches removes the kept contents and their files. */
static char *cached(JNIEnv *env, jstring jobId, char *data, jint len, jboolean ok) {
    char *rid = cstr(env, jobId);
    pthread_mutex_lock(&lock);
    char *url = take(&webdavs, rid);
    if (url && ok && store && *store) {
        char *dir = cat(store, "/webdav", ""), *path = cat(dir, "/", strrchr(url, '/') ? strrchr(url, '/') + 1 : url);
        mkdir(store, 0700);
        mkdir(dir, 0700);
        FILE *f = fopen(path, "wb");
        if (f && fwrite(data, 1, len, f) == (size_t) len && !fclose(f)) {
            put(&contents, url, path);
            free(take(&viewed, url));
            free(data);
            data = strdup("{}");
        }
        free(dir); free(path);
    }
    pthread_mutex_unlock(&lock);
    free(url); free(rid);
    return data;
}

static jstring content(JNIEnv *env, jstring url) {
    char *u = cstr(env, url);
    pthread_mutex_lock(&lock);
    Ent *e = *find(&contents, u);
    jstring r = jstr(env, e ? e->val : "");
    pthread_mutex_unlock(&lock);
    free(u);
    return r;
}

static void response(JNIEnv *env, jobject self, char *data, jboolean ok, jstring jobId) {
    char *rid = cstr(env, jobId), *k[MAXP], *v[MAXP];
    pthread_mutex_lock(&lock);
    char *host = take(&logins, rid), *pid = take(&preloads, rid), *graph = take(&graphs, rid), *check = take(&checks, rid);
    offlineReply(rid, data, ok);
    if (host && ok) {
        int n = parse(data, k, v);
        const char *ss = get(k, v, n, "sessionState");
        if (ss && *ss) put(&sessions, host, ss);
        for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    }
    if (check && ok) {
        int n = parse(data, k, v);
        const char *update = get(k, v, n, "needUpdate");
        for (Cache **c = &caches; update && !strcmp(update, "true") && *c;) if (!strcmp((*c)->cid, check)) drop(c); else c = &(*c)->next;
        for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    }
    pthread_mutex_unlock(&lock);
    if (pid && ok) keep(env, self, pid, data);
    char *bars = graph && ok ? draw(graph, data) : NULL;
    free(host); free(rid); free(pid); free(graph); free(check);
    reply(env, self, bars ? bars : data, ok, jobId);
    free(bars); free(data);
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
    response(env, self, cached(env, jobId, bytes(env, data, data ? len : 0), data ? len : 0, ok), ok, jobId);
}

JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_processStreamData(
    JNIEnv *env, jobject self, jobject stream, jint len, jboolean ok, jstring jobId, jstring cb) {
    jbyteArray a = stream ? (*env)->CallObjectMethod(env, stream, (*env)->GetMethodID(env,
        (*env)->GetObjectClass(env, stream), "readAllBytes", "()[B")) : NULL;
    if ((*env)->ExceptionCheck(env)) return;
    jint n = a ? (*env)->GetArrayLength(env, a) : 0;
    response(env, self, cached(env, jobId, bytes(env, a, n), n, ok), ok, jobId);
}

JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_cancelRequest(JNIEnv *env, jobject self, jstring reqId) {
    char *rid = cstr(env, reqId);
    pthread_mutex_lock(&lock);
    free(take(&logins, rid));
    free(take(&preloads, rid));
    free(take(&checks, rid));
    free(take(&graphs, rid));
    free(take(&webdavs, rid));
    free(take(&runs, rid));
    free(take(&handovers, rid));
    pthread_mutex_unlock(&lock);
    free(rid);
    return JNI_TRUE;
}

/* The kept contents and their files go (the lock held). */
static void forget(void) {
    for (Ent *e; (e = contents);) {
        remove(e->val);
        free(take(&viewed, e->key));
        free(take(&contents, e->key));
    }
}

/* A kept content's state: whether it is new (view 0), viewed now (1) or only kept (2); false when it is not kept. */
static jboolean seen(JNIEnv *env, jstring url, int view) {
    char *u = cstr(env, url);
    pthread_mutex_lock(&lock);
    jboolean r = *find(&contents, u) != NULL;
    if (r && view == 1) put(&viewed, u, "");
    if (view == 0) r = r && !*find(&viewed, u);
    pthread_mutex_unlock(&lock);
    free(u);
    return r;
}

/* Link targets ({"items": [{projectID, did, ...}]}): a JSON array telling for each whether its project holds a cache
 * of its target (see keep). */
static jstring targets(JNIEnv *env, jstring json) {
    char *js = cstr(env, json), *k[MAXP], *v[MAXP], *item[MAXP], *ik[MAXP], *iv[MAXP];
    int n = parse(js, k, v), m = items(get(k, v, n, "items"), item, MAXP);
    char *out = malloc(6 * m + 3), *o = out;
    *o++ = '[';
    pthread_mutex_lock(&lock);
    for (int i = 0; i < m; i++) {
        int c = parse(item[i], ik, iv);
        const char *pid = get(ik, iv, c, "projectID"), *did = get(ik, iv, c, "did");
        Cache *e = caches;
        while (e && (!pid || !did || strcmp(e->pid, pid) || strcmp(e->did, did))) e = e->next;
        o += sprintf(o, "%s%s", i ? "," : "", e ? "true" : "false");
        for (int j = 0; j < c; j++) { free(ik[j]); free(iv[j]); }
        free(item[i]);
    }
    pthread_mutex_unlock(&lock);
    strcpy(o, "]");
    jstring r = jstr(env, out);
    for (int i = 0; i < n; i++) { free(k[i]); free(v[i]); }
    free(out); free(js);
    return r;
}

/* The settings calls keep nothing; the cache calls answer from the caches and the kept contents. */
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_changeConfig(JNIEnv *env, jobject self, jstring config) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_destroy(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_setClearOnClose(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_setMaxGridColumns(JNIEnv *env, jobject self, jint n) {}
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_setRequirePasscode(JNIEnv *env, jobject self, jboolean b) {}
JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_checkLinkTargetsCache(JNIEnv *env, jobject self, jstring json, jint doc, jboolean sub) { return targets(env, json); }
JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_checkWebDavCache(JNIEnv *env, jobject self, jstring url, jstring type) { return content(env, url); }
JNIEXPORT jstring JNICALL Java_com_ralrerix_android_CControllerProxy_getWebDavCachedContent(JNIEnv *env, jobject self, jstring url) { return content(env, url); }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_clearWebDavCache(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    forget();
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_doneViewingContentForURL(JNIEnv *env, jobject self, jstring url) { return seen(env, url, 1); }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_isCacheItemNewWithURL(JNIEnv *env, jobject self, jstring url, jstring acl) { return seen(env, url, 0); }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_setNewRibbonTimeForCacheWithURL(JNIEnv *env, jobject self, jstring url) { return seen(env, url, 2); }
JNIEXPORT jboolean JNICALL Java_com_ralrerix_android_CControllerProxy_setVisitedForCacheItemWithURL(JNIEnv *env, jobject self, jstring url) { return seen(env, url, 1); }

/* The cache: what preloads delivered (see keep). A subscription's cache id is its sub_id, a report's its did. Clearing
 * the caches clears the kept contents too. */
JNIEXPORT void JNICALL Java_com_ralrerix_android_CControllerProxy_clearCaches(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    while (caches) drop(&caches);
    forget();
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
