/* JNI side of jp.co.gallarix.hybridapp.LevelDB, handed on to LevelDB's C API. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <leveldb/c.h>

#define JNIFN(name) Java_jp_co_gallarix_hybridapp_LevelDB_##name

struct ldb_iter;

/* One open database; its live iterators are listed so close can free them before the database. */
typedef struct {
    leveldb_t *db;
    leveldb_options_t *options;
    leveldb_readoptions_t *read;
    leveldb_writeoptions_t *write;
    struct ldb_iter *iters;
} ldb_t;

typedef struct ldb_iter {
    ldb_t *owner; /* NULL once the database was closed */
    leveldb_iterator_t *it;
    struct ldb_iter *next;
} ldb_iter_t;

/* Finalizers run on their own thread, so handles are guarded by one lock. */
static pthread_mutex_t ldb_lock = PTHREAD_MUTEX_INITIALIZER;

/* Reads one field of a LevelDB.Options object. */
#define OPT(Type, sig, name) (*env)->Get##Type##Field(env, opts, (*env)->GetFieldID(env, c, name, sig))

static void ldb_free(ldb_t *h) {
    for (ldb_iter_t *i = h->iters; i; i = i->next) {
        leveldb_iter_destroy(i->it);
        i->it = NULL;
        i->owner = NULL;
    }
    if (h->db) leveldb_close(h->db);
    leveldb_options_destroy(h->options);
    leveldb_readoptions_destroy(h->read);
    leveldb_writeoptions_destroy(h->write);
    free(h);
}

JNIEXPORT jlong JNICALL JNIFN(nativeCreateInstance)(JNIEnv *env, jobject self, jstring path, jobject opts) {
    if (!path) return 0;
    ldb_t *h = calloc(1, sizeof *h);
    if (!h) return 0;
    h->options = leveldb_options_create();
    h->read = leveldb_readoptions_create();
    h->write = leveldb_writeoptions_create();
    if (opts) {
        jclass c = (*env)->GetObjectClass(env, opts);
        leveldb_options_set_create_if_missing(h->options, OPT(Boolean, "Z", "create_if_missing"));
        leveldb_options_set_error_if_exists(h->options, OPT(Boolean, "Z", "error_if_exists"));
        leveldb_options_set_paranoid_checks(h->options, OPT(Boolean, "Z", "paranoid_checks"));
        leveldb_options_set_write_buffer_size(h->options, (size_t)OPT(Long, "J", "write_buffer_size"));
        leveldb_options_set_max_open_files(h->options, OPT(Int, "I", "max_open_files"));
        leveldb_options_set_block_size(h->options, (size_t)OPT(Long, "J", "block_size"));
        leveldb_options_set_block_restart_interval(h->options, OPT(Int, "I", "block_restart_interval"));
        leveldb_options_set_max_file_size(h->options, (size_t)OPT(Long, "J", "max_file_size"));
        leveldb_options_set_compression(h->options, OPT(Int, "I", "compression"));
        if ((*env)->ExceptionCheck(env)) {
            ldb_free(h);
            return 0;
        }
    } else {
        leveldb_options_set_create_if_missing(h->options, 1);
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *err = NULL;
    h->db = leveldb_open(h->options, p, &err);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (err) leveldb_free(err);
    if (!h->db) {
        ldb_free(h);
        return 0;
    }
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL JNIFN(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    if (!handle) return;
    pthread_mutex_lock(&ldb_lock);
    ldb_free((ldb_t *)(intptr_t)handle);
    pthread_mutex_unlock(&ldb_lock);
}

/* close already freed everything and the Java side then passes 0; a handle never closed is freed here. */
JNIEXPORT void JNICALL JNIFN(nativeDestroyInstance)(JNIEnv *env, jobject self, jlong handle) {
    JNIFN(nativeClose)(env, self, handle);
}

JNIEXPORT void JNICALL JNIFN(nativePut)(JNIEnv *env, jobject self, jlong handle, jbyteArray key, jbyteArray value) {
    ldb_t *h = (ldb_t *)(intptr_t)handle;
    if (!h || !key || !value) return;
    jsize kn = (*env)->GetArrayLength(env, key), vn = (*env)->GetArrayLength(env, value);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *v = (*env)->GetByteArrayElements(env, value, NULL);
    char *err = NULL;
    leveldb_put(h->db, h->write, (const char *)k, kn, (const char *)v, vn, &err);
    if (err) leveldb_free(err);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, value, v, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL JNIFN(nativeGet)(JNIEnv *env, jobject self, jlong handle, jbyteArray key) {
    ldb_t *h = (ldb_t *)(intptr_t)handle;
    if (!h || !key) return NULL;
    jsize kn = (*env)->GetArrayLength(env, key);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    size_t vn = 0;
    char *err = NULL;
    char *v = leveldb_get(h->db, h->read, (const char *)k, kn, &vn, &err);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    if (err) leveldb_free(err);
    if (!v) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize)vn);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize)vn, (const jbyte *)v);
    leveldb_free(v);
    return out;
}

