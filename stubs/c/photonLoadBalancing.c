/* Stand-in for Photon's native load-balancing client library (libphotonLoadBalancing, used by
 * jp.selvevik.photonUtility.MyPhoton): a plain replacement so the app's code runs; not the real SDK.
 * No game server is rebuilt: players of one process meet in in-process rooms (keyed by gameName,
 * 2 players each), and data sent to others is copied into their inboxes. run() is the pump that
 * delivers the Java callbacks, on the thread that calls it. One mutex guards all state; it is never
 * held while Java code runs. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROOM_CAPACITY 2

/* MyPhoton's state constants */
#define ST_DISCONNECTED (-1)
#define ST_NON_INSTANCE 0
#define ST_CONNECTING 1
#define ST_WAITING_IN_ROOM 2
#define ST_CONNECTED 3

/* serverError code of this stand-in: joinRandom() without a create() (or after leave()) */
#define ERR_NOT_CONNECTED 1

enum { EV_ERROR, EV_START, EV_DATA };

typedef struct event {
    int kind;
    unsigned long seq;
    int code;
    jbyte *data;
    jsize len;
    struct event *next;
} event;

struct room;

typedef struct player {
    jobject ref; /* global ref of the MyPhoton object */
    int state;
    char *user, *game;
    int join_pending;
    int actor;
    struct room *room;
    event *head, *tail;
    struct player *next;
} player;

typedef struct room {
    char *game;
    player *members[ROOM_CAPACITY];
    int n;
    struct room *next;
} room;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static player *players;
static room *rooms;
static unsigned long next_seq = 1;
static int next_actor = 1;
static int quiet;

static void say(const char *what, const player *p) {
    if (!quiet)
        fprintf(stderr, "photon stand-in: %s %s room %s (%d/%d)\n", p->user ? p->user : "?", what,
                p->game ? p->game : "?", p->room ? p->room->n : 0, ROOM_CAPACITY);
}

static char *dupstr(const char *s) {
    size_t n = strlen(s) + 1;
    char *r = malloc(n);
    if (r) memcpy(r, s, n);
    return r;
}

