/* JNI side of LocalContentsServer (libmicrohttpd), SHA (libcrypto), ZipExtractor (libzip) and BundledProperties (cJSON). */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <microhttpd.h>
#include <openssl/evp.h>
#include <zip.h>
#include <cJSON.h>

#define PKG(cls, name) Java_jp_co_gallarix_hybridapp_##cls##_##name
#define H(handle, type) ((type *)(intptr_t)(handle))

/* Copies a Java string into malloc'd memory (NULL for a null string). */
static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, s, NULL);
    if (!p) return NULL;
    char *r = strdup(p);
    (*env)->ReleaseStringUTFChars(env, s, p);
    return r;
}

/* ---------------------------------------------------------------- LocalContentsServer */

typedef struct {
    char *root; /* real path of the document root */
    size_t root_len;
    char **index, **headers, **aliases, **redirects; /* headers and aliases hold name/value pairs */
    int n_index, n_headers, n_aliases, n_rules;
    regex_t *rules;
    pthread_mutex_t lock;
    struct MHD_Daemon *daemon;
    int fd, port, threads, suspended; /* fd is the listen socket, kept while suspended */
} server_t;

/* Reads a Map<String, String> into a flat array of name/value pairs. */
static char **map_pairs(JNIEnv *env, jobject map, int *n) {
    *n = 0;
    if (!map) return NULL;
    jclass mc = (*env)->FindClass(env, "java/util/Map");
    jclass sc = (*env)->FindClass(env, "java/util/Set");
    jclass ec = (*env)->FindClass(env, "java/util/Map$Entry");
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobject set = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc, "entrySet", "()Ljava/util/Set;"));
    if ((*env)->ExceptionCheck(env) || !set) return (*env)->ExceptionClear(env), NULL;
    jobjectArray arr = (*env)->CallObjectMethod(env, set, (*env)->GetMethodID(env, sc, "toArray", "()[Ljava/lang/Object;"));
    if ((*env)->ExceptionCheck(env) || !arr) return (*env)->ExceptionClear(env), NULL;
    jmethodID gk = (*env)->GetMethodID(env, ec, "getKey", "()Ljava/lang/Object;");
    jmethodID gv = (*env)->GetMethodID(env, ec, "getValue", "()Ljava/lang/Object;");
    jsize len = (*env)->GetArrayLength(env, arr);
    char **out = calloc(2 * (size_t)len + 1, sizeof(char *));
    for (jsize i = 0; out && i < len; i++) {
        jobject e = (*env)->GetObjectArrayElement(env, arr, i);
        jobject k = (*env)->CallObjectMethod(env, e, gk);
        jobject v = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, e, gv);
        if (!(*env)->ExceptionCheck(env) && k && v && (*env)->IsInstanceOf(env, k, str) && (*env)->IsInstanceOf(env, v, str)) {
            out[2 * *n] = jdup(env, k);
            out[2 * *n + 1] = jdup(env, v);
            (*n)++;
        }
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, e);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    return out;
}

/* Copies the non-null strings of a String[]. */
static char **string_array(JNIEnv *env, jobjectArray a, int *n) {
    jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
    char **out = calloc((size_t)len + 1, sizeof(char *));
    *n = 0;
    for (jsize i = 0; out && i < len; i++) {
        jstring e = (*env)->GetObjectArrayElement(env, a, i);
        if (e) out[(*n)++] = jdup(env, e);
        (*env)->DeleteLocalRef(env, e);
    }
    return out;
}

static void free_strings(char **a, int n) {
    for (int i = 0; a && i < n; i++) free(a[i]);
    free(a);
}

static const char *mime_type(const char *path) {
    static const char *types[] = {
        "html", "text/html; charset=utf-8", "htm", "text/html; charset=utf-8",
        "js", "text/javascript; charset=utf-8", "css", "text/css; charset=utf-8",
        "json", "application/json", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
        "gif", "image/gif", "svg", "image/svg+xml", "txt", "text/plain; charset=utf-8",
        "ico", "image/x-icon", "webp", "image/webp", "woff", "font/woff", "woff2", "font/woff2",
        "mp4", "video/mp4", NULL};
    const char *dot = strrchr(path, '.');
    if (dot && !strchr(dot, '/'))
        for (int i = 0; types[i]; i += 2)
            if (!strcasecmp(dot + 1, types[i])) return types[i + 1];
    return "application/octet-stream";
}

