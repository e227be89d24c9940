/*
 * Stand-in for the vendor's native library anprcore_jni, which is not available here.
 * Written from its Java callers only; it is not the vendor's code.
 *
 * Part 1 (licence): AnprNotifyService._a1(String license, String product) encodes the
 * activation request that AnprNotifyService appends to its activation URL: the key, the
 * product and this device's ANDROID_ID as a URL query, every byte outside the unreserved
 * set percent-encoded, so the result is URL-safe text. This part is self-contained.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Appends name=value (value percent-encoded) to out; returns the new length. */
static size_t lic_append_param(char *out, size_t len, char sep, const char *name, const char *value)
{
    static const char hex[] = "0123456789ABCDEF";
    out[len++] = sep;
    while (*name) {
        out[len++] = *name++;
    }
    out[len++] = '=';
    for (const unsigned char *p = (const unsigned char *) value; *p; p++) {
        unsigned char c = *p;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~') {
            out[len++] = (char) c;
        } else {
            out[len++] = '%';
            out[len++] = hex[c >> 4];
            out[len++] = hex[c & 15];
        }
    }
    return len;
}

/* Settings.Secure.getString(service.getContentResolver(), "android_id"), or NULL. */
static jstring lic_device_id(JNIEnv *env, jobject service)
{
    jclass ctxClass = (*env)->GetObjectClass(env, service);
    jmethodID getResolver = (*env)->GetMethodID(env, ctxClass, "getContentResolver",
                                                "()Landroid/content/ContentResolver;");
    if (getResolver == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jobject resolver = (*env)->CallObjectMethod(env, service, getResolver);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    if ((*env)->ExceptionCheck(env) || secure == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    if (getString == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jstring id = (jstring) (*env)->CallStaticObjectMethod(env, secure, getString, resolver,
                                                         (*env)->NewStringUTF(env, "android_id"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return id;
}

JNIEXPORT jbyteArray JNICALL
Java_com_peltatro_anpr_service_AnprNotifyService__1a1(JNIEnv *env, jobject thiz, jstring license, jstring product)
{
    jstring deviceId = lic_device_id(env, thiz);
    const char *lic = license ? (*env)->GetStringUTFChars(env, license, NULL) : NULL;
    const char *prod = product ? (*env)->GetStringUTFChars(env, product, NULL) : NULL;
    const char *dev = deviceId ? (*env)->GetStringUTFChars(env, deviceId, NULL) : NULL;
    const char *l = lic ? lic : "", *p = prod ? prod : "", *d = dev ? dev : "";

    size_t cap = 3 * (strlen(l) + strlen(p) + strlen(d)) + 64;
    char *out = malloc(cap);
    size_t len = 0;
    len = lic_append_param(out, len, '?', "license", l);
    len = lic_append_param(out, len, '&', "product", p);
    len = lic_append_param(out, len, '&', "device", d);

    if (lic) (*env)->ReleaseStringUTFChars(env, license, lic);
    if (prod) (*env)->ReleaseStringUTFChars(env, product, prod);
    if (dev) (*env)->ReleaseStringUTFChars(env, deviceId, dev);

    jbyteArray result = (*env)->NewByteArray(env, (jsize) len);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) out);
    }
    free(out);
    return result;
}

/*
 * Part 2 (engine): the natives of AnprModelsHandler, AnprEngineHybridHandler,
 * AnprEnginePacketHandler and AnprEngineCoreHandler that the running code calls.
 *
 * It is not a recognizer. It finds the light, plate-like rectangle in the image it is given
 * (its bounding box), rates it by fill and contrast and derives a plate string from the
 * region's pixels; the country comes from the recognition params. An image without such a
 * region gives no result. It checks and grants no licence.
 */
#include <pthread.h>
#include <stdint.h>
#include <time.h>

/* ---------------------------------------------------------------------------------------- */
/* Detection on an 8-bit luma image                                                          */

typedef struct {
    char country[64];
    int scan[4]; /* left, top, right, bottom in image pixels; all 0 = whole image */
} eng_params_t;

typedef struct {
    int found;
    int x, y, w, h;
    float conf;
    char plate[8];
} eng_det_t;

static const char ENG_ALPHABET[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

static void eng_detect(const uint8_t *luma, int w, int h, const eng_params_t *p, eng_det_t *out)
{
    int rx0 = 0, ry0 = 0, rx1 = w, ry1 = h;
    memset(out, 0, sizeof(*out));
    if (luma == NULL || w < 16 || h < 6)
        return;

    if (p->scan[0] || p->scan[1] || p->scan[2] || p->scan[3]) {
        rx0 = p->scan[0] < 0 ? 0 : p->scan[0];
        ry0 = p->scan[1] < 0 ? 0 : p->scan[1];
        rx1 = p->scan[2] > w ? w : p->scan[2];
        ry1 = p->scan[3] > h ? h : p->scan[3];
        if (rx1 - rx0 < 16 || ry1 - ry0 < 6)
            return;
    }

    int rw = rx1 - rx0, rh = ry1 - ry0;
    long long sum = 0;
    int maxv = 0;
    for (int y = ry0; y < ry1; y++) {
        const uint8_t *row = luma + (size_t)y * w;
        for (int x = rx0; x < rx1; x++) {
            sum += row[x];
            if (row[x] > maxv)
                maxv = row[x];
        }
    }
    int mean = (int)(sum / ((long long)rw * rh));
    if (maxv - mean < 48)
        return; /* nothing stands out */

    int thr = (mean + maxv) / 2;
    int *rows = calloc((size_t)rh, sizeof(int));
    int *cols = calloc((size_t)rw, sizeof(int));
    if (rows == NULL || cols == NULL) {
        free(rows);
        free(cols);
        return;
    }

    /* The densest bright row, extended while rows stay at least half as dense. */
    int best = 0;
    for (int y = ry0; y < ry1; y++) {
        const uint8_t *row = luma + (size_t)y * w;
        int n = 0;
        for (int x = rx0; x < rx1; x++)
            n += row[x] >= thr;
        rows[y - ry0] = n;
        if (n > rows[best])
            best = y - ry0;
    }
    int y0 = best, y1 = best;
    while (y0 > 0 && rows[y0 - 1] * 2 >= rows[best])
        y0--;
    while (y1 < rh - 1 && rows[y1 + 1] * 2 >= rows[best])
        y1++;
    int bh = y1 - y0 + 1;

    /* The same across the columns of those rows. */
    best = 0;
    for (int x = 0; x < rw; x++) {
        int n = 0;
        for (int y = y0; y <= y1; y++)
            n += luma[(size_t)(y + ry0) * w + x + rx0] >= thr;
        cols[x] = n;
        if (n > cols[best])
            best = x;
    }
    int x0 = best, x1 = best;
    while (x0 > 0 && cols[x0 - 1] * 2 >= bh)
        x0--;
    while (x1 < rw - 1 && cols[x1 + 1] * 2 >= bh)
        x1++;
    int bw = x1 - x0 + 1;
    free(rows);
    free(cols);

    /* Plate-like: wider than tall, not the whole region, mostly bright and brighter than around. */
    if (bw < 16 || bh < 6 || bw * 10 < bh * 13 || bw > bh * 10)
        return;
    if ((long long)bw * bh * 10 > (long long)rw * rh * 9)
        return;

    long long inSum = 0, bright = 0;
    for (int y = y0; y <= y1; y++) {
        const uint8_t *row = luma + (size_t)(y + ry0) * w + rx0;
        for (int x = x0; x <= x1; x++) {
            inSum += row[x];
            bright += row[x] >= thr;
        }
    }
    long long area = (long long)bw * bh;
    float fill = (float)bright / (float)area;
    float inMean = (float)inSum / (float)area;
    float outMean = (float)(sum - inSum) / (float)((long long)rw * rh - area);
    float contrast = inMean - outMean;
    if (fill < 0.55f || contrast < 40.0f)
        return;

    out->found = 1;
    out->x = x0 + rx0;
    out->y = y0 + ry0;
    out->w = bw;
    out->h = bh;
    out->conf = fill * (contrast >= 160.0f ? 1.0f : contrast / 160.0f);

    /* Seven characters, one per vertical cell of the region, from its dark pixels and brightness. */
    for (int c = 0; c < 7; c++) {
        int cx0 = out->x + bw * c / 7, cx1 = out->x + bw * (c + 1) / 7;
        long long cellSum = 0, dark = 0, n = 0;
        for (int y = out->y; y < out->y + bh; y++) {
            for (int x = cx0; x < cx1; x++) {
                uint8_t v = luma[(size_t)y * w + x];
                cellSum += v;
                dark += v < thr;
                n++;
            }
        }
        int meanCell = n ? (int)(cellSum / n) : 0;
        out->plate[c] = ENG_ALPHABET[(dark * 7 + (meanCell >> 3)) % 36];
    }
    out->plate[7] = 0;
}

static inline uint8_t eng_luma(int r, int g, int b)
{
    return (uint8_t)((r * 77 + g * 150 + b * 29) >> 8);
}

static jlong eng_now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---------------------------------------------------------------------------------------- */
/* Java helpers (called on Java threads, where FindClass sees the app's class loader)        */

typedef struct {
    jclass cls;
    jmethodID ctor, setX, setY, setWidth, setHeight, setTimestamp, setConfidence, setCountry;
} eng_result_class_t;

static int eng_result_class_init(JNIEnv *env, eng_result_class_t *rc)
{
    jclass cls = (*env)->FindClass(env, "com/peltatro/anpr/api/AnprResult");
    if (cls == NULL)
        return -1;
    rc->cls = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    rc->ctor = (*env)->GetMethodID(env, rc->cls, "<init>", "(Ljava/lang/String;)V");
    rc->setX = (*env)->GetMethodID(env, rc->cls, "setX", "(I)V");
    rc->setY = (*env)->GetMethodID(env, rc->cls, "setY", "(I)V");
    rc->setWidth = (*env)->GetMethodID(env, rc->cls, "setWidth", "(I)V");
    rc->setHeight = (*env)->GetMethodID(env, rc->cls, "setHeight", "(I)V");
    rc->setTimestamp = (*env)->GetMethodID(env, rc->cls, "setTimestamp", "(J)V");
    rc->setConfidence = (*env)->GetMethodID(env, rc->cls, "setConfidence", "(F)V");
    rc->setCountry = (*env)->GetMethodID(env, rc->cls, "setCountry", "(Ljava/lang/String;)V");
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* AnprResult[] with one entry for a found region, or an empty array. */
static jobjectArray eng_make_results(JNIEnv *env, const eng_result_class_t *rc, const eng_det_t *d,
                                     const eng_params_t *p, jlong timestamp)
{
    jobjectArray arr = (*env)->NewObjectArray(env, d->found ? 1 : 0, rc->cls, NULL);
    if (arr == NULL || !d->found)
        return arr;

    char country[sizeof(p->country)];
    strcpy(country, p->country);
    char *comma = strchr(country, ',');
    if (comma != NULL)
        *comma = 0;

    jstring plate = (*env)->NewStringUTF(env, d->plate);
    jobject r = (*env)->NewObject(env, rc->cls, rc->ctor, plate);
    if (r == NULL)
        return arr;
    jstring jcountry = (*env)->NewStringUTF(env, country);
    (*env)->CallVoidMethod(env, r, rc->setX, d->x);
    (*env)->CallVoidMethod(env, r, rc->setY, d->y);
    (*env)->CallVoidMethod(env, r, rc->setWidth, d->w);
    (*env)->CallVoidMethod(env, r, rc->setHeight, d->h);
    (*env)->CallVoidMethod(env, r, rc->setTimestamp, timestamp);
    (*env)->CallVoidMethod(env, r, rc->setConfidence, d->conf);
    (*env)->CallVoidMethod(env, r, rc->setCountry, jcountry);
    (*env)->SetObjectArrayElement(env, arr, 0, r);
    (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, plate);
    (*env)->DeleteLocalRef(env, jcountry);
    return arr;
}

static void eng_read_params(JNIEnv *env, jobject params, eng_params_t *p)
{
    memset(p, 0, sizeof(*p));
    if (params == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, params);
    jstring cc = (jstring)(*env)->GetObjectField(env, params,
                     (*env)->GetFieldID(env, cls, "mCountryCode", "Ljava/lang/String;"));
    if (cc != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, cc, NULL);
        if (s != NULL) {
            strncpy(p->country, s, sizeof(p->country) - 1);
            (*env)->ReleaseStringUTFChars(env, cc, s);
        }
        (*env)->DeleteLocalRef(env, cc);
    }
    p->scan[0] = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, "mScanAreaLeft", "I"));
    p->scan[1] = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, "mScanAreaTop", "I"));
    p->scan[2] = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, "mScanAreaRight", "I"));
    p->scan[3] = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, "mScanAreaBottom", "I"));
    (*env)->DeleteLocalRef(env, cls);
}