JNIEXPORT void JNICALL JNIFN(nativeDelete)(JNIEnv *env, jobject self, jlong handle, jbyteArray key) {
    ldb_t *h = (ldb_t *)(intptr_t)handle;
    if (!h || !key) return;
    jsize kn = (*env)->GetArrayLength(env, key);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    char *err = NULL;
    leveldb_delete(h->db, h->write, (const char *)k, kn, &err);
    if (err) leveldb_free(err);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
}

JNIEXPORT jlong JNICALL JNIFN(nativeNewIterator)(JNIEnv *env, jobject self, jlong handle) {
    ldb_t *h = (ldb_t *)(intptr_t)handle;
    if (!h) return 0;
    ldb_iter_t *i = calloc(1, sizeof *i);
    if (!i) return 0;
    pthread_mutex_lock(&ldb_lock);
    i->owner = h;
    i->it = leveldb_create_iterator(h->db, h->read);
    leveldb_iter_seek_to_first(i->it);
    i->next = h->iters;
    h->iters = i;
    pthread_mutex_unlock(&ldb_lock);
    return (jlong)(intptr_t)i;
}

JNIEXPORT void JNICALL JNIFN(nativeDestroyIterator)(JNIEnv *env, jobject self, jlong handle) {
    ldb_iter_t *i = (ldb_iter_t *)(intptr_t)handle;
    if (!i) return;
    pthread_mutex_lock(&ldb_lock);
    if (i->owner) {
        ldb_iter_t **pp = &i->owner->iters;
        while (*pp && *pp != i) pp = &(*pp)->next;
        if (*pp) *pp = i->next;
        leveldb_iter_destroy(i->it);
    }
    pthread_mutex_unlock(&ldb_lock);
    free(i);
}

JNIEXPORT jboolean JNICALL JNIFN(nativeIteratorHasNext)(JNIEnv *env, jobject self, jlong handle) {
    ldb_iter_t *i = (ldb_iter_t *)(intptr_t)handle;
    return i && i->it && leveldb_iter_valid(i->it);
}

static jbyteArray to_bytes(JNIEnv *env, const char *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* Gives the current pair as a java.util.AbstractMap.SimpleEntry<byte[], byte[]> and steps on. */
JNIEXPORT jobject JNICALL JNIFN(nativeIteratorNext)(JNIEnv *env, jobject self, jlong handle) {
    ldb_iter_t *i = (ldb_iter_t *)(intptr_t)handle;
    if (!i || !i->it || !leveldb_iter_valid(i->it)) {
        jclass nse = (*env)->FindClass(env, "java/util/NoSuchElementException");
        if (nse) (*env)->ThrowNew(env, nse, "no more entries");
        return NULL;
    }
    size_t kn, vn;
    const char *k = leveldb_iter_key(i->it, &kn);
    const char *v = leveldb_iter_value(i->it, &vn);
    jbyteArray key = to_bytes(env, k, kn), value = to_bytes(env, v, vn);
    leveldb_iter_next(i->it);
    if (!key || !value) return NULL;
    jclass c = (*env)->FindClass(env, "java/util/AbstractMap$SimpleEntry");
    if (!c) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    return (*env)->NewObject(env, c, ctor, key, value);
}