static enum MHD_Result queue(struct MHD_Connection *c, server_t *s, unsigned code, struct MHD_Response *r,
                             const char *location) {
    if (!r) return MHD_NO;
    for (int i = 0; i < s->n_headers; i++) MHD_add_response_header(r, s->headers[2 * i], s->headers[2 * i + 1]);
    if (location) MHD_add_response_header(r, MHD_HTTP_HEADER_LOCATION, location);
    enum MHD_Result ret = MHD_queue_response(c, code, r);
    MHD_destroy_response(r);
    return ret;
}

static enum MHD_Result reply(struct MHD_Connection *c, server_t *s, unsigned code, const char *location) {
    const char *msg = code == 404 ? "Not Found" : code == 403 ? "Forbidden" : code == 405 ? "Method Not Allowed" : "";
    struct MHD_Response *r = MHD_create_response_from_buffer(strlen(msg), (void *)msg, MHD_RESPMEM_PERSISTENT);
    if (r) MHD_add_response_header(r, MHD_HTTP_HEADER_CONTENT_TYPE, "text/plain; charset=utf-8");
    return queue(c, s, code, r, location);
}

/* Is one of the path's segments ".."? */
static int has_dotdot(const char *p) {
    for (const char *q = p; (q = strstr(q, "..")); q += 2)
        if ((q == p || q[-1] == '/') && (q[2] == '/' || q[2] == 0)) return 1;
    return 0;
}