/* Luma of an android.graphics.Bitmap, read through getPixels (there is no jnigraphics here). */
static uint8_t *eng_bitmap_luma(JNIEnv *env, jobject bitmap, int *w, int *h)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0)
        return NULL;

    uint8_t *luma = malloc((size_t)*w * *h);
    jintArray row = (*env)->NewIntArray(env, *w);
    jint *px = malloc(sizeof(jint) * (size_t)*w);
    if (luma == NULL || row == NULL || px == NULL) {
        free(luma);
        free(px);
        return NULL;
    }
    for (int y = 0; y < *h; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, *w, 0, y, *w, 1);
        if ((*env)->ExceptionCheck(env)) {
            free(luma);
            luma = NULL;
            break;
        }
        (*env)->GetIntArrayRegion(env, row, 0, *w, px);
        for (int x = 0; x < *w; x++) {
            uint32_t c = (uint32_t)px[x];
            luma[(size_t)y * *w + x] = eng_luma((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
        }
    }
    free(px);
    (*env)->DeleteLocalRef(env, row);
    return luma;
}

/* ---------------------------------------------------------------------------------------- */
/* Asynchronous engine: one worker thread attached to the VM, one job at a time              */

enum { ENG_JOB_NONE, ENG_JOB_RGBA, ENG_JOB_LUMA };

