/*
 * Stand-in for the engine's native library (Go code bound with gomobile): the Go side of the
 * proxied classes in io.nekohasekai.libbox (ChainCloneState ... DnsQuery) and of go.Seq.
 * __New hands out a new refnum; each field's setter stores its value under that refnum and the
 * getter returns it; a field never set reads as Go's zero value (0, false, null). An object lives
 * while the Java side holds a reference to it (Seq.incGoRef, Seq.trackGoRef).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define SLOTS 12

typedef struct {
    int refs;
    jlong num[SLOTS];
    jobject obj[SLOTS];
} Entry;

static Entry **table;
static int size, count;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static Entry *lookup(int refnum) {
    return refnum > 0 && refnum < count ? table[refnum] : NULL;
}

static jint new_ref(void) {
    pthread_mutex_lock(&mu);
    if (count == 0) count = 1;
    if (count >= size) {
        size = size ? size * 2 : 64;
        table = realloc(table, size * sizeof(Entry *));
    }
    Entry *e = calloc(1, sizeof(Entry));
    e->refs = 1;
    table[count] = e;
    jint refnum = count++;
    pthread_mutex_unlock(&mu);
    return refnum;
}

static jint refnum_of(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "refnum", "I"));
}

static jlong get_num(JNIEnv *env, jobject self, int slot) {
    jint refnum = refnum_of(env, self);
    pthread_mutex_lock(&mu);
    Entry *e = lookup(refnum);
    jlong v = e ? e->num[slot] : 0;
    pthread_mutex_unlock(&mu);
    return v;
}

static void set_num(JNIEnv *env, jobject self, int slot, jlong v) {
    jint refnum = refnum_of(env, self);
    pthread_mutex_lock(&mu);
    Entry *e = lookup(refnum);
    if (e) e->num[slot] = v;
    pthread_mutex_unlock(&mu);
}

static jobject get_obj(JNIEnv *env, jobject self, int slot) {
    jint refnum = refnum_of(env, self);
    pthread_mutex_lock(&mu);
    Entry *e = lookup(refnum);
    jobject v = e && e->obj[slot] ? (*env)->NewLocalRef(env, e->obj[slot]) : NULL;
    pthread_mutex_unlock(&mu);
    return v;
}

static void set_obj(JNIEnv *env, jobject self, int slot, jobject v) {
    jint refnum = refnum_of(env, self);
    jobject ref = v ? (*env)->NewGlobalRef(env, v) : NULL;
    pthread_mutex_lock(&mu);
    Entry *e = lookup(refnum);
    jobject old = NULL;
    if (e) {
        old = e->obj[slot];
        e->obj[slot] = ref;
    } else {
        old = ref;
    }
    pthread_mutex_unlock(&mu);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_go_Seq_incRef(JNIEnv *env, jclass cls, jint refnum) {
    pthread_mutex_lock(&mu);
    Entry *e = lookup(refnum);
    if (e) e->refs++;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_go_Seq_decRef(JNIEnv *env, jclass cls, jint refnum) {
    pthread_mutex_lock(&mu);
    Entry *e = lookup(refnum);
    if (e && --e->refs == 0) {
        table[refnum] = NULL;
    } else {
        e = NULL;
    }
    pthread_mutex_unlock(&mu);
    if (e) {
        for (int i = 0; i < SLOTS; i++) {
            if (e->obj[i]) (*env)->DeleteGlobalRef(env, e->obj[i]);
        }
        free(e);
    }
}

#define NAME(C, M) Java_io_nekohasekai_libbox_##C##_##M

#define NEW(C) \
    JNIEXPORT jint JNICALL NAME(C, _1_1New)(JNIEnv *env, jclass cls) { return new_ref(); }

#define NUM(C, F, T, SLOT) \
    JNIEXPORT T JNICALL NAME(C, get##F)(JNIEnv *env, jobject self) { \
        return (T) get_num(env, self, SLOT); \
    } \
    JNIEXPORT void JNICALL NAME(C, set##F)(JNIEnv *env, jobject self, T v) { \
        set_num(env, self, SLOT, (jlong) v); \
    }

#define OBJ(C, F, SLOT) \
    JNIEXPORT jobject JNICALL NAME(C, get##F)(JNIEnv *env, jobject self) { \
        return get_obj(env, self, SLOT); \
    } \
    JNIEXPORT void JNICALL NAME(C, set##F)(JNIEnv *env, jobject self, jobject v) { \
        set_obj(env, self, SLOT, v); \
    }

NEW(ChainCloneState)
OBJ(ChainCloneState, State, 0)
NUM(ChainCloneState, ActiveConns, jlong, 1)
NUM(ChainCloneState, LastPickedAgeMs, jlong, 2)
NUM(ChainCloneState, CreatedAgeMs, jlong, 3)
NUM(ChainCloneState, MTUConfigured, jint, 4)
NUM(ChainCloneState, MTUEffective, jint, 5)
OBJ(ChainCloneState, MTUReason, 6)
NUM(ChainCloneState, Rewritten, jboolean, 7)
OBJ(ChainCloneState, LastError, 8)

NEW(ChainPosition)
OBJ(ChainPosition, Tag, 0)
NUM(ChainPosition, IsGroup, jboolean, 1)
OBJ(ChainPosition, Now, 2)
NUM(ChainPosition, Transparent, jboolean, 3)
NUM(ChainPosition, Disabled, jboolean, 4)
NUM(ChainPosition, Errors, jlong, 5)
OBJ(ChainPosition, Clone, 6)

NEW(ChainState)
OBJ(ChainState, Tag, 0)
NUM(ChainState, Dials, jlong, 1)
NUM(ChainState, Errors, jlong, 2)
NUM(ChainState, ClonesCreated, jlong, 3)
NUM(ChainState, ClonesEvicted, jlong, 4)
NUM(ChainState, LiveClones, jlong, 5)

NEW(ChainToggleResult)
OBJ(ChainToggleResult, WarmupError, 0)

NEW(DnsGroup)
OBJ(DnsGroup, Tag, 0)
OBJ(DnsGroup, Mode, 1)
OBJ(DnsGroup, Current, 2)

NEW(DnsGroupAttempt)
OBJ(DnsGroupAttempt, Server, 0)
OBJ(DnsGroupAttempt, ServerType, 1)
OBJ(DnsGroupAttempt, Outcome, 2)
NUM(DnsGroupAttempt, RTTMs, jint, 3)

NEW(DnsGroupMember)
OBJ(DnsGroupMember, Tag, 0)
OBJ(DnsGroupMember, ServerType, 1)
NUM(DnsGroupMember, Clean, jboolean, 2)
NUM(DnsGroupMember, LiveErrors, jint, 3)
NUM(DnsGroupMember, LastErrorAgeMs, jlong, 4)
NUM(DnsGroupMember, LiveWins, jint, 5)
NUM(DnsGroupMember, Current, jboolean, 6)
NUM(DnsGroupMember, LastRTTMs, jint, 7)

NEW(DnsQuery)
OBJ(DnsQuery, Domain, 0)
NUM(DnsQuery, QueryType, jint, 1)
NUM(DnsQuery, Rcode, jint, 2)
NUM(DnsQuery, TTL, jint, 3)
OBJ(DnsQuery, Source, 4)
NUM(DnsQuery, Failed, jboolean, 5)
OBJ(DnsQuery, Error, 6)
OBJ(DnsQuery, DNSServer, 7)
OBJ(DnsQuery, DNSServerType, 8)
NUM(DnsQuery, Fanned, jboolean, 9)
NUM(DnsQuery, Survival, jboolean, 10)
OBJ(DnsQuery, ProcessInfo, 11)
