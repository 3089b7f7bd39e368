/*
 * A stand-in for the "nobexjni" native decoder behind com.bralevio.rc.lib.Native; not the real
 * MP3/AAC/WMA decoder. It reads a plain framing that stubs/server/data/audio/live.aac uses:
 *
 *   0xFF, sync byte (top four bits set for AAC and WMA, top three for MP3),
 *   info byte (sampling-frequency index << 4 | channel count), payload length (2 bytes, big end),
 *   payload: 16-bit little-endian PCM, played as it is.
 *
 * decode copies the payloads of the whole frames at the start of the input to the output, skips
 * bytes that do not start a frame, and leaves an incomplete last frame for the next call.
 * enquire reports the format of the last frame decoded. The state is global, as the Java side
 * uses one decoder at a time.
 */
#include <jni.h>
#include <string.h>

#define DECODER_MP3 86017
#define DECODER_AAC 86018
#define HEADER_LENGTH 5
#define BITS_PER_SAMPLE 16

static int sync_mask;      /* bits the byte after 0xFF must have; 0 until a decoder begins */
static int used;           /* input bytes the last decode consumed */
static int rate_index;     /* from the last frame decoded */
static int channels;

static void clear_state(void) {
    sync_mask = 0;
    used = 0;
    rate_index = 0;
    channels = 0;
}

static jint decode_frames(JNIEnv *env, jbyteArray input, jint input_length, jbyteArray output,
                          jint output_length) {
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int pos = 0;
    int written = 0;
    while (pos + HEADER_LENGTH <= input_length) {
        const unsigned char *p = (const unsigned char *) in + pos;
        if (sync_mask == 0 || p[0] != 0xFF || (p[1] & sync_mask) != sync_mask) {
            pos++;
            continue;
        }
        int length = (p[3] << 8) | p[4];
        if (pos + HEADER_LENGTH + length > input_length || written + length > output_length) {
            break;
        }
        rate_index = p[2] >> 4;
        channels = p[2] & 0x0F;
        memcpy(out + written, p + HEADER_LENGTH, length);
        written += length;
        pos += HEADER_LENGTH + length;
    }
    used = pos;
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_init(JNIEnv *env, jclass cls) {
    clear_state();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_free(JNIEnv *env, jclass cls) {
    clear_state();
    return 0;
}

/* info[0]: sampling-frequency index, info[1]: channel count, info[2]: bits per sample. */
JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_enquire(JNIEnv *env, jclass cls, jintArray info) {
    jint values[3] = {rate_index, channels, BITS_PER_SAMPLE};
    (*env)->SetIntArrayRegion(env, info, 0, 3, values);
    return channels > 0 ? 0 : -1;
}

/* Takes the decoder id: 86017 for MP3, 86018 for AAC. */
JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_find_1and_1begin(JNIEnv *env, jclass cls, jint decoder) {
    if (decoder == DECODER_MP3) {
        sync_mask = 0xE0;
    } else if (decoder == DECODER_AAC) {
        sync_mask = 0xF0;
    } else {
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_decode(JNIEnv *env, jclass cls, jbyteArray input,
                                                              jint input_length, jbyteArray output,
                                                              jint output_length) {
    return decode_frames(env, input, input_length, output, output_length);
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_input_1length_1used(JNIEnv *env, jclass cls) {
    return used;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_begin_1wma(JNIEnv *env, jclass cls, jbyteArray input,
                                                                  jint input_length) {
    sync_mask = 0xF0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_decode_1wma(JNIEnv *env, jclass cls, jbyteArray input,
                                                                   jint input_length, jbyteArray output,
                                                                   jint output_length) {
    return decode_frames(env, input, input_length, output, output_length);
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_decode_1wma_1more(JNIEnv *env, jclass cls,
                                                                         jbyteArray input, jint input_length,
                                                                         jbyteArray output, jint output_length) {
    return decode_frames(env, input, input_length, output, output_length);
}