typedef struct {
    JavaVM *vm;
    jobject handler;   /* global ref to the Java handler */
    jmethodID callback;
    int packet;        /* 0: hybrid (_EA16), 1: packet (_EA17) */
    eng_result_class_t rc;

    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int quit;
    int running;       /* between _a5 and _a6 */
    eng_params_t params;

    int job;           /* ENG_JOB_* or NONE when idle */
    jobject jobRef;    /* global ref keeping the frame buffer (or its array) alive */
    const uint8_t *rgba;
    uint8_t *luma;     /* owned */
    int w, h;
    jlong ts;
    jint frameId;
    jobject listener, packetId; /* global refs for the packet callback */
} eng_async_t;

static void eng_run_job(JNIEnv *env, eng_async_t *e)
{
    eng_params_t params;
    pthread_mutex_lock(&e->lock);
    params = e->params;
    pthread_mutex_unlock(&e->lock);

    uint8_t *luma = e->luma;
    jbyte *arr = NULL;
    if (e->job == ENG_JOB_RGBA) {
        const uint8_t *rgba = e->rgba;
        if (rgba == NULL && e->jobRef != NULL)
            rgba = (const uint8_t *)(arr = (*env)->GetByteArrayElements(env, (jbyteArray)e->jobRef, NULL));
        luma = rgba ? malloc((size_t)e->w * e->h) : NULL;
        if (luma != NULL) {
            for (size_t i = 0, n = (size_t)e->w * e->h; i < n; i++)
                luma[i] = eng_luma(rgba[i * 4], rgba[i * 4 + 1], rgba[i * 4 + 2]);
        }
        if (arr != NULL)
            (*env)->ReleaseByteArrayElements(env, (jbyteArray)e->jobRef, arr, JNI_ABORT);
    }

    eng_det_t det;
    eng_detect(luma, e->w, e->h, &params, &det);
    free(luma);
    e->luma = NULL;

    jobjectArray results = eng_make_results(env, &e->rc, &det, &params, e->ts);
    if (e->packet)
        (*env)->CallVoidMethod(env, e->handler, e->callback, results, e->listener, e->packetId);
    else
        (*env)->CallVoidMethod(env, e->handler, e->callback, results, e->frameId);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (results != NULL)
        (*env)->DeleteLocalRef(env, results);
}

