/*
 * Stand-in for the native "detector" library that com.cysaza.pitchdetector.Detector loads; the
 * real one is not in the project. A small working replacement, written from its one caller
 * (CameraActivity): it finds which pair of tones a buffer of 16-bit PCM holds, by Goertzel power
 * at each signal frequency against the buffer's whole power.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static double *coefficients;   /* 2 cos(2 pi f / sample rate) for each frequency */
static int frequency_count;
static int *pairs;             /* index pairs into the frequencies; pair k (from 1) is signal k */
static int pair_count;
static int bytes_per_sample;
static double min_tone_share;  /* share of the buffer's power that each tone of a pair must hold */
static double min_level;       /* root mean square amplitude below which a buffer is silence */

static void release(void) {
    free(coefficients);
    free(pairs);
    coefficients = NULL;
    pairs = NULL;
    frequency_count = 0;
    pair_count = 0;
}

/*
 * CameraActivity passes: the frequencies in Hz, the index pairs, the number of frequencies, the
 * tone share in percent (10), the silence level (400), the sample rate (44100), two values that
 * this replacement does not use (250 and 80), and the bits per sample (16).
 */
JNIEXPORT void JNICALL Java_com_cysaza_pitchdetector_Detector_apiInit(
        JNIEnv *env, jclass cls, jobject context, jintArray frequencies, jintArray index_pairs,
        jint count, jint tone_share_percent, jint silence_level, jint sample_rate,
        jint unused_1, jint unused_2, jint bits_per_sample) {
    jint length = (*env)->GetArrayLength(env, frequencies);
    jint pair_length = (*env)->GetArrayLength(env, index_pairs);
    jint *f = (*env)->GetIntArrayElements(env, frequencies, NULL);
    jint *p = (*env)->GetIntArrayElements(env, index_pairs, NULL);
    int i;

    pthread_mutex_lock(&lock);
    release();
    frequency_count = count < length ? count : length;
    coefficients = malloc(sizeof(double) * frequency_count);
    for (i = 0; i < frequency_count; i++) {
        coefficients[i] = 2.0 * cos(2.0 * M_PI * f[i] / sample_rate);
    }
    pair_count = pair_length / 2;
    pairs = malloc(sizeof(int) * pair_count * 2);
    for (i = 0; i < pair_count * 2; i++) {
        pairs[i] = p[i];
    }
    bytes_per_sample = bits_per_sample / 8;
    min_tone_share = tone_share_percent / 100.0;
    min_level = silence_level;
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseIntArrayElements(env, frequencies, f, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, index_pairs, p, JNI_ABORT);
}

/* Returns k when both tones of pair k stand out in the buffer and no other pair does; else 0. */
JNIEXPORT jint JNICALL Java_com_cysaza_pitchdetector_Detector_apiDetect(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint length) {
    jbyte *bytes;
    int samples, i, k, signal = 0;
    double energy = 0;
    double *share;

    pthread_mutex_lock(&lock);
    if (coefficients == NULL || bytes_per_sample != 2) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    if (length > (*env)->GetArrayLength(env, buffer)) {
        length = (*env)->GetArrayLength(env, buffer);
    }
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    samples = length / bytes_per_sample;
    share = calloc(frequency_count, sizeof(double));

    for (i = 0; i < samples; i++) {
        /* little-endian 16-bit */
        double x = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        energy += x * x;
    }
    if (samples > 0 && sqrt(energy / samples) >= min_level) {
        for (k = 0; k < frequency_count; k++) {
            double s1 = 0, s2 = 0;
            for (i = 0; i < samples; i++) {
                double x = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                double s0 = x + coefficients[k] * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            /* A lone sine of any amplitude gives a share of 1, each of two equal ones 1/2. */
            share[k] = 2.0 * (s1 * s1 + s2 * s2 - coefficients[k] * s1 * s2) / (samples * energy);
        }
        for (k = 0; k < pair_count; k++) {
            int a = pairs[2 * k], b = pairs[2 * k + 1];
            if (a < frequency_count && b < frequency_count
                    && share[a] >= min_tone_share && share[b] >= min_tone_share) {
                if (signal != 0) {
                    signal = 0;
                    break;
                }
                signal = k + 1;
            }
        }
    }

    free(share);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    pthread_mutex_unlock(&lock);
    return signal;
}

JNIEXPORT void JNICALL Java_com_cysaza_pitchdetector_Detector_apiTerminate(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    release();
    pthread_mutex_unlock(&lock);
}
