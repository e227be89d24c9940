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