static void *eng_worker(void *arg)
{
    eng_async_t *e = arg;
    JNIEnv *env = NULL;
    if ((*e->vm)->AttachCurrentThreadAsDaemon(e->vm, (void **)&env, NULL) != JNI_OK)
        return NULL;

    pthread_mutex_lock(&e->lock);
    for (;;) {
        while (!e->quit && e->job == ENG_JOB_NONE)
            pthread_cond_wait(&e->cond, &e->lock);
        if (e->job == ENG_JOB_NONE)
            break; /* quit with nothing pending */
        pthread_mutex_unlock(&e->lock);

        /* Every accepted job gets its callback, even when the engine is being released. */
        eng_run_job(env, e);

        pthread_mutex_lock(&e->lock);
        if (e->jobRef != NULL)
            (*env)->DeleteGlobalRef(env, e->jobRef);
        if (e->listener != NULL)
            (*env)->DeleteGlobalRef(env, e->listener);
        if (e->packetId != NULL)
            (*env)->DeleteGlobalRef(env, e->packetId);
        e->jobRef = e->listener = e->packetId = NULL;
        e->rgba = NULL;
        e->job = ENG_JOB_NONE;
    }
    pthread_mutex_unlock(&e->lock);

    (*e->vm)->DetachCurrentThread(e->vm);
    return NULL;
}

