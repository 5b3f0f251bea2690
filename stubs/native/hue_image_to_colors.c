/*
 * Stand-in for the native library hue_image_to_colors, whose renderer source is missing: renderer
 * handles record their last update and are freed on dispose (no OpenGL drawing); the debug summary
 * and the palette PNG come from the input. The PNG is written uncompressed (stored deflate blocks),
 * each pixel taking the colour of its nearest anchor.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_velvolor_hue_1image_1to_1colors_HueImageToColorsPlugin_##name

typedef struct {
    int temperature;
    int updates;
    int size;
    int wheel_radius;
    int flip_y;
    int special_wheel;
    int anchor_count;
    int rim_count;
} renderer;

static jlong create_renderer(int temperature) {
    renderer *r = calloc(1, sizeof(renderer));
    r->temperature = temperature;
    return (jlong)(intptr_t)r;
}

JNIEXPORT jlong JNICALL FN(nativeCreatePickerRenderer)(JNIEnv *env, jclass cls, jobject surface) {
    return create_renderer(0);
}

JNIEXPORT jlong JNICALL FN(nativeCreateTemperatureRenderer)(JNIEnv *env, jclass cls, jobject surface) {
    return create_renderer(1);
}

JNIEXPORT void JNICALL FN(nativeDisposePickerRenderer)(JNIEnv *env, jclass cls, jlong handle) {
    free((void *)(intptr_t)handle);
}

JNIEXPORT void JNICALL FN(nativeDisposeTemperatureRenderer)(JNIEnv *env, jclass cls, jlong handle) {
    free((void *)(intptr_t)handle);
}

/* Records the update common to both renderers. Like a GL renderer that cannot size a viewport, an
 * update with no size fails. */
static renderer *record_update(JNIEnv *env, jlong handle, jint size, jint wheel_radius, jboolean flip_y) {
    if (size <= 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "size must be positive");
        return NULL;
    }
    renderer *r = (renderer *)(intptr_t)handle;
    r->updates++;
    r->size = size;
    r->wheel_radius = wheel_radius;
    r->flip_y = flip_y;
    return r;
}

JNIEXPORT void JNICALL FN(nativeUpdatePickerRenderer)(JNIEnv *env, jclass cls, jlong handle, jint size,
        jint wheel_radius, jboolean flip_y, jboolean special_wheel, jstring token, jdoubleArray positions,
        jdoubleArray colors, jdoubleArray rim_positions, jdoubleArray rim_colors) {
    renderer *r = record_update(env, handle, size, wheel_radius, flip_y);
    if (!r) return;
    r->special_wheel = special_wheel;
    r->anchor_count = (*env)->GetArrayLength(env, positions) / 2;
    r->rim_count = (*env)->GetArrayLength(env, rim_positions) / 2;
}

JNIEXPORT void JNICALL FN(nativeUpdateTemperatureRenderer)(JNIEnv *env, jclass cls, jlong handle, jint size,
        jint wheel_radius, jboolean flip_y) {
    record_update(env, handle, size, wheel_radius, flip_y);
}

JNIEXPORT jstring JNICALL FN(nativeDebugSpecialAnchors)(JNIEnv *env, jclass cls, jdoubleArray positions,
        jdoubleArray colors) {
    int count = (*env)->GetArrayLength(env, positions) / 2;
    jdouble *p = (*env)->GetDoubleArrayElements(env, positions, NULL);
    jdouble *c = (*env)->GetDoubleArrayElements(env, colors, NULL);
    char text[4096];
    int used = snprintf(text, sizeof text, "anchors=%d", count);
    for (int i = 0; i < count && used < (int)sizeof text - 96; i++) {
        used += snprintf(text + used, sizeof text - used, "\n#%d pos=(%.3f,%.3f) rgb=(%.1f,%.1f,%.1f) weight=%.3f",
                i, p[2 * i], p[2 * i + 1], c[4 * i], c[4 * i + 1], c[4 * i + 2], c[4 * i + 3]);
    }
    (*env)->ReleaseDoubleArrayElements(env, positions, p, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, colors, c, JNI_ABORT);
    return (*env)->NewStringUTF(env, text);
}

static uint32_t crc_table[256];

static uint32_t crc32_update(uint32_t crc, const unsigned char *data, size_t length) {
    if (!crc_table[1]) {
        for (uint32_t n = 0; n < 256; n++) {
            uint32_t v = n;
            for (int k = 0; k < 8; k++) v = (v & 1) ? 0xEDB88320u ^ (v >> 1) : v >> 1;
            crc_table[n] = v;
        }
    }
    crc ^= 0xFFFFFFFFu;
    for (size_t i = 0; i < length; i++) crc = crc_table[(crc ^ data[i]) & 0xFF] ^ (crc >> 8);
    return crc ^ 0xFFFFFFFFu;
}

static void put32(unsigned char *out, uint32_t v) {
    out[0] = v >> 24; out[1] = v >> 16; out[2] = v >> 8; out[3] = v;
}

