/*
 * ivyclient.c - a plain stand-in for the remote-desktop engine (libivyclient).
 *
 * This is NOT the real engine: it connects to nothing, decodes nothing and draws
 * nothing. It only gives every native method of
 * com.dralero.weixun.nativemethod.PlatformInterface a body, so that the Java side
 * can load the library and go through a session's life:
 *
 *  - create* calls hand out fresh non-zero handles (one counter for all kinds);
 *    each handle has a small record in a linked list guarded by one pthread mutex;
 *    release* calls free it.
 *  - Display state, as polled through getCurDisplayStatus (values of
 *    common/DesktopDisplay): a new session is 2 (DISPLAY_CONNECTING, error 0),
 *    which DesktopViewFragment keeps polling without a time limit.
 *    ivyClientRun keeps the argument list, returns at once and sets
 *      3 (DISPLAY_CONNECT_SUCCESS, error 0) when the list ends in a host, else
 *      6 (DISPLAY_CONNECT_FAILED, error 12 = XEXIT_ERR_RESOLVE_HOST).
 *    "Ends in a host": WeiXunProperties.getWeiXunRunParam() puts the ip last,
 *    after "XClient_real_android" and the options, and returns an empty list when
 *    the ip is empty. So the list ends in a host when it has at least two
 *    entries and the last one is non-empty, does not start with '-', and is not
 *    the value of an option that takes one (-u -p -d -F -T).
 *    disconnect sets 8 (DISPLAY_CONNECT_END, error 14 = XEXIT_ERR_DISCONNECT_BY_USER).
 *  - ChangeMonitorSize / SetMonitorInfo keep the sizes; GetIvysecondView* give
 *    back monitor 1's size.
 *  - Every input call and remote-app call writes one line to stderr,
 *    "ivystub: <javaMethod> handle=<h> name=value ...", so a run can see what
 *    reached the engine; with IVYSTUB_LOG set in the environment, the lines are
 *    appended to that file as well (the tests read them there). Values are named as the callers use them (the Java
 *    declarations name some parameters differently; see each function).
 *    ivyClientRun logs only argc and the host, never the arguments (they hold
 *    the password).
 *  - startNewRemoteApp / closeRemoteApp report back through the static Java
 *    methods PlatformInterface.addNewRemoteAppToList / removeRemoteAppToList on
 *    the calling thread.
 *  - USB and webcam service calls keep their paths and level and log one line.
 *  - Everything else returns a plain value the Java side can go on with.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_dralero_weixun_nativemethod_PlatformInterface_##name

enum { KIND_IVY = 1, KIND_USB, KIND_WEBCAM };

/* display states (common/DesktopDisplay) and exit reasons (common/ErrorCode) */
enum { ST_CONNECTING = 2, ST_CONNECTED = 3, ST_FAILED = 6, ST_END = 8 };
enum { ERR_NONE = 0, ERR_RESOLVE_HOST = 12, ERR_DISCONNECT_BY_USER = 14 };

typedef struct Session {
    jlong handle;
    int kind;
    int state, error;
    int argc;
    char **argv;
    int mon_w[2], mon_h[2];     /* monitor 0 (main) and 1 (second view) */
    char *path, *log_path;      /* USB / webcam service */
    int level, as_phone, running;
    struct Session *next;
} Session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Session *sessions = NULL;
static jlong last_handle = 0;
static jlong last_window = 0;

/* ---- helpers ---------------------------------------------------------- */

static char *dup_str(const char *s)
{
    size_t n = strlen(s) + 1;
    char *d = malloc(n);
    if (d) memcpy(d, s, n);
    return d;
}

/* Java string -> malloc'd modified UTF-8 (NULL for a null string) */
static char *jdup(JNIEnv *env, jstring js)
{
    const char *c;
    char *d;
    if (js == NULL) return NULL;
    c = (*env)->GetStringUTFChars(env, js, NULL);
    if (c == NULL) return NULL;
    d = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return d;
}

/* Quoted, escaped copy of a Java string for a log line; "null" for null. */
static const char *jq(JNIEnv *env, jstring js, char *out, size_t n)
{
    char *s = jdup(env, js);
    size_t o = 0;
    const unsigned char *p;
    if (s == NULL) {
        snprintf(out, n, "null");
        return out;
    }
    out[o++] = '"';
    for (p = (const unsigned char *)s; *p && o + 6 < n; p++) {
        if (*p < 0x20 || *p == '"' || *p == '\\')
            o += (size_t)snprintf(out + o, n - o, "\\x%02x", *p);
        else
            out[o++] = (char)*p;
    }
    out[o++] = '"';
    out[o] = '\0';
    free(s);
    return out;
}

