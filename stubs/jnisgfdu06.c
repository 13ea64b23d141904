/*
 * Stand-in for the native library jnisgfdu06 of the ValdaTor FDU06 sensor, which can't be had
 * here: the seven native methods of ValdaTor.Driver.Fdu06ISensor. It keeps the frame and image
 * geometry from jniInitDevice, cuts the image from the middle of the frame, spreads the brightness
 * table over the exposure range and scores image quality by the mean contrast of neighbouring
 * pixels (a ridge pattern scores high, a flat image 0). One sensor at a time.
 */
#include <stdlib.h>
#include <jni.h>
#include "ValdaTor_Driver_Fdu06ISensor.h"

#define MIN_EXP_TIME 100
#define MAX_EXP_TIME 1300
#define DEFAULT_EXP_TIME 600
#define MAX_BRIGHTNESS 100

static int frameWidth, frameHeight, imageWidth, imageHeight;

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniIsensor_1Create(JNIEnv *env, jobject obj) {
    frameWidth = frameHeight = imageWidth = imageHeight = 0;
    return 0;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniIsensor_1Terminate(JNIEnv *env, jobject obj) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniBrightnessUtilGetDefaultExposure(
        JNIEnv *env, jobject obj, jint model, jint cmos) {
    return DEFAULT_EXP_TIME;
}

/* Brightness 0..50 runs from MIN_EXP_TIME to the device's exposure, 50..100 on to MAX_EXP_TIME. */
JNIEXPORT jboolean JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniBrightnessUtilGetBrightnessRange(
        JNIEnv *env, jobject obj, jint model, jint cmos, jint speed, jint exposure, jintArray table) {
    jint values[MAX_BRIGHTNESS + 1];
    int i;
    if (exposure < MIN_EXP_TIME || exposure > MAX_EXP_TIME || (*env)->GetArrayLength(env, table) <= MAX_BRIGHTNESS)
        return JNI_FALSE;
    for (i = 0; i <= MAX_BRIGHTNESS; i++)
        values[i] = i <= 50 ? MIN_EXP_TIME + (exposure - MIN_EXP_TIME) * i / 50
                            : exposure + (MAX_EXP_TIME - exposure) * (i - 50) / 50;
    (*env)->SetIntArrayRegion(env, table, 0, MAX_BRIGHTNESS + 1, values);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniInitDevice(JNIEnv *env, jobject obj,
        jbyteArray fwData, jint yFix, jlong dpi, jint contrast, jint bright, jlong exposure, jint gain,
        jlong frameX, jlong frameY, jint frameSize, jint fWidth, jint fHeight, jint imageSize,
        jint iWidth, jint iHeight, jint backgroundMean, jint exposureSaturated) {
    frameWidth = fWidth;
    frameHeight = fHeight;
    imageWidth = iWidth;
    imageHeight = iHeight;
    return 0;
}

/* The image is the imageWidth x imageHeight middle of the frame. */
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniDoModify(JNIEnv *env, jobject obj,
        jbyteArray rawImage, jbyteArray image) {
    jbyte *frame = (*env)->GetByteArrayElements(env, rawImage, NULL);
    int x0 = (frameWidth - imageWidth) / 2, y0 = (frameHeight - imageHeight) / 2, y;
    for (y = 0; y < imageHeight; y++)
        (*env)->SetByteArrayRegion(env, image, y * imageWidth, imageWidth, frame + (y0 + y) * frameWidth + x0);
    (*env)->ReleaseByteArrayElements(env, rawImage, frame, JNI_ABORT);
    return 0;
}

/* 1.5 times the mean absolute difference to the right plus the lower neighbour, at most 100. */
JNIEXPORT jint JNICALL Java_ValdaTor_Driver_Fdu06ISensor_IprocUtilCheckImageQuality2(JNIEnv *env, jobject obj,
        jint width, jint height, jbyteArray image) {
    unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
    long sum = 0;
    int x, y, score;
    for (y = 0; y < height - 1; y++)
        for (x = 0; x < width - 1; x++)
            sum += abs(p[y * width + x] - p[y * width + x + 1]) + abs(p[y * width + x] - p[(y + 1) * width + x]);
    (*env)->ReleaseByteArrayElements(env, image, (jbyte *) p, JNI_ABORT);
    score = (int) (sum * 3 / 2 / ((long) (width - 1) * (height - 1)));
    return score > 100 ? 100 : score;
}