/* 0 when at least one models handler has been initialized (its _D14F set). */
static int eng_check_models(JNIEnv *env, jobjectArray models)
{
    if (models == NULL)
        return -1;
    jsize n = (*env)->GetArrayLength(env, models);
    int loaded = 0;
    for (jsize i = 0; i < n; i++) {
        jobject m = (*env)->GetObjectArrayElement(env, models, i);
        if (m == NULL)
            continue;
        jclass cls = (*env)->GetObjectClass(env, m);
        if ((*env)->GetLongField(env, m, (*env)->GetFieldID(env, cls, "_D14F", "J")) != 0)
            loaded = 1;
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, m);
    }
    return loaded ? 0 : -1;
}

static jfieldID eng_handle_field(JNIEnv *env, jobject thiz, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static eng_async_t *eng_get(JNIEnv *env, jobject thiz, const char *field)
{
    return (eng_async_t *)(intptr_t)(*env)->GetLongField(env, thiz, eng_handle_field(env, thiz, field));
}

static void eng_async_release(JNIEnv *env, jobject thiz, const char *field)
{
    eng_async_t *e = eng_get(env, thiz, field);
    if (e == NULL)
        return;
    (*env)->SetLongField(env, thiz, eng_handle_field(env, thiz, field), 0);

    pthread_mutex_lock(&e->lock);
    e->quit = 1;
    e->running = 0;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    pthread_join(e->thread, NULL);

    pthread_mutex_destroy(&e->lock);
    pthread_cond_destroy(&e->cond);
    (*env)->DeleteGlobalRef(env, e->handler);
    (*env)->DeleteGlobalRef(env, e->rc.cls);
    free(e);
}

static jint eng_async_init(JNIEnv *env, jobject thiz, jobjectArray models, const char *field,
                           int packet)
{
    eng_async_release(env, thiz, field);
    if (eng_check_models(env, models) != 0)
        return -1;

    eng_async_t *e = calloc(1, sizeof(*e));
    if (e == NULL)
        return -2;
    (*env)->GetJavaVM(env, &e->vm);
    e->packet = packet;
    if (eng_result_class_init(env, &e->rc) != 0) {
        (*env)->ExceptionClear(env);
        free(e);
        return -3;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    e->callback = packet
        ? (*env)->GetMethodID(env, cls, "_EA17", "([Lcom/peltatro/anpr/api/AnprResult;Ljava/lang/Object;Ljava/lang/Object;)V")
        : (*env)->GetMethodID(env, cls, "_EA16", "([Lcom/peltatro/anpr/api/AnprResult;I)V");
    (*env)->DeleteLocalRef(env, cls);
    if (e->callback == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, e->rc.cls);
        free(e);
        return -3;
    }
    e->handler = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->cond, NULL);
    if (pthread_create(&e->thread, NULL, eng_worker, e) != 0) {
        pthread_mutex_destroy(&e->lock);
        pthread_cond_destroy(&e->cond);
        (*env)->DeleteGlobalRef(env, e->handler);
        (*env)->DeleteGlobalRef(env, e->rc.cls);
        free(e);
        return -4;
    }
    (*env)->SetLongField(env, thiz, eng_handle_field(env, thiz, field), (jlong)(intptr_t)e);
    return 0;
}