static int write_chunk(FILE *f, const char *type, const unsigned char *data, uint32_t length) {
    unsigned char head[8];
    put32(head, length);
    memcpy(head + 4, type, 4);
    uint32_t crc = crc32_update(crc32_update(0, head + 4, 4), data, length);
    unsigned char tail[4];
    put32(tail, crc);
    return fwrite(head, 1, 8, f) == 8 && fwrite(data, 1, length, f) == length && fwrite(tail, 1, 4, f) == 4;
}

static unsigned char channel(double value) {
    return value <= 0 ? 0 : value >= 255 ? 255 : (unsigned char)lround(value);
}

/* Raw RGB rows (filter byte 0) wrapped in a zlib stream of stored blocks. */
static int write_png(const char *path, int size, int flip_y, const double *p, const double *c, int count) {
    size_t row = (size_t)size * 3 + 1, raw_length = row * size;
    size_t blocks = (raw_length + 65534) / 65535;
    size_t idat_length = 2 + blocks * 5 + raw_length + 4;
    unsigned char *raw = malloc(raw_length), *idat = malloc(idat_length);
    if (!raw || !idat) { free(raw); free(idat); return 0; }
    for (int y = 0; y < size; y++) {
        unsigned char *line = raw + row * y;
        line[0] = 0;
        double v = (flip_y ? size - 1 - y : y) / (double)(size > 1 ? size - 1 : 1);
        for (int x = 0; x < size; x++) {
            double u = x / (double)(size > 1 ? size - 1 : 1), best = INFINITY;
            int nearest = 0;
            for (int i = 0; i < count; i++) {
                double d = (p[2 * i] - u) * (p[2 * i] - u) + (p[2 * i + 1] - v) * (p[2 * i + 1] - v);
                if (d < best) { best = d; nearest = i; }
            }
            for (int k = 0; k < 3; k++) line[1 + x * 3 + k] = count ? channel(c[4 * nearest + k]) : 0;
        }
    }
    uint32_t a = 1, b = 0;
    for (size_t i = 0; i < raw_length; i++) { a = (a + raw[i]) % 65521; b = (b + a) % 65521; }
    unsigned char *o = idat;
    *o++ = 0x78; *o++ = 0x01;
    for (size_t at = 0; at < raw_length; at += 65535) {
        size_t n = raw_length - at < 65535 ? raw_length - at : 65535;
        *o++ = at + n == raw_length;
        *o++ = n & 0xFF; *o++ = n >> 8; *o++ = ~n & 0xFF; *o++ = (~n >> 8) & 0xFF;
        memcpy(o, raw + at, n);
        o += n;
    }
    put32(o, (b << 16) | a);
    unsigned char ihdr[13];
    put32(ihdr, size); put32(ihdr + 4, size);
    ihdr[8] = 8; ihdr[9] = 2; ihdr[10] = ihdr[11] = ihdr[12] = 0;
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite("\x89PNG\r\n\x1a\n", 1, 8, f) == 8 && write_chunk(f, "IHDR", ihdr, 13) &&
             write_chunk(f, "IDAT", idat, (uint32_t)idat_length) && write_chunk(f, "IEND", NULL, 0);
    if (f && fclose(f) != 0) ok = 0;
    free(raw);
    free(idat);
    return ok;
}

JNIEXPORT jstring JNICALL FN(nativeGeneratePalettePng)(JNIEnv *env, jclass cls, jint size, jint wheel_radius,
        jboolean flip_y, jboolean special_wheel, jboolean temperature_wheel, jint palette_size,
        jboolean enable_cache, jdouble gamma, jint max_colors, jint quality, jstring token,
        jdoubleArray positions, jdoubleArray colors, jstring output_path, jstring output_name,
        jstring image_directory, jstring default_name) {
    jclass failure = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (size <= 0 || size > 4096) {
        (*env)->ThrowNew(env, failure, "size must be 1..4096");
        return NULL;
    }
    /* The path is outputPath, else imageDirectory/(outputName or defaultName). */
    const char *out = (*env)->GetStringUTFChars(env, output_path, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, image_directory, NULL);
    const char *name = (*env)->GetStringUTFChars(env, output_name, NULL);
    const char *fallback = (*env)->GetStringUTFChars(env, default_name, NULL);
    char path[4096];
    if (*out) snprintf(path, sizeof path, "%s", out);
    else snprintf(path, sizeof path, "%s/%s", dir, *name ? name : fallback);
    (*env)->ReleaseStringUTFChars(env, output_path, out);
    (*env)->ReleaseStringUTFChars(env, image_directory, dir);
    (*env)->ReleaseStringUTFChars(env, output_name, name);
    (*env)->ReleaseStringUTFChars(env, default_name, fallback);
    int count = (*env)->GetArrayLength(env, positions) / 2;
    jdouble *p = (*env)->GetDoubleArrayElements(env, positions, NULL);
    jdouble *c = (*env)->GetDoubleArrayElements(env, colors, NULL);
    int ok = write_png(path, size, flip_y, p, c, count);
    (*env)->ReleaseDoubleArrayElements(env, positions, p, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, colors, c, JNI_ABORT);
    if (!ok) {
        char message[4200];
        snprintf(message, sizeof message, "Cannot write palette PNG: %s", path);
        (*env)->ThrowNew(env, failure, message);
        return NULL;
    }
    return (*env)->NewStringUTF(env, path);
}