/* MHD hands over the request path already %-decoded and without its query string. */
static enum MHD_Result answer(void *cls, struct MHD_Connection *c, const char *url, const char *method,
                              const char *version, const char *upload, size_t *upload_size, void **con_cls) {
    server_t *s = cls;
    char path[PATH_MAX], fs[PATH_MAX], real[PATH_MAX];
    struct stat st;
    (void)version; (void)upload; (void)upload_size; (void)con_cls;
    if (strcmp(method, "GET") && strcmp(method, "HEAD")) return reply(c, s, 405, NULL);
    for (int i = 0; i < s->n_rules; i++)
        if (!regexec(&s->rules[i], url, 0, NULL, 0)) return reply(c, s, 302, s->redirects[i]);
    const char *prefix = "", *rest = url;
    for (int i = 0; i < s->n_aliases; i++) {
        size_t l = strlen(s->aliases[2 * i]);
        if (!strncmp(url, s->aliases[2 * i], l)) {
            prefix = s->aliases[2 * i + 1];
            rest = url + l;
            break;
        }
    }
    if (snprintf(path, sizeof path, "%s%s", prefix, rest) >= (int)sizeof path) return reply(c, s, 404, NULL);
    if (path[0] != '/' || has_dotdot(path)) return reply(c, s, 403, NULL);
    if (snprintf(fs, sizeof fs, "%s%s", s->root, path) >= (int)sizeof fs || stat(fs, &st)) return reply(c, s, 404, NULL);
    if (S_ISDIR(st.st_mode)) {
        size_t n = strlen(fs);
        if (fs[n - 1] != '/') { /* a folder is answered at its slash-ended URL, so relative links resolve */
            if (snprintf(path, sizeof path, "%s/", url) >= (int)sizeof path) return reply(c, s, 404, NULL);
            return reply(c, s, 301, path);
        }
        int i = 0;
        for (; i < s->n_index; i++) {
            if (snprintf(fs + n, sizeof fs - n, "%s", s->index[i]) < (int)(sizeof fs - n) && !stat(fs, &st) &&
                S_ISREG(st.st_mode))
                break;
        }
        if (i == s->n_index) return reply(c, s, 404, NULL);
    }
    /* The real path (links resolved) must stay inside the root. */
    if (!realpath(fs, real) || strncmp(real, s->root, s->root_len) ||
        (real[s->root_len] != '/' && real[s->root_len] != 0))
        return reply(c, s, 404, NULL);
    int fd = open(real, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return reply(c, s, 404, NULL);
    if (fstat(fd, &st) || !S_ISREG(st.st_mode)) {
        close(fd);
        return reply(c, s, 404, NULL);
    }
    struct MHD_Response *r = MHD_create_response_from_fd64((uint64_t)st.st_size, fd);
    if (!r) {
        close(fd);
        return MHD_NO;
    }
    MHD_add_response_header(r, MHD_HTTP_HEADER_CONTENT_TYPE, mime_type(real));
    return queue(c, s, 200, r, NULL);
}

/* Runs a daemon on the server's listen socket. */
static int server_run(server_t *s) {
    struct MHD_OptionItem ops[] = {
        {MHD_OPTION_LISTEN_SOCKET, s->fd, NULL},
        {s->threads > 1 ? MHD_OPTION_THREAD_POOL_SIZE : MHD_OPTION_END, s->threads, NULL},
        {MHD_OPTION_END, 0, NULL}};
    s->daemon = MHD_start_daemon(MHD_USE_AUTO | MHD_USE_INTERNAL_POLLING_THREAD | MHD_USE_ITC, 0, NULL, NULL,
                                 answer, s, MHD_OPTION_ARRAY, ops, MHD_OPTION_END);
    return s->daemon ? s->port : -1;
}

/* Stops the daemon; quiescing first keeps the listen socket open (MHD would close it otherwise). */
static void server_halt(server_t *s) {
    if (!s->daemon) return;
    MHD_quiesce_daemon(s->daemon);
    MHD_stop_daemon(s->daemon);
    s->daemon = NULL;
}

static void server_stop(server_t *s) {
    server_halt(s);
    if (s->fd >= 0) close(s->fd);
    s->fd = -1;
    s->port = 0;
    s->suspended = 0;
}

JNIEXPORT jlong JNICALL PKG(LocalContentsServer, nativeCreateInstance)(JNIEnv *env, jobject self, jstring label,
        jstring root, jobject aliases, jobject headers, jstring extra, jboolean tls, jboolean public_access,
        jobjectArray rules, jobjectArray index) {
    /* TLS is not supported, and the server always listens on 127.0.0.1 only. */
    char *r = jdup(env, root), real[PATH_MAX];
    int found = r && realpath(r, real);
    free(r);
    if (!found) return 0;
    server_t *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->root = strdup(real);
    s->root_len = strlen(real);
    if (s->root_len == 1) s->root_len = 0; /* root "/" */
    s->fd = -1;
    pthread_mutex_init(&s->lock, NULL);
    s->aliases = map_pairs(env, aliases, &s->n_aliases);
    s->headers = map_pairs(env, headers, &s->n_headers);
    s->index = string_array(env, index, &s->n_index);
    jsize n = rules ? (*env)->GetArrayLength(env, rules) : 0;
    s->rules = calloc((size_t)n + 1, sizeof(regex_t));
    s->redirects = calloc((size_t)n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jobjectArray rule = (*env)->GetObjectArrayElement(env, rules, i);
        int k;
        char **pair = string_array(env, rule, &k); /* {pattern, redirectUrl}; a bad pattern is skipped */
        if (k >= 2 && !regcomp(&s->rules[s->n_rules], pair[0], REG_EXTENDED | REG_NOSUB)) {
            s->redirects[s->n_rules++] = pair[1];
            pair[1] = NULL;
        }
        free_strings(pair, k);
        (*env)->DeleteLocalRef(env, rule);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL PKG(LocalContentsServer, nativeDestroyInstance)(JNIEnv *env, jobject self, jlong handle) {
    server_t *s = H(handle, server_t);
    if (!s) return;
    server_stop(s);
    for (int i = 0; i < s->n_rules; i++) regfree(&s->rules[i]);
    free(s->rules);
    free_strings(s->redirects, s->n_rules);
    free_strings(s->index, s->n_index);
    free_strings(s->aliases, 2 * s->n_aliases);
    free_strings(s->headers, 2 * s->n_headers);
    free(s->root);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT jint JNICALL PKG(LocalContentsServer, nativeStartListening)(JNIEnv *env, jobject self, jlong handle,
                                                                      jint port, jint threads) {
    server_t *s = H(handle, server_t);
    if (!s || port < 0 || port > 65535) return -1;
    pthread_mutex_lock(&s->lock);
    server_stop(s);
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons((uint16_t)port)};
    socklen_t al = sizeof a;
    int one = 1, ret = -1;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    s->fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    s->threads = threads < 1 ? 1 : threads > 16 ? 16 : threads;
    if (s->fd >= 0 && !setsockopt(s->fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) &&
        !bind(s->fd, (struct sockaddr *)&a, sizeof a) && !listen(s->fd, 64) &&
        !getsockname(s->fd, (struct sockaddr *)&a, &al)) {
        s->port = ntohs(a.sin_port);
        ret = server_run(s);
    }
    if (ret < 0) server_stop(s);
    pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT void JNICALL PKG(LocalContentsServer, nativeStopListening)(JNIEnv *env, jobject self, jlong handle) {
    server_t *s = H(handle, server_t);
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    server_stop(s);
    pthread_mutex_unlock(&s->lock);
}

/* Stops answering but keeps the socket bound, so resume listens on the same port. */
JNIEXPORT void JNICALL PKG(LocalContentsServer, nativeSuspendListening)(JNIEnv *env, jobject self, jlong handle) {
    server_t *s = H(handle, server_t);
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    if (s->daemon) {
        server_halt(s);
        s->suspended = 1;
    }
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jint JNICALL PKG(LocalContentsServer, nativeResumeListening)(JNIEnv *env, jobject self, jlong handle) {
    server_t *s = H(handle, server_t);
    if (!s) return -1;
    pthread_mutex_lock(&s->lock);
    int ret = s->daemon ? s->port : -1;
    if (s->suspended) {
        ret = server_run(s);
        if (ret < 0) server_stop(s);
        s->suspended = 0;
    }
    pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT jboolean JNICALL PKG(LocalContentsServer, nativeIsListening)(JNIEnv *env, jobject self, jlong handle) {
    return handle && H(handle, server_t)->daemon != NULL;
}

JNIEXPORT jboolean JNICALL PKG(LocalContentsServer, nativeIsSuspended)(JNIEnv *env, jobject self, jlong handle) {
    return handle && H(handle, server_t)->suspended;
}

/* The bound port while listening or suspended, else 0. */
JNIEXPORT jint JNICALL PKG(LocalContentsServer, nativeGetListenPortNumber)(JNIEnv *env, jobject self, jlong handle) {
    return handle ? H(handle, server_t)->port : 0;
}

JNIEXPORT jboolean JNICALL PKG(LocalContentsServer, nativeIsTlsSupported)(JNIEnv *env, jobject self, jlong handle) {
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL PKG(LocalContentsServer, nativeExportClientCredential)(JNIEnv *env, jobject self,
                                                                                    jlong handle, jstring name) {
    return NULL;
}

/* ---------------------------------------------------------------- SHA (always SHA-256) */

static __thread EVP_MD_CTX *sha_ctx; /* the incremental digest, one per thread */

static jbyteArray sha_out(JNIEnv *env, const unsigned char *md) {
    jbyteArray a = (*env)->NewByteArray(env, 32);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, 32, (const jbyte *)md);
    return a;
}

static jbyteArray sha_bytes(JNIEnv *env, const void *p, size_t n) {
    unsigned char md[32];
    return EVP_Digest(p, n, md, NULL, EVP_sha256(), NULL) ? sha_out(env, md) : NULL;
}

/* Digests what remains to read from fd; NULL on a read error. */
static jbyteArray sha_fd(JNIEnv *env, int fd) {
    unsigned char buf[65536], md[32];
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    ssize_t n = -1;
    if (c && EVP_DigestInit_ex(c, EVP_sha256(), NULL)) {
        while ((n = read(fd, buf, sizeof buf)) > 0 || (n < 0 && errno == EINTR))
            if (n > 0) EVP_DigestUpdate(c, buf, (size_t)n);
        if (n == 0 && !EVP_DigestFinal_ex(c, md, NULL)) n = -1;
    }
    EVP_MD_CTX_free(c);
    return n == 0 ? sha_out(env, md) : NULL;
}

JNIEXPORT void JNICALL PKG(SHA, nativeCreateInstance)(JNIEnv *env, jobject self, jint bits) {}

JNIEXPORT void JNICALL PKG(SHA, nativeDestroyInstance)(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL PKG(SHA, nativeGetDigestSize)(JNIEnv *env, jobject self) { return 32; }

JNIEXPORT jint JNICALL PKG(SHA, nativeGetBlockSize)(JNIEnv *env, jobject self) { return 64; }

JNIEXPORT jbyteArray JNICALL PKG(SHA, nativeCalcFileDigest)(JNIEnv *env, jobject self, jstring path) {
    char *p = jdup(env, path);
    int fd = p ? open(p, O_RDONLY | O_CLOEXEC) : -1;
    free(p);
    if (fd < 0) return NULL;
    jbyteArray r = sha_fd(env, fd);
    close(fd);
    return r;
}

JNIEXPORT jbyteArray JNICALL PKG(SHA, nativeCalcFdDigest)(JNIEnv *env, jobject self, jint fd) {
    return fd < 0 ? NULL : sha_fd(env, fd);
}

JNIEXPORT jbyteArray JNICALL PKG(SHA, nativeCalcByteArrayDigest)(JNIEnv *env, jobject self, jbyteArray data) {
    if (!data) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray r = p ? sha_bytes(env, p, (size_t)n) : NULL;
    if (p) (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return r;
}

/* Digests the buffer's bytes between position and limit. */
JNIEXPORT jbyteArray JNICALL PKG(SHA, nativeCalcByteBufferDigest)(JNIEnv *env, jobject self, jobject buffer) {
    if (!buffer) return NULL;
    jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jint pos = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "position", "()I"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint lim = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "limit", "()I"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    char *addr = (*env)->GetDirectBufferAddress(env, buffer);
    if (addr) return sha_bytes(env, addr + pos, (size_t)(lim - pos));
    jbyteArray arr = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bc, "array", "()[B"));
    if ((*env)->ExceptionCheck(env) || !arr) return NULL;
    jint off = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte *p = (*env)->GetByteArrayElements(env, arr, NULL);
    jbyteArray r = p ? sha_bytes(env, p + off + pos, (size_t)(lim - pos)) : NULL;
    if (p) (*env)->ReleaseByteArrayElements(env, arr, p, JNI_ABORT);
    return r;
}

JNIEXPORT void JNICALL PKG(SHA, nativeInitializeDigest)(JNIEnv *env, jobject self) {
    if (!sha_ctx) sha_ctx = EVP_MD_CTX_new();
    if (sha_ctx) EVP_DigestInit_ex(sha_ctx, EVP_sha256(), NULL);
}

JNIEXPORT void JNICALL PKG(SHA, nativeUpdateByteArrayDigest)(JNIEnv *env, jobject self, jbyteArray data, jint length) {
    if (!sha_ctx) PKG(SHA, nativeInitializeDigest)(env, self);
    if (!sha_ctx || !data) return;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    if (!p) return;
    EVP_DigestUpdate(sha_ctx, p, (size_t)(length < 0 ? 0 : length < n ? length : n));
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

/* Gives the digest of everything updated since the last initialize, and starts over. */
JNIEXPORT jbyteArray JNICALL PKG(SHA, nativeFinalizeDigest)(JNIEnv *env, jobject self) {
    unsigned char md[32];
    if (!sha_ctx) PKG(SHA, nativeInitializeDigest)(env, self);
    if (!sha_ctx || !EVP_DigestFinal_ex(sha_ctx, md, NULL)) return NULL;
    EVP_DigestInit_ex(sha_ctx, EVP_sha256(), NULL);
    return sha_out(env, md);
}

/* ---------------------------------------------------------------- ZipExtractor */

typedef struct {
    pthread_mutex_t lock;
    zip_t *za;
    char *dir;
    volatile int cancel, running;
    jobject self; /* global ref held while the thread runs */
} zipx_t;

static JavaVM *jvm;

/* Creates a folder and its missing parents. */
static int mkdirs(const char *path) {
    char p[PATH_MAX];
    struct stat st;
    if (snprintf(p, sizeof p, "%s", path) >= (int)sizeof p) return -1;
    for (char *q = p + 1; *q; q++)
        if (*q == '/') {
            *q = 0;
            if (mkdir(p, 0755) && errno != EEXIST) return -1;
            *q = '/';
        }
    if (mkdir(p, 0755) && errno != EEXIST) return -1;
    return stat(p, &st) || !S_ISDIR(st.st_mode) ? -1 : 0;
}

/* Entry names that are absolute or climb with ".." would land outside the target folder. */
static int unsafe_name(const char *name) {
    return !*name || name[0] == '/' || strchr(name, '\\') || has_dotdot(name);
}

/* Writes one entry to dst: 0 done, 1 cancelled, 2 error. */
static int zip_write(zipx_t *z, zip_uint64_t i, const char *dst) {
    char buf[65536];
    zip_file_t *zf = zip_fopen_index(z->za, i, 0);
    int fd = zf ? open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC, 0644) : -1, status = 0;
    zip_int64_t n = fd < 0 ? -1 : 0;
    while (fd >= 0 && !status && (n = zip_fread(zf, buf, sizeof buf)) > 0) {
        for (zip_int64_t off = 0; off < n;) {
            ssize_t w = write(fd, buf + off, (size_t)(n - off));
            if (w < 0 && errno == EINTR) continue;
            if (w <= 0) { status = 2; break; }
            off += w;
        }
        if (z->cancel) status = 1;
    }
    if (n < 0) status = 2;
    if (fd >= 0 && close(fd)) status = 2;
    if (zf) zip_fclose(zf);
    return status;
}

/* Extracts every entry, telling the Java object about each: 0 done, 1 cancelled, 2 error. */
static int zip_run(JNIEnv *env, zipx_t *z, jmethodID on_entry, jmethodID on_progress) {
    char dst[PATH_MAX], parent[PATH_MAX];
    if (!z->za || !z->dir || mkdirs(z->dir)) return 2;
    zip_int64_t n = zip_get_num_entries(z->za, 0);
    for (zip_int64_t i = 0; i < n; i++) {
        zip_stat_t st;
        struct tm tm = {0};
        if (z->cancel) return 1;
        if (zip_stat_index(z->za, (zip_uint64_t)i, 0, &st) || !(st.valid & ZIP_STAT_NAME) || unsafe_name(st.name) ||
            snprintf(dst, sizeof dst, "%s/%s", z->dir, st.name) >= (int)sizeof dst)
            return 2;
        jstring js = (*env)->NewStringUTF(env, st.name), jd = (*env)->NewStringUTF(env, dst);
        (*env)->CallVoidMethod(env, z->self, on_entry, js, jd, (jint)n, (jint)i);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        int status;
        if (dst[strlen(dst) - 1] == '/') {
            status = mkdirs(dst) ? 2 : 0;
        } else {
            snprintf(parent, sizeof parent, "%s", dst);
            *strrchr(parent, '/') = 0;
            status = mkdirs(parent) ? 2 : zip_write(z, (zip_uint64_t)i, dst);
        }
        if (st.valid & ZIP_STAT_MTIME) localtime_r(&st.mtime, &tm);
        /* entries done, entry count, then the entry's modification month, day, hour, minute, year and size */
        if (!status)
            (*env)->CallVoidMethod(env, z->self, on_progress, js, jd, (jint)(i + 1), (jint)n, tm.tm_mon + 1,
                                   tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_year + 1900, (jint)st.size);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, js);
        (*env)->DeleteLocalRef(env, jd);
        if (status) return status;
    }
    return z->cancel ? 1 : 0;
}

static void *zip_thread(void *arg) {
    zipx_t *z = arg;
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
    jclass c = (*env)->GetObjectClass(env, z->self);
    jmethodID on_entry = (*env)->GetMethodID(env, c, "nativeOnEntry", "(Ljava/lang/String;Ljava/lang/String;II)V");
    jmethodID on_progress =
        (*env)->GetMethodID(env, c, "nativeOnProgress", "(Ljava/lang/String;Ljava/lang/String;IIIIIIII)V");
    jmethodID on_finish = (*env)->GetMethodID(env, c, "nativeOnFinish", "(I)V");
    int status = on_entry && on_progress && on_finish ? zip_run(env, z, on_entry, on_progress) : 2;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    pthread_mutex_lock(&z->lock);
    jobject self = z->self;
    z->self = NULL;
    z->running = 0;
    pthread_mutex_unlock(&z->lock);
    if (on_finish) (*env)->CallVoidMethod(env, self, on_finish, (jint)status);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, self); /* z may be freed by the finalizer from here on */
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jlong JNICALL PKG(ZipExtractor, nativeCreateInstance)(JNIEnv *env, jobject self) {
    zipx_t *z = calloc(1, sizeof *z);
    if (z) pthread_mutex_init(&z->lock, NULL);
    return (jlong)(intptr_t)z;
}

/* Opens the zip after checking its structure: false for a missing or broken file. */
JNIEXPORT jboolean JNICALL PKG(ZipExtractor, nativeOpen)(JNIEnv *env, jobject self, jlong handle, jstring path) {
    zipx_t *z = H(handle, zipx_t);
    char *p = jdup(env, path);
    int err = 0;
    jboolean ok = JNI_FALSE;
    if (z && p) {
        pthread_mutex_lock(&z->lock);
        if (!z->running) {
            if (z->za) zip_discard(z->za);
            z->za = zip_open(p, ZIP_RDONLY | ZIP_CHECKCONS, &err);
            ok = z->za != NULL;
        }
        pthread_mutex_unlock(&z->lock);
    }
    free(p);
    return ok;
}

/* Starts extracting on a thread of its own; the outcome arrives through nativeOnFinish. */
JNIEXPORT void JNICALL PKG(ZipExtractor, nativeExtract)(JNIEnv *env, jobject self, jlong handle, jstring dir) {
    zipx_t *z = H(handle, zipx_t);
    pthread_t t;
    pthread_attr_t attr;
    if (!z || !dir) return;
    (*env)->GetJavaVM(env, &jvm);
    pthread_mutex_lock(&z->lock);
    if (!z->running) {
        free(z->dir);
        z->dir = jdup(env, dir);
        z->cancel = 0;
        z->self = (*env)->NewGlobalRef(env, self);
        z->running = 1;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &attr, zip_thread, z)) {
            (*env)->DeleteGlobalRef(env, z->self);
            z->self = NULL;
            z->running = 0;
        }
        pthread_attr_destroy(&attr);
    }
    pthread_mutex_unlock(&z->lock);
}

JNIEXPORT void JNICALL PKG(ZipExtractor, nativeCancel)(JNIEnv *env, jobject self, jlong handle) {
    if (handle) H(handle, zipx_t)->cancel = 1;
}

/* Closes the zip, unless a running extraction still reads it. */
JNIEXPORT void JNICALL PKG(ZipExtractor, nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    zipx_t *z = H(handle, zipx_t);
    if (!z) return;
    pthread_mutex_lock(&z->lock);
    if (!z->running && z->za) {
        zip_discard(z->za);
        z->za = NULL;
    }
    pthread_mutex_unlock(&z->lock);
}

JNIEXPORT void JNICALL PKG(ZipExtractor, nativeDestroyInstance)(JNIEnv *env, jobject self, jlong handle) {
    zipx_t *z = H(handle, zipx_t);
    if (!z) return;
    PKG(ZipExtractor, nativeClose)(env, self, handle);
    free(z->dir);
    pthread_mutex_destroy(&z->lock);
    free(z);
}

/* ---------------------------------------------------------------- BundledProperties */

#define PROPS_ASSET "bundled_properties.json" /* a JSON list of {"name", "value", "persistent"} */

typedef struct {
    pthread_mutex_t lock;
    cJSON *items;
} props_t;

JNIEXPORT jlong JNICALL PKG(BundledProperties, nativeCreateInstance)(JNIEnv *env, jobject self) {
    props_t *p = calloc(1, sizeof *p);
    if (p) pthread_mutex_init(&p->lock, NULL);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL PKG(BundledProperties, nativeDestroyInstance)(JNIEnv *env, jobject self, jlong handle) {
    props_t *p = H(handle, props_t);
    if (!p) return;
    cJSON_Delete(p->items);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

/* Reads the asset whole through AssetManager.open and an InputStream; NULL when absent. */
static char *read_asset(JNIEnv *env, jobject am, const char *name, size_t *len) {
    jstring jn = (*env)->NewStringUTF(env, name);
    jmethodID open_m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = open_m ? (*env)->CallObjectMethod(env, am, open_m, jn) : NULL;
    if ((*env)->ExceptionCheck(env) || !in) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass ic = (*env)->FindClass(env, "java/io/InputStream");
    jmethodID read_m = (*env)->GetMethodID(env, ic, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 8192);
    char *buf = NULL;
    size_t size = 0;
    jint n;
    while (chunk && (n = (*env)->CallIntMethod(env, in, read_m, chunk)) >= 0 && !(*env)->ExceptionCheck(env)) {
        char *nb = realloc(buf, size + (size_t)n + 1);
        if (!nb) break;
        buf = nb;
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)buf + size);
        size += (size_t)n;
    }
    int failed = (*env)->ExceptionCheck(env) || !chunk;
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, ic, "close", "()V"));
    (*env)->ExceptionClear(env);
    if (failed) {
        free(buf);
        return NULL;
    }
    *len = size;
    return buf ? buf : strdup("");
}

JNIEXPORT void JNICALL PKG(BundledProperties, nativeInitialize)(JNIEnv *env, jobject self, jlong handle, jobject am) {
    props_t *p = H(handle, props_t);
    size_t len = 0;
    char *text = p && am ? read_asset(env, am, PROPS_ASSET, &len) : NULL;
    if (!text) return;
    cJSON *items = cJSON_ParseWithLength(text, len);
    free(text);
    if (!cJSON_IsArray(items)) {
        cJSON_Delete(items);
        return;
    }
    pthread_mutex_lock(&p->lock);
    cJSON_Delete(p->items);
    p->items = items;
    pthread_mutex_unlock(&p->lock);
}

/* The items with a string name (a value that is not a string gives null). */
JNIEXPORT jobjectArray JNICALL PKG(BundledProperties, nativeGetLocalStorageInitialItems)(JNIEnv *env, jobject self,
                                                                                         jlong handle) {
    props_t *p = H(handle, props_t);
    jclass c = (*env)->FindClass(env, "jp/co/gallarix/hybridapp/BundledProperties$LocalStorageInitialItem");
    if (!c) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;Z)V");
    if (!p) return (*env)->NewObjectArray(env, 0, c, NULL);
    pthread_mutex_lock(&p->lock);
    jsize n = 0;
    const cJSON *e;
    cJSON_ArrayForEach(e, p->items) n += cJSON_IsString(cJSON_GetObjectItemCaseSensitive(e, "name"));
    jobjectArray out = (*env)->NewObjectArray(env, n, c, NULL);
    n = 0;
    cJSON_ArrayForEach(e, p->items) {
        const cJSON *name = cJSON_GetObjectItemCaseSensitive(e, "name");
        const cJSON *value = cJSON_GetObjectItemCaseSensitive(e, "value");
        if (!out || !cJSON_IsString(name)) continue;
        jstring jn = (*env)->NewStringUTF(env, name->valuestring);
        jstring jv = cJSON_IsString(value) ? (*env)->NewStringUTF(env, value->valuestring) : NULL;
        jobject item = (*env)->NewObject(env, c, ctor, jn, jv,
                                         (jboolean)cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(e, "persistent")));
        (*env)->SetObjectArrayElement(env, out, n++, item);
        (*env)->DeleteLocalRef(env, item);
        (*env)->DeleteLocalRef(env, jn);
        (*env)->DeleteLocalRef(env, jv);
    }
    pthread_mutex_unlock(&p->lock);
    return out;
}