static player *find(JNIEnv *env, jobject thiz) {
    player *p;
    for (p = players; p; p = p->next)
        if ((*env)->IsSameObject(env, p->ref, thiz)) return p;
    return NULL;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (!s) return dupstr("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    r = dupstr(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void push(player *p, int kind, int code, const jbyte *data, jsize len) {
    event *e = calloc(1, sizeof *e);
    if (!e) return;
    if (len > 0) {
        e->data = malloc((size_t)len);
        if (!e->data) { free(e); return; }
        memcpy(e->data, data, (size_t)len);
    }
    e->kind = kind;
    e->code = code;
    e->len = len;
    e->seq = next_seq++;
    if (p->tail) p->tail->next = e; else p->head = e;
    p->tail = e;
}

/* Drop queued events: all START/DATA ones (all_game), or only a not yet delivered START and the
 * DATA queued after it (the game ended before this player saw it start). */
static void drop_game_events(player *p, int all_game) {
    event **pp = &p->head, *e;
    int dropping = all_game;
    p->tail = NULL;
    while ((e = *pp)) {
        if (e->kind == EV_START) dropping = 1;
        if (dropping && e->kind != EV_ERROR) {
            *pp = e->next;
            free(e->data);
            free(e);
        } else {
            p->tail = e;
            pp = &e->next;
        }
    }
}

static void leave_room(player *p) {
    room *r = p->room, **rp;
    int i, j;
    if (!r) return;
    for (i = j = 0; i < r->n; i++)
        if (r->members[i] != p) r->members[j++] = r->members[i];
    r->n = j;
    p->room = NULL;
    p->actor = 0;
    drop_game_events(p, 1);
    for (i = 0; i < r->n; i++) {
        r->members[i]->state = ST_WAITING_IN_ROOM;
        drop_game_events(r->members[i], 0);
    }
    if (r->n == 0) {
        for (rp = &rooms; *rp != r; rp = &(*rp)->next) {}
        *rp = r->next;
        free(r->game);
        free(r);
    }
}

static void join_room(player *p) {
    room *r;
    int i;
    for (r = rooms; r; r = r->next)
        if (r->n < ROOM_CAPACITY && strcmp(r->game, p->game) == 0) break;
    if (!r) {
        r = calloc(1, sizeof *r);
        if (!r) return;
        r->game = dupstr(p->game);
        if (!r->game) { free(r); return; }
        r->next = rooms;
        rooms = r;
    }
    p->join_pending = 0;
    p->actor = next_actor++;
    p->room = r;
    r->members[r->n++] = p;
    p->state = ST_WAITING_IN_ROOM;
    if (r->n == ROOM_CAPACITY)
        for (i = 0; i < r->n; i++) {
            r->members[i]->state = ST_CONNECTED;
            push(r->members[i], EV_START, 0, NULL, 0);
        }
    say("joined", p);
}

static void free_player(JNIEnv *env, player *p) {
    player **pp;
    leave_room(p);
    drop_game_events(p, 1);
    while (p->head) { /* errors */
        event *e = p->head;
        p->head = e->next;
        free(e);
    }
    for (pp = &players; *pp != p; pp = &(*pp)->next) {}
    *pp = p->next;
    (*env)->DeleteGlobalRef(env, p->ref);
    free(p->user);
    free(p->game);
    free(p);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_start(JNIEnv *env, jobject thiz) {
    player *p;
    jobject ref = (*env)->NewGlobalRef(env, thiz);
    if (!ref) return;
    pthread_mutex_lock(&lock);
    if ((p = find(env, thiz))) free_player(env, p);
    p = calloc(1, sizeof *p);
    if (p) {
        p->ref = ref;
        p->state = ST_NON_INSTANCE;
        p->next = players;
        players = p;
    }
    pthread_mutex_unlock(&lock);
    if (!p) (*env)->DeleteGlobalRef(env, ref);
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getState(JNIEnv *env, jobject thiz) {
    player *p;
    jint s;
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    s = p ? p->state : ST_NON_INSTANCE;
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_create(JNIEnv *env, jobject thiz,
        jstring ipSoftware, jstring ipDotNet, jstring userName, jstring gameName, jstring authPassword) {
    player *p;
    char *user = dup_jstring(env, userName), *game = dup_jstring(env, gameName);
    (void)ipSoftware; (void)ipDotNet; (void)authPassword; /* nothing to connect to */
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p && user && game) {
        leave_room(p);
        free(p->user);
        free(p->game);
        p->user = user;
        p->game = game;
        user = game = NULL;
        p->join_pending = 0;
        p->state = ST_CONNECTING;
    }
    pthread_mutex_unlock(&lock);
    free(user);
    free(game);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_joinRandom(JNIEnv *env, jobject thiz) {
    player *p;
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p && !p->room) {
        if (p->game && p->state == ST_CONNECTING) p->join_pending = 1;
        else push(p, EV_ERROR, ERR_NOT_CONNECTED, NULL, 0);
    }
    pthread_mutex_unlock(&lock);
}

static void send_to_others(JNIEnv *env, jobject thiz, jbyteArray bytes) {
    player *p;
    jbyte *buf = NULL;
    jsize len;
    int i;
    if (!bytes) return;
    len = (*env)->GetArrayLength(env, bytes);
    if (len > 0) {
        buf = malloc((size_t)len);
        if (!buf) return;
        (*env)->GetByteArrayRegion(env, bytes, 0, len, buf);
    }
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p && p->room)
        for (i = 0; i < p->room->n; i++)
            if (p->room->members[i] != p) push(p->room->members[i], EV_DATA, 0, buf, len);
    pthread_mutex_unlock(&lock);
    free(buf);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_sendReliableDataToOthers(JNIEnv *env,
        jobject thiz, jbyteArray byteData) {
    send_to_others(env, thiz, byteData);
}

/* In-process delivery never loses data, so unreliable sends are delivered like reliable ones. */
JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_sendUnreliableDataToOthers(JNIEnv *env,
        jobject thiz, jbyteArray byteData) {
    send_to_others(env, thiz, byteData);
}

/* The pump: a pending join enters a room; then the queued events (serverError, startGame,
 * didReceiveData), FIFO, each removed only once its callback returned without an exception. */
JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_run(JNIEnv *env, jobject thiz) {
    player *p;
    unsigned long limit;
    jclass cls = NULL;

    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p && p->join_pending) join_room(p);
    limit = next_seq; /* events queued while delivering wait for the next run() */
    pthread_mutex_unlock(&lock);

    for (;;) {
        event ev;
        jmethodID m;
        jbyteArray arr;

        pthread_mutex_lock(&lock);
        p = find(env, thiz);
        if (!p || !p->head || p->head->seq >= limit) {
            pthread_mutex_unlock(&lock);
            return;
        }
        ev = *p->head;
        ev.data = NULL;
        if (p->head->len > 0) {
            ev.data = malloc((size_t)ev.len);
            if (ev.data) memcpy(ev.data, p->head->data, (size_t)ev.len);
        }
        pthread_mutex_unlock(&lock);
        if (ev.len > 0 && !ev.data) return;

        if (!cls && !(cls = (*env)->GetObjectClass(env, thiz))) { free(ev.data); return; }
        if (ev.kind == EV_ERROR) {
            m = (*env)->GetMethodID(env, cls, "nativeResponseres_serverError", "(I)V");
            if (m) (*env)->CallVoidMethod(env, thiz, m, (jint)ev.code);
        } else if (ev.kind == EV_START) {
            m = (*env)->GetMethodID(env, cls, "nativeResponseres_startGame", "()V");
            if (m) (*env)->CallVoidMethod(env, thiz, m);
        } else {
            m = (*env)->GetMethodID(env, cls, "nativeResponseres_didReceiveData", "([B)V");
            arr = m ? (*env)->NewByteArray(env, ev.len) : NULL;
            if (arr) {
                if (ev.len > 0) (*env)->SetByteArrayRegion(env, arr, 0, ev.len, ev.data);
                (*env)->CallVoidMethod(env, thiz, m, arr);
                (*env)->DeleteLocalRef(env, arr);
            }
        }
        free(ev.data);
        if ((*env)->ExceptionCheck(env)) return; /* left pending for Java; the event stays queued */

        pthread_mutex_lock(&lock);
        p = find(env, thiz);
        if (p && p->head && p->head->seq == ev.seq) {
            event *e = p->head;
            p->head = e->next;
            if (!p->head) p->tail = NULL;
            free(e->data);
            free(e);
        }
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_leave(JNIEnv *env, jobject thiz) {
    player *p;
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p) {
        if (p->room) say("leaves", p);
        leave_room(p);
        p->join_pending = 0;
        p->state = ST_DISCONNECTED;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_destroy(JNIEnv *env, jobject thiz) {
    player *p;
    pthread_mutex_lock(&lock);
    if ((p = find(env, thiz))) free_player(env, p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_consoleOff(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&lock);
    quiet = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getMyNo(JNIEnv *env, jobject thiz) {
    player *p;
    jint no = -1;
    int i;
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p && p->room)
        for (i = 0; i < p->room->n; i++)
            if (p->room->members[i] == p) no = i;
    pthread_mutex_unlock(&lock);
    return no;
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getConectedPeerNum(JNIEnv *env, jobject thiz) {
    player *p;
    jint n;
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    n = p && p->room ? p->room->n : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getPlayerID(JNIEnv *env, jobject thiz, jint no) {
    player *p;
    jint id = -1;
    pthread_mutex_lock(&lock);
    p = find(env, thiz);
    if (p && p->room && no >= 0 && no < p->room->n) id = p->room->members[no]->actor;
    pthread_mutex_unlock(&lock);
    return id;
}