static jint eng_async_params(JNIEnv *env, jobject thiz, jobject params, const char *field, int start)
{
    eng_async_t *e = eng_get(env, thiz, field);
    if (e == NULL)
        return -1;
    eng_params_t p;
    eng_read_params(env, params, &p);
    pthread_mutex_lock(&e->lock);
    e->params = p;
    if (start)
        e->running = 1;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* ---------------------------------------------------------------------------------------- */
/* AnprModelsHandler                                                                         */

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprModelsHandler__1a1(JNIEnv *env, jobject thiz, jobject buffer)
{
    if (buffer == NULL)
        return -1;
    const void *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong size = (*env)->GetDirectBufferCapacity(env, buffer);
    if (data == NULL || size <= 0)
        return -1; /* models must not be empty */

    void *copy = malloc((size_t)size);
    if (copy == NULL)
        return -2;
    memcpy(copy, data, (size_t)size);
    (*env)->SetLongField(env, thiz, eng_handle_field(env, thiz, "_D14F"), (jlong)(intptr_t)copy);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_peltatro_anpr_service_AnprModelsHandler__1a2(JNIEnv *env, jobject thiz)
{
    jfieldID f = eng_handle_field(env, thiz, "_D14F");
    free((void *)(intptr_t)(*env)->GetLongField(env, thiz, f));
    (*env)->SetLongField(env, thiz, f, 0);
}

/* ---------------------------------------------------------------------------------------- */
/* AnprEngineHybridHandler (video frames)                                                     */

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a1(JNIEnv *env, jobject thiz, jobject ctx, jobjectArray models)
{
    return eng_async_init(env, thiz, models, "_A131", 0);
}

JNIEXPORT void JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a2(JNIEnv *env, jobject thiz)
{
    eng_async_release(env, thiz, "_A131");
}

JNIEXPORT jboolean JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a10(JNIEnv *env, jobject thiz)
{
    eng_async_t *e = eng_get(env, thiz, "_A131");
    if (e == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&e->lock);
    jboolean ready = e->running && e->job == ENG_JOB_NONE;
    pthread_mutex_unlock(&e->lock);
    return ready;
}

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a5(JNIEnv *env, jobject thiz, jobject params)
{
    return eng_async_params(env, thiz, params, "_A131", 1);
}

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a12(JNIEnv *env, jobject thiz, jobject params)
{
    return eng_async_params(env, thiz, params, "_A131", 0);
}

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a6(JNIEnv *env, jobject thiz)
{
    eng_async_t *e = eng_get(env, thiz, "_A131");
    if (e == NULL)
        return -1;
    pthread_mutex_lock(&e->lock);
    e->running = 0;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* 0 = accepted: the frame stays with Java until _EA16 reports it. */
JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEngineHybridHandler__1a7(JNIEnv *env, jobject thiz, jobject buffer,
        jint channels, jint width, jint height, jlong timestamp, jint frameId)
{
    eng_async_t *e = eng_get(env, thiz, "_A131");
    if (e == NULL || buffer == NULL || channels != 4 || width <= 0 || height <= 0)
        return -1;

    const uint8_t *rgba = (*env)->GetDirectBufferAddress(env, buffer);
    jobject keep;
    if (rgba != NULL) {
        if ((*env)->GetDirectBufferCapacity(env, buffer) < (jlong)width * height * 4)
            return -1;
        keep = (*env)->NewGlobalRef(env, buffer);
    } else {
        /* A heap buffer: keep its backing array and read it on the worker. */
        jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jobject array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
        (*env)->DeleteLocalRef(env, cls);
        if ((*env)->ExceptionCheck(env) || array == NULL) {
            (*env)->ExceptionClear(env);
            return -1;
        }
        if ((*env)->GetArrayLength(env, (jarray)array) < width * height * 4)
            return -1;
        keep = (*env)->NewGlobalRef(env, array);
    }

    pthread_mutex_lock(&e->lock);
    if (!e->running || e->job != ENG_JOB_NONE) {
        pthread_mutex_unlock(&e->lock);
        (*env)->DeleteGlobalRef(env, keep);
        return 1; /* busy or not started */
    }
    e->job = ENG_JOB_RGBA;
    e->jobRef = keep;
    e->rgba = rgba;
    e->w = width;
    e->h = height;
    e->ts = timestamp;
    e->frameId = frameId;
    pthread_cond_signal(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* ---------------------------------------------------------------------------------------- */
/* AnprEnginePacketHandler (high-res still captures)                                          */

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEnginePacketHandler__1a1(JNIEnv *env, jobject thiz, jobject ctx, jobjectArray models)
{
    return eng_async_init(env, thiz, models, "_DF17", 1);
}

JNIEXPORT void JNICALL
Java_com_peltatro_anpr_service_AnprEnginePacketHandler__1a2(JNIEnv *env, jobject thiz)
{
    eng_async_release(env, thiz, "_DF17");
}

/* Luma of a HighResImage: the Y plane of a YUV image, or the decoded JPEG. */
static uint8_t *eng_highres_luma(JNIEnv *env, jobject image, int *w, int *h)
{
    jclass cls = (*env)->GetObjectClass(env, image);
    jobject data = (*env)->GetObjectField(env, image, (*env)->GetFieldID(env, cls, "mImageData", "Ljava/nio/ByteBuffer;"));
    jint format = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, cls, "mImageFormat", "I"));
    jint stride = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, cls, "mImageDataStride", "I"));
    *w = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, cls, "mImgWidth", "I"));
    *h = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, cls, "mImgHeight", "I"));
    (*env)->DeleteLocalRef(env, cls);
    if (data == NULL)
        return NULL;

    const uint8_t *bytes = (*env)->GetDirectBufferAddress(env, data);
    jlong size = (*env)->GetDirectBufferCapacity(env, data);
    uint8_t *luma = NULL;
    if (bytes == NULL || size <= 0)
        return NULL;

    if (format == 0x100 /* ImageFormat.JPEG */) {
        jbyteArray jpeg = (*env)->NewByteArray(env, (jsize)size);
        if (jpeg == NULL)
            return NULL;
        (*env)->SetByteArrayRegion(env, jpeg, 0, (jsize)size, (const jbyte *)bytes);
        jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
        jobject bmp = (*env)->CallStaticObjectMethod(env, factory,
                (*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;"),
                jpeg, 0, (jint)size);
        (*env)->DeleteLocalRef(env, factory);
        (*env)->DeleteLocalRef(env, jpeg);
        if ((*env)->ExceptionCheck(env) || bmp == NULL) {
            (*env)->ExceptionClear(env);
            return NULL;
        }
        luma = eng_bitmap_luma(env, bmp, w, h);
        jclass bcls = (*env)->GetObjectClass(env, bmp);
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bcls, "recycle", "()V"));
        (*env)->DeleteLocalRef(env, bcls);
        (*env)->DeleteLocalRef(env, bmp);
        (*env)->ExceptionClear(env);
    } else if (format == 0x23 /* YUV_420_888 */ || format == 0x11 /* NV21 */ || format == 0x32315659 /* YV12 */) {
        if (stride <= 0)
            stride = *w;
        if (*w <= 0 || *h <= 0 || (jlong)stride * (*h - 1) + *w > size)
            return NULL;
        luma = malloc((size_t)*w * *h);
        for (int y = 0; luma != NULL && y < *h; y++)
            memcpy(luma + (size_t)y * *w, bytes + (size_t)y * stride, (size_t)*w);
    }
    return luma;
}

