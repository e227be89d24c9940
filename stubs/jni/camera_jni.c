/*
 * Stand-in for the vendor's camera_jni native library (not available): only
 * AudioRecordWrapper.memsetBuffer, which fills [offset, offset + length) of a direct
 * ByteBuffer with the given value.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT void JNICALL
Java_com_peltatro_camera_recording_AudioRecordWrapper_memsetBuffer(JNIEnv *env, jobject self,
        jobject buffer, jbyte value, jint offset, jint length)
{
    unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    (void) self;
    if (data == NULL || offset < 0 || length <= 0 || (jlong) offset + length > capacity)
        return;
    memset(data + offset, (unsigned char) value, (size_t) length);
}