static void logline(const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    fprintf(stderr, "ivystub: %s\n", buf);
    fflush(stderr);
    const char *path = getenv("IVYSTUB_LOG");
    FILE *f = path ? fopen(path, "a") : NULL;
    if (f) {
        fprintf(f, "ivystub: %s\n", buf);
        fclose(f);
    }
}

/* caller holds the lock */
static Session *find(jlong h, int kind)
{
    Session *s;
    for (s = sessions; s; s = s->next)
        if (s->handle == h && s->kind == kind) return s;
    return NULL;
}

static jlong create(int kind)
{
    Session *s = calloc(1, sizeof *s);
    jlong h = 0;
    if (s == NULL) return 0;
    pthread_mutex_lock(&lock);
    s->handle = h = ++last_handle;
    s->kind = kind;
    s->state = ST_CONNECTING;
    s->error = ERR_NONE;
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&lock);
    return h;
}

static void free_args(Session *s)
{
    int i;
    for (i = 0; i < s->argc; i++) free(s->argv[i]);
    free(s->argv);
    s->argv = NULL;
    s->argc = 0;
}

static int release(jlong h, int kind)
{
    Session **pp, *s;
    int found = 0;
    pthread_mutex_lock(&lock);
    for (pp = &sessions; *pp; pp = &(*pp)->next) {
        if ((*pp)->handle == h && (*pp)->kind == kind) {
            s = *pp;
            *pp = s->next;
            free_args(s);
            free(s->path);
            free(s->log_path);
            free(s);
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static int is_ivy(jlong h)
{
    int ok;
    pthread_mutex_lock(&lock);
    ok = find(h, KIND_IVY) != NULL;
    pthread_mutex_unlock(&lock);
    return ok;
}

static int ends_in_host(int argc, char **argv)
{
    static const char *const takes_value[] = { "-u", "-p", "-d", "-F", "-T" };
    const char *last, *prev;
    size_t i;
    if (argc < 2) return 0;
    last = argv[argc - 1];
    prev = argv[argc - 2];
    if (last == NULL || last[0] == '\0' || last[0] == '-') return 0;
    for (i = 0; i < sizeof takes_value / sizeof takes_value[0]; i++)
        if (prev != NULL && strcmp(prev, takes_value[i]) == 0) return 0;
    return 1;
}

/* ---- session ---------------------------------------------------------- */

JNIEXPORT jlong FN(createIvyInstance)(JNIEnv *env, jclass cls)
{
    jlong h = create(KIND_IVY);
    logline("createIvyInstance handle=%lld", (long long)h);
    return h;
}

JNIEXPORT void FN(ivyClientRun)(JNIEnv *env, jclass cls, jlong h, jint argc, jobjectArray args)
{
    int n = args ? (int)(*env)->GetArrayLength(env, args) : 0, i, state = -1, error = 0;
    char **argv, host[256] = "none";
    if (argc >= 0 && argc < n) n = argc;
    argv = calloc(n > 0 ? (size_t)n : 1, sizeof *argv);
    if (argv == NULL) return;
    for (i = 0; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        argv[i] = jdup(env, js);
        if (js) (*env)->DeleteLocalRef(env, js);
    }
    pthread_mutex_lock(&lock);
    {
        Session *s = find(h, KIND_IVY);
        if (s) {
            free_args(s);
            s->argc = n;
            s->argv = argv;
            argv = NULL;
            if (ends_in_host(n, s->argv)) {
                s->state = ST_CONNECTED;
                s->error = ERR_NONE;
                snprintf(host, sizeof host, "\"%s\"", s->argv[n - 1]);
            } else {
                s->state = ST_FAILED;
                s->error = ERR_RESOLVE_HOST;
            }
            state = s->state;
            error = s->error;
        }
    }
    pthread_mutex_unlock(&lock);
    if (argv) {                       /* unknown handle: nothing kept */
        for (i = 0; i < n; i++) free(argv[i]);
        free(argv);
        logline("ivyClientRun handle=%lld argc=%d unknown handle", (long long)h, (int)argc);
        return;
    }
    logline("ivyClientRun handle=%lld argc=%d host=%s state=%d error=%d", (long long)h, (int)argc,
            host, state, error);
}

JNIEXPORT jboolean FN(getCurDisplayStatus)(JNIEnv *env, jclass cls, jlong h, jintArray status)
{
    jint v[2];
    jsize len;
    Session *s;
    if (status == NULL) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    s = find(h, KIND_IVY);
    if (s) {
        v[0] = s->state;
        v[1] = s->error;
    }
    pthread_mutex_unlock(&lock);
    if (s == NULL) return JNI_FALSE;
    len = (*env)->GetArrayLength(env, status);
    (*env)->SetIntArrayRegion(env, status, 0, len < 2 ? len : 2, v);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(disconnect)(JNIEnv *env, jclass cls, jlong h)
{
    Session *s;
    pthread_mutex_lock(&lock);
    s = find(h, KIND_IVY);
    if (s) {
        s->state = ST_END;
        s->error = ERR_DISCONNECT_BY_USER;
    }
    pthread_mutex_unlock(&lock);
    logline("disconnect handle=%lld%s", (long long)h, s ? "" : " unknown handle");
    return s ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(releaseIvyInstance)(JNIEnv *env, jclass cls, jlong h)
{
    int found = release(h, KIND_IVY);
    logline("releaseIvyInstance handle=%lld%s", (long long)h, found ? "" : " unknown handle");
}

JNIEXPORT jboolean FN(IsReconnecting)(JNIEnv *env, jclass cls, jlong h) { return JNI_FALSE; }
JNIEXPORT jint FN(GetReconnectTimeout)(JNIEnv *env, jclass cls, jlong h) { return 0; }
JNIEXPORT jint FN(GetReconnectCount)(JNIEnv *env, jclass cls, jlong h) { return 0; }
JNIEXPORT jint FN(getNetworkDelay)(JNIEnv *env, jclass cls, jlong h) { return 0; }

/* ---- monitors and drawing (nothing is drawn) --------------------------- */

JNIEXPORT void FN(ChangeMonitorSize)(JNIEnv *env, jclass cls, jlong h, jint width, jint height)
{
    Session *s;
    pthread_mutex_lock(&lock);
    if ((s = find(h, KIND_IVY)) != NULL) {
        s->mon_w[0] = width;
        s->mon_h[0] = height;
    }
    pthread_mutex_unlock(&lock);
}

/* DesktopView passes (id, width, height, physical w, physical h, offset x, offset y)
 * for the declared (monitorId, originX, originY, scale_x, scale_y, width, height). */
JNIEXPORT void FN(SetMonitorInfo)(JNIEnv *env, jclass cls, jlong h, jint id, jint originX,
                                  jint originY, jfloat scaleX, jfloat scaleY, jint width, jint height)
{
    Session *s;
    if (id < 0 || id > 1) return;
    pthread_mutex_lock(&lock);
    if ((s = find(h, KIND_IVY)) != NULL) {
        s->mon_w[id] = originX;
        s->mon_h[id] = originY;
    }
    pthread_mutex_unlock(&lock);
}

static jint second_size(jlong h, int want_width)
{
    Session *s;
    jint v = 0;
    pthread_mutex_lock(&lock);
    if ((s = find(h, KIND_IVY)) != NULL) v = want_width ? s->mon_w[1] : s->mon_h[1];
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint FN(GetIvysecondViewWidth)(JNIEnv *env, jclass cls, jlong h) { return second_size(h, 1); }
JNIEXPORT jint FN(GetIvysecondViewHeight)(JNIEnv *env, jclass cls, jlong h) { return second_size(h, 0); }

JNIEXPORT jint FN(initNativeWindowSurface)(JNIEnv *env, jclass cls, jlong h, jobject surface) { return 0; }
JNIEXPORT jint FN(destroyNativeWindowSurface)(JNIEnv *env, jclass cls, jlong h) { return 0; }
JNIEXPORT jboolean FN(RenderSurface)(JNIEnv *env, jclass cls, jlong h, jboolean force) { return JNI_FALSE; }

/* false = "no new frame"; the bitmap is left as it is */
JNIEXPORT jboolean FN(getSurfaceBitmap)(JNIEnv *env, jclass cls, jlong h, jobject bm, jint w, jint ht,
                                        jobject config, jboolean flipX, jintArray pixels, jint stride)
{
    return JNI_FALSE;
}

/* the int[3] the caller passes stays all zero */
JNIEXPORT jboolean FN(GetServerEncodeInfo)(JNIEnv *env, jclass cls, jlong h, jintArray info) { return JNI_FALSE; }

JNIEXPORT jstring FN(GetProtocolName)(JNIEnv *env, jclass cls, jlong h) { return (*env)->NewStringUTF(env, ""); }

/* true lets the IME path send text through charInputEvent */
JNIEXPORT jboolean FN(isSupportCharInput)(JNIEnv *env, jclass cls, jlong h) { return JNI_TRUE; }

/* Its only caller (LoginUrlThread) passes (files dir, portal url, user, password)
 * and loads the result without a null check: give the portal url back unchanged. */
JNIEXPORT jstring FN(GetAutoLoginUrl)(JNIEnv *env, jclass cls, jstring systemCode, jstring loginName,
                                      jstring loginPassword, jstring loginDomain)
{
    char *url = jdup(env, loginName);
    jstring r = (*env)->NewStringUTF(env, url ? url : "");
    free(url);
    return r;
}

JNIEXPORT void FN(InitSignalHandle)(JNIEnv *env, jclass cls) { logline("InitSignalHandle"); }
JNIEXPORT void FN(InitAudioServer)(JNIEnv *env, jclass cls) { logline("InitAudioServer"); }

/* ---- input: one log line each ------------------------------------------ */

JNIEXPORT void FN(charInputEvent)(JNIEnv *env, jclass cls, jlong h, jint code, jstring text)
{
    char q[512];
    logline("charInputEvent handle=%lld code=%d text=%s", (long long)h, (int)code, jq(env, text, q, sizeof q));
}

/* callers pass (x, y, type) for the declared (buttonType, x, y) */
JNIEXPORT void FN(inputMouseEvent)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jint type)
{
    logline("inputMouseEvent handle=%lld x=%d y=%d type=%d", (long long)h, (int)x, (int)y, (int)type);
}

/* callers pass (action 2=down 1=up, scan code, extended) for the declared (isCtrl, isAlt, isDown) */
JNIEXPORT void FN(inputKeyboardEvent)(JNIEnv *env, jclass cls, jlong h, jint action, jint scanCode,
                                      jboolean extended)
{
    logline("inputKeyboardEvent handle=%lld action=%d scancode=%d extended=%d", (long long)h,
            (int)action, (int)scanCode, extended ? 1 : 0);
}

JNIEXPORT void FN(inputKeyboardEventForLockKey)(JNIEnv *env, jclass cls, jlong h, jboolean caps,
                                                jboolean num, jboolean scroll)
{
    logline("inputKeyboardEventForLockKey handle=%lld capslock=%d numlock=%d scrolllock=%d",
            (long long)h, caps ? 1 : 0, num ? 1 : 0, scroll ? 1 : 0);
}

/* ---- remote applications ----------------------------------------------- */

/* IvyMainAvtivity passes (remote app, work dir, launch reference); 0 = started. */
JNIEXPORT jint FN(startNewRemoteApp)(JNIEnv *env, jclass cls, jlong h, jstring appName,
                                     jstring appArgument, jstring appWorkDir)
{
    char q1[512], q2[512], q3[512];
    jlong win = 0;
    jmethodID m;
    Session *s;
    pthread_mutex_lock(&lock);
    s = find(h, KIND_IVY);
    if (s && s->state == ST_CONNECTED) win = ++last_window;
    pthread_mutex_unlock(&lock);
    logline("startNewRemoteApp handle=%lld app=%s argument=%s workdir=%s window=%lld", (long long)h,
            jq(env, appName, q1, sizeof q1), jq(env, appArgument, q2, sizeof q2),
            jq(env, appWorkDir, q3, sizeof q3), (long long)win);
    if (win == 0) return -1;          /* unknown or not connected */
    /* addNewRemoteAppToList(long windowId, long sessionId, String appName, String appTitle,
     * String appPath, boolean isZOrderMax, boolean isMinimal, Bitmap titleBmp, Bitmap imageBmp):
     * the Java side treats the first long as the engine handle and the second as the window id
     * (it must be > 0); appPath becomes the title shown. No icons. */
    m = (*env)->GetStaticMethodID(env, cls, "addNewRemoteAppToList",
            "(JJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ"
            "Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;)V");
    if (m == NULL) return -1;         /* NoSuchMethodError is pending */
    (*env)->CallStaticVoidMethod(env, cls, m, h, win, appName, appName, appName,
                                 JNI_FALSE, JNI_FALSE, (jobject)NULL, (jobject)NULL);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint FN(closeRemoteApp)(JNIEnv *env, jclass cls, jlong h, jlong win)
{
    jmethodID m;
    int ok = is_ivy(h);
    logline("closeRemoteApp handle=%lld window=%lld%s", (long long)h, (long long)win,
            ok ? "" : " unknown handle");
    if (!ok) return -1;
    /* removeRemoteAppToList(long windowId, long sessionId): handle first, then window id */
    m = (*env)->GetStaticMethodID(env, cls, "removeRemoteAppToList", "(JJ)V");
    if (m == NULL) return -1;
    (*env)->CallStaticVoidMethod(env, cls, m, h, win);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jint window_call(const char *name, jlong h, jlong win)
{
    int ok = is_ivy(h);
    logline("%s handle=%lld window=%lld%s", name, (long long)h, (long long)win, ok ? "" : " unknown handle");
    return ok ? 0 : -1;
}

JNIEXPORT jint FN(miniRemoteApp)(JNIEnv *env, jclass cls, jlong h, jlong win) { return window_call("miniRemoteApp", h, win); }
JNIEXPORT jint FN(showRemoteApp)(JNIEnv *env, jclass cls, jlong h, jlong win) { return window_call("showRemoteApp", h, win); }
JNIEXPORT jint FN(zOrderChangeRemoteApp)(JNIEnv *env, jclass cls, jlong h, jlong win) { return window_call("zOrderChangeRemoteApp", h, win); }

/* ---- USB and webcam redirection services --------------------------------- */

/* The services pass (config path, log path, log level) for the declared (hostInfo, userName, port). */
static void service_run(JNIEnv *env, const char *name, int kind, jlong h, jstring path, jstring logPath, jint level)
{
    char q1[512], q2[512];
    char *p = jdup(env, path), *l = jdup(env, logPath);
    Session *s;
    pthread_mutex_lock(&lock);
    if ((s = find(h, kind)) != NULL) {
        free(s->path);
        free(s->log_path);
        s->path = p;
        s->log_path = l;
        s->level = level;
        s->running = 1;
        p = l = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(p);
    free(l);
    logline("%s handle=%lld config=%s log=%s level=%d%s", name, (long long)h, jq(env, path, q1, sizeof q1),
            jq(env, logPath, q2, sizeof q2), (int)level, s ? "" : " unknown handle");
}

static void service_stop(const char *name, int kind, jlong h)
{
    Session *s;
    pthread_mutex_lock(&lock);
    if ((s = find(h, kind)) != NULL) s->running = 0;
    pthread_mutex_unlock(&lock);
    logline("%s handle=%lld%s", name, (long long)h, s ? "" : " unknown handle");
}

static void service_release(const char *name, int kind, jlong h)
{
    int found = release(h, kind);
    logline("%s handle=%lld%s", name, (long long)h, found ? "" : " unknown handle");
}

JNIEXPORT jlong FN(createUsbServiceInstance)(JNIEnv *env, jclass cls)
{
    jlong h = create(KIND_USB);
    logline("createUsbServiceInstance handle=%lld", (long long)h);
    return h;
}

JNIEXPORT void FN(RunUsbServiceInstance)(JNIEnv *env, jclass cls, jlong h, jstring hostInfo,
                                         jstring userName, jint port)
{
    service_run(env, "RunUsbServiceInstance", KIND_USB, h, hostInfo, userName, port);
}

JNIEXPORT void FN(StopUsbServiceInstance)(JNIEnv *env, jclass cls, jlong h) { service_stop("StopUsbServiceInstance", KIND_USB, h); }
JNIEXPORT void FN(releaseUsbServiceInstance)(JNIEnv *env, jclass cls, jlong h) { service_release("releaseUsbServiceInstance", KIND_USB, h); }

JNIEXPORT jlong FN(createWebcamServiceInstance)(JNIEnv *env, jclass cls)
{
    jlong h = create(KIND_WEBCAM);
    logline("createWebcamServiceInstance handle=%lld", (long long)h);
    return h;
}

JNIEXPORT void FN(RunWebcamServiceInstance)(JNIEnv *env, jclass cls, jlong h, jstring hostInfo,
                                            jstring userName, jint port)
{
    service_run(env, "RunWebcamServiceInstance", KIND_WEBCAM, h, hostInfo, userName, port);
}

JNIEXPORT void FN(StopWebcamServiceInstance)(JNIEnv *env, jclass cls, jlong h) { service_stop("StopWebcamServiceInstance", KIND_WEBCAM, h); }
JNIEXPORT void FN(releaseWebcamServiceInstance)(JNIEnv *env, jclass cls, jlong h) { service_release("releaseWebcamServiceInstance", KIND_WEBCAM, h); }

JNIEXPORT void FN(SetWebcamServiceAsPhone)(JNIEnv *env, jclass cls, jlong h)
{
    Session *s;
    pthread_mutex_lock(&lock);
    if ((s = find(h, KIND_WEBCAM)) != NULL) s->as_phone = 1;
    pthread_mutex_unlock(&lock);
    logline("SetWebcamServiceAsPhone handle=%lld%s", (long long)h, s ? "" : " unknown handle");
}