/* 0 = started: _EA17 follows once, with the same listener and packet id. */
JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEnginePacketHandler__1a5(JNIEnv *env, jobject thiz, jobject params,
        jobject image, jobject listener, jobject packetId, jlong captureTime)
{
    eng_async_t *e = eng_get(env, thiz, "_DF17");
    if (e == NULL || image == NULL || listener == NULL)
        return -1;

    int w = 0, h = 0;
    uint8_t *luma = eng_highres_luma(env, image, &w, &h);
    if (luma == NULL)
        return 30004;

    eng_params_t p;
    eng_read_params(env, params, &p);

    pthread_mutex_lock(&e->lock);
    if (e->job != ENG_JOB_NONE) {
        pthread_mutex_unlock(&e->lock);
        free(luma);
        return 1; /* busy */
    }
    e->params = p;
    e->job = ENG_JOB_LUMA;
    e->luma = luma;
    e->w = w;
    e->h = h;
    e->ts = captureTime;
    e->listener = (*env)->NewGlobalRef(env, listener);
    e->packetId = packetId ? (*env)->NewGlobalRef(env, packetId) : NULL;
    pthread_cond_signal(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* ---------------------------------------------------------------------------------------- */
/* AnprEngineCoreHandler (synchronous, one Bitmap)                                           */

typedef struct {
    eng_result_class_t rc;
} eng_core_t;

JNIEXPORT void JNICALL
Java_com_peltatro_anpr_service_AnprEngineCoreHandler__1a2(JNIEnv *env, jobject thiz)
{
    jfieldID f = eng_handle_field(env, thiz, "_E34F");
    eng_core_t *c = (eng_core_t *)(intptr_t)(*env)->GetLongField(env, thiz, f);
    if (c == NULL)
        return;
    (*env)->SetLongField(env, thiz, f, 0);
    (*env)->DeleteGlobalRef(env, c->rc.cls);
    free(c);
}

JNIEXPORT jint JNICALL
Java_com_peltatro_anpr_service_AnprEngineCoreHandler__1a1(JNIEnv *env, jobject thiz, jobject ctx, jobjectArray models)
{
    Java_com_peltatro_anpr_service_AnprEngineCoreHandler__1a2(env, thiz);
    if (eng_check_models(env, models) != 0)
        return -1;
    eng_core_t *c = calloc(1, sizeof(*c));
    if (c == NULL)
        return -2;
    if (eng_result_class_init(env, &c->rc) != 0) {
        (*env)->ExceptionClear(env);
        free(c);
        return -3;
    }
    (*env)->SetLongField(env, thiz, eng_handle_field(env, thiz, "_E34F"), (jlong)(intptr_t)c);
    return 0;
}

JNIEXPORT jobjectArray JNICALL
Java_com_peltatro_anpr_service_AnprEngineCoreHandler__1a9(JNIEnv *env, jobject thiz, jobject params, jobject bitmap)
{
    eng_core_t *c = (eng_core_t *)(intptr_t)(*env)->GetLongField(env, thiz, eng_handle_field(env, thiz, "_E34F"));
    if (c == NULL || bitmap == NULL)
        return NULL;

    int w = 0, h = 0;
    uint8_t *luma = eng_bitmap_luma(env, bitmap, &w, &h);
    if (luma == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    eng_params_t p;
    eng_read_params(env, params, &p);
    eng_det_t det;
    eng_detect(luma, w, h, &p, &det);
    free(luma);
    return eng_make_results(env, &c->rc, &det, &p, eng_now_ms());
}
