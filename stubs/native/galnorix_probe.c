/*
 * Stand-in for the native library galnorix_probe (GalnorixNative.kt), built by the build with gcc
 * into target/native/libgalnorix_probe.so.
 *
 * It is not the real library: its decoders, encoders and renderers are not rebuilt here. What it
 * does do:
 * - probes answer from the file's own header where the format is plain: wavProbe reads a RIFF/WAVE
 *   header, probeFd a FLAC STREAMINFO block, bitstreamProbe the first frame header of a plain
 *   AC-3 or E-AC-3 elementary stream. Headers are read with pread, so the offset that the
 *   caller's descriptor shares with its duplicates does not move. Every other probe answers ""
 *   (not recognised) and videoProbe false;
 * - browserProbe and prepare run the Runnable they are given, as the callers expect of the guard;
 * - every start answers "ERROR: no native decoder", every read answers its error value (-3, with
 *   the error call giving the text), the end-of-stream calls answer true and the stats "";
 * - loudness is measured by Debian's libebur128 (EBU R128 / ITU-R BS.1770 integrated loudness):
 *   loudnessMeasure of the floats it is given, loudnessAnalyze of the PCM in a WAV file between
 *   startMs and endMs (read with pread). The answer is the lines Normalization reads: status=estimate,
 *   loudness=<LUFS>, gain_db=<target - loudness>, with the stand-in's target of -18 LUFS (the
 *   ReplayGain 2.0 reference); digital silence is status=silent. Other sources, which would need a
 *   decoder, answer status=unavailable with a reason, so Normalization reports it;
 * - normalizeFloat scales the buffer's floats by the gain.
 */
#include <ebur128.h>
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define NO_DECODER "no native decoder"
#define START_ERROR "ERROR: " NO_DECODER
/* The read calls' error value: JocPlayer reads -3 as "decoder failed, ask jocError". */
#define READ_ERROR (-3)
#define NO_LOUDNESS "status=unavailable\nreason=" NO_DECODER "\n"
#define NO_SAMPLES "status=unavailable\nreason=no samples to measure\n"
#define TARGET_LUFS (-18.0)

#define FN(name) JNICALL Java_com_galnorix_player_GalnorixNative_##name

static jstring text(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* Reads exactly n bytes at off; a short file or a read error gives 0. */
static int read_at(int fd, void *buf, size_t n, off_t off) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = pread(fd, (char *)buf + got, n - got, off + (off_t)got);
        if (r <= 0) return 0;
        got += (size_t)r;
    }
    return 1;
}

static uint32_t le16(const unsigned char *p) { return (uint32_t)p[0] | (uint32_t)p[1] << 8; }
static uint32_t le32(const unsigned char *p) { return le16(p) | le16(p + 2) << 16; }
static uint32_t be24(const unsigned char *p) { return (uint32_t)p[0] << 16 | (uint32_t)p[1] << 8 | p[2]; }

/* Milliseconds of samples at rate, split so that samples * 1000 cannot overflow. */
static uint64_t duration_ms(uint64_t samples, uint32_t rate) {
    return rate ? samples / rate * 1000 + samples % rate * 1000 / rate : 0;
}

/* The key=value lines that AudioTrackProbe, TagProbe and DiscAlbum read (one per line). */
static void stream_keys(char *out, size_t size, const char *lead, const char *codec, uint32_t channels,
                        uint32_t rate, uint32_t bits, uint64_t samples) {
    snprintf(out, size, "%s\ncodec=%s\nchannels=%u\nrate=%u\nbits=%u\ntotal_samples=%llu\nduration_ms=%llu\n",
             lead, codec, channels, rate, bits,
             (unsigned long long)samples, (unsigned long long)duration_ms(samples, rate));
}

/* Where a WAV file's samples are and how they are stored, for the loudness meter. */
struct wav { off_t data; uint64_t frames; uint32_t channels, rate, align; int floating; };

/* RIFF/WAVE with integer or float PCM ("fmt " tag 1 or 3, or WAVE_FORMAT_EXTENSIBLE of either).
 * wav, if given, gets the layout of the samples. */
static int wav_keys(int fd, char *out, size_t size, struct wav *wav) {
    unsigned char head[12], chunk[8], fmt[40];
    if (!read_at(fd, head, 12, 0) || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) return 0;
    struct stat st;
    off_t end = fstat(fd, &st) == 0 ? st.st_size : 0;
    uint32_t channels = 0, rate = 0, bits = 0, align = 0;
    int pcm = 0, floating = 0;
    for (off_t at = 12; read_at(fd, chunk, 8, at); ) {
        uint64_t length = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && length >= 16) {
            size_t n = length < sizeof fmt ? (size_t)length : sizeof fmt;
            if (!read_at(fd, fmt, n, at + 8)) return 0;
            uint32_t tag = le16(fmt);
            if (tag == 0xFFFE && n >= 26) tag = le16(fmt + 24);  /* SubFormat GUID's first word */
            pcm = tag == 1 || tag == 3;
            floating = tag == 3;
            channels = le16(fmt + 2); rate = le32(fmt + 4); align = le16(fmt + 12); bits = le16(fmt + 14);
        } else if (!memcmp(chunk, "data", 4)) {
            if (!pcm || !channels || !rate || !align) return 0;
            /* A header written before the data (streamed, or 0xFFFFFFFF) can promise more than the
             * file holds; only the bytes that are there count. */
            if (end > 0 && at + 8 + (off_t)length > end) length = (uint64_t)(end - at - 8);
            stream_keys(out, size, "wav=1", "pcm", channels, rate, bits, length / align);
            if (wav) *wav = (struct wav){at + 8, length / align, channels, rate, align, floating};
            return 1;
        }
        at += 8 + (off_t)length + (length & 1);  /* chunks are padded to even sizes */
    }
    return 0;
}

/* Native FLAC: "fLaC" (after an ID3v2 tag, if any), then the STREAMINFO block. */
static int flac_keys(int fd, char *out, size_t size) {
    unsigned char head[10], info[4 + 34];
    off_t at = 0;
    if (!read_at(fd, head, 10, 0)) return 0;
    if (!memcmp(head, "ID3", 3))  /* syncsafe size of the tag after its 10-byte header */
        at = 10 + ((off_t)(head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
    if (!read_at(fd, head, 4, at) || memcmp(head, "fLaC", 4)) return 0;
    if (!read_at(fd, info, sizeof info, at + 4) || (info[0] & 0x7f) != 0 || be24(info + 1) < 34) return 0;
    const unsigned char *s = info + 4;
    /* Bytes 10..17: rate (20 bits), channels - 1 (3), bits - 1 (5), total samples (36). */
    uint32_t rate = (uint32_t)s[10] << 12 | (uint32_t)s[11] << 4 | s[12] >> 4;
    uint32_t channels = ((s[12] >> 1) & 7) + 1;
    uint32_t bits = ((s[12] & 1) << 4 | s[13] >> 4) + 1;
    uint64_t samples = (uint64_t)(s[13] & 0x0f) << 32 | (uint64_t)s[14] << 24 | (uint64_t)s[15] << 16 |
                       (uint64_t)s[16] << 8 | s[17];
    if (!rate) return 0;
    stream_keys(out, size, "FLAC OK", "flac", channels, rate, bits, samples);
    return 1;
}

/* AC-3 (bsid <= 8) or E-AC-3 (bsid 11..16) from the frame header at offset 0: the keys that
 * AudioTrackProbe and RawPlayer.start read; bitrate in bits per second. */
static int dolby_keys(int fd, char *out, size_t size) {
    static const uint32_t rates[3] = {48000, 44100, 32000}, half_rates[3] = {24000, 22050, 16000};
    static const uint32_t kbps[19] = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320,
                                      384, 448, 512, 576, 640};
    static const uint32_t acmod_channels[8] = {2, 1, 2, 3, 3, 4, 4, 5}, blocks[4] = {1, 2, 3, 6};
    unsigned char h[8];
    if (!read_at(fd, h, sizeof h, 0) || h[0] != 0x0B || h[1] != 0x77) return 0;
    uint32_t bsid = h[5] >> 3, fscod = h[4] >> 6, acmod, lfeon, rate, bitrate;
    const char *codec;
    if (bsid <= 8) {
        uint32_t frmsizecod = h[4] & 0x3f, bits = (uint32_t)h[6] << 8 | h[7], at = 3;
        if (fscod == 3 || frmsizecod >= 38) return 0;
        acmod = h[6] >> 5;
        if ((acmod & 1) && acmod != 1) at += 2;  /* cmixlev */
        if (acmod & 4) at += 2;                  /* surmixlev */
        if (acmod == 2) at += 2;                 /* dsurmod */
        lfeon = bits >> (15 - at) & 1;
        rate = rates[fscod];
        bitrate = kbps[frmsizecod >> 1] * 1000;
        codec = "ac3";
    } else if (bsid >= 11 && bsid <= 16) {
        uint32_t frmsiz = ((uint32_t)h[2] & 7) << 8 | h[3], code2 = h[4] >> 4 & 3;
        if (fscod == 3 && code2 == 3) return 0;
        rate = fscod == 3 ? half_rates[code2] : rates[fscod];
        uint32_t nblocks = fscod == 3 ? 6 : blocks[code2];  /* fscod 3: always 6 blocks */
        acmod = h[4] >> 1 & 7;
        lfeon = h[4] & 1;
        bitrate = (uint32_t)((uint64_t)(frmsiz + 1) * 2 * 8 * rate / (256 * nblocks));
        codec = "eac3";
    } else return 0;
    snprintf(out, size, "codec=%s\nrate=%u\nchannels=%u\nbitrate=%u\n", codec, rate,
             acmod_channels[acmod] + lfeon, bitrate);
    return 1;
}

/* ---- probes ---- */

JNIEXPORT jstring FN(probeFd)(JNIEnv *env, jobject thiz, jint fd) {
    char out[256];
    return text(env, flac_keys(fd, out, sizeof out) ? out : "");
}

JNIEXPORT jstring FN(wavProbe)(JNIEnv *env, jobject thiz, jint fd) {
    char out[256];
    return text(env, wav_keys(fd, out, sizeof out, NULL) ? out : "");
}

JNIEXPORT jstring FN(mp4CodecProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(wavAuroProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(matroskaProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(chapters)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(containerKind)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
/* TagProbe appends this to its text, so "" rather than null. */
JNIEXPORT jstring FN(matroskaAudioTracks)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jboolean FN(videoProbe)(JNIEnv *env, jobject thiz, jint fd) { return JNI_FALSE; }
JNIEXPORT jstring FN(tsAudioTracks)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(dtsxProbe)(JNIEnv *env, jobject thiz, jint fd, jstring name) { return text(env, ""); }
JNIEXPORT jstring FN(dtsProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(dtsAuroProbe)(JNIEnv *env, jobject thiz, jint fd, jstring name) { return text(env, ""); }
JNIEXPORT jstring FN(dolbyProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(mqaProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(ac4Probe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(bitstreamProbe)(JNIEnv *env, jobject thiz, jint fd) {
    char out[128];
    return text(env, dolby_keys(fd, out, sizeof out) ? out : "");
}
JNIEXPORT jstring FN(auroProbe)(JNIEnv *env, jobject thiz, jint fd, jstring name) { return text(env, ""); }
JNIEXPORT jstring FN(auroCxProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(wavpackProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(alacProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(aacProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(mpeghProbe)(JNIEnv *env, jobject thiz, jint fd) { return text(env, ""); }
JNIEXPORT jstring FN(mlpProbe)(JNIEnv *env, jobject thiz, jint fd, jint frames) { return text(env, ""); }

/* ---- guards: run the caller's work ---- */

static void run(JNIEnv *env, jobject runnable) {
    jclass type = (*env)->GetObjectClass(env, runnable);
    (*env)->CallVoidMethod(env, runnable, (*env)->GetMethodID(env, type, "run", "()V"));
}

JNIEXPORT void FN(browserProbe)(JNIEnv *env, jobject thiz, jobject requestClose) {
    if (requestClose) run(env, requestClose);
}

/* Runs action unless preparation (which may be null) is cancelled. */
JNIEXPORT void FN(prepare)(JNIEnv *env, jobject thiz, jobject preparation, jobject action) {
    if (preparation) {
        jclass future = (*env)->FindClass(env, "java/util/concurrent/Future");
        if (!future) return;
        jboolean cancelled = (*env)->CallBooleanMethod(env, preparation,
            (*env)->GetMethodID(env, future, "isCancelled", "()Z"));
        if ((*env)->ExceptionCheck(env) || cancelled) return;
    }
    run(env, action);
}

JNIEXPORT jstring FN(version)(JNIEnv *env, jobject thiz) {
    return text(env, "galnorix_probe stand-in (header probes and libebur128 loudness, no decoders)");
}

/* ---- starts: nothing to decode, encode or render with ---- */

JNIEXPORT jstring FN(start)(JNIEnv *env, jobject thiz, jint fd, jlong startSample) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(mpeghStart)(JNIEnv *env, jobject thiz, jint fd, jstring speakerConfig, jint reproductionLayoutId) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralAc4Start)(JNIEnv *env, jobject thiz, jint fd, jstring container, jboolean binaural) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralDolbyStart)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralDolbyRawStart)(JNIEnv *env, jobject thiz, jint fd, jstring codecString) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralMpeghStart)(JNIEnv *env, jobject thiz, jint fd) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralAacStart)(JNIEnv *env, jobject thiz, jint fd, jstring speakerConfig) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralDolbyCoreStart)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralAc3Start)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralDtsxStart)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralTruehdStart)(JNIEnv *env, jobject thiz, jint fd) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralAuroCxStart)(JNIEnv *env, jobject thiz, jint fd) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralAuroMp4Start)(JNIEnv *env, jobject thiz, jint fd) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralDtsAuroStart)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralGenericFlacStart)(JNIEnv *env, jobject thiz, jint fd, jlong startSample) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralTest)(JNIEnv *env, jobject thiz, jint fd, jint seconds, jstring outPath) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralGenericWavStart)(JNIEnv *env, jobject thiz, jint fd) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(mqaTruehdStart)(JNIEnv *env, jobject thiz, jint fd, jboolean alac, jlong startSample, jint maxRate, jobject preparation) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(binauralStart)(JNIEnv *env, jobject thiz, jint fd, jlong startSample) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(jocStart)(JNIEnv *env, jobject thiz, jint fd, jstring layout, jint bitrate, jstring codec, jlong startSample, jint maxRate) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(jocAc4Start)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(dtsxStart)(JNIEnv *env, jobject thiz, jint fd, jstring container, jlong startSample) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(dtsPcmStart)(JNIEnv *env, jobject thiz, jint fd, jstring container, jlong startSample) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(dtsAuroStart)(JNIEnv *env, jobject thiz, jint fd, jstring container, jint maxRate) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(dolbyStart)(JNIEnv *env, jobject thiz, jint fd, jint gainDb, jlong startSample, jstring container) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(wav916Start)(JNIEnv *env, jobject thiz, jint fd) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(mqaStart)(JNIEnv *env, jobject thiz, jint fd, jlong startSample, jint maxRate) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(truehdOpen)(JNIEnv *env, jobject thiz, jint sampleRate, jint channelMask, jint bitrateBps) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(auroCxStart)(JNIEnv *env, jobject thiz, jint fd, jstring layout, jint bitrate, jstring codec) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(auroWavStart)(JNIEnv *env, jobject thiz, jint fd, jstring layout, jint bitrate, jstring codec, jint maxRate) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(encodeAuro)(JNIEnv *env, jobject thiz, jint fd, jint seconds, jstring outPath, jstring layout, jint bitrate, jstring codec) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(dsdOpen)(JNIEnv *env, jobject thiz, jint fd, jlong startMs, jboolean rawSacd, jlong firstFrame, jlong frames, jint sacdChannels, jint sectorSize, jlong endMs, jboolean expectDsf) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(wavpackStart)(JNIEnv *env, jobject thiz, jint fd, jlong startSample, jint sampleRateHint) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(alacStart)(JNIEnv *env, jobject thiz, jint fd, jlong startSample, jint sampleRateHint, jboolean linearizePhase, jobject preparation) { return text(env, START_ERROR); }
JNIEXPORT jstring FN(mlpStart)(JNIEnv *env, jobject thiz, jint fd, jlong startSample) { return text(env, START_ERROR); }
/* No handle: 0 is what sacdRead and sacdClose never get from a working open. */
JNIEXPORT jlong FN(sacdOpen)(JNIEnv *env, jobject thiz, jint fd, jlong startMs, jlong firstFrame, jlong frames, jint channels, jint sectorSize) { return 0; }
JNIEXPORT jboolean FN(objectDolbyStart)(JNIEnv *env, jobject thiz, jint fd, jstring codec, jstring container, jlong positionMs, jlong sourceStartMs) { return JNI_FALSE; }

/* ---- reads, end of stream, errors and stats of the engines that never started ---- */

JNIEXPORT jint FN(readPcm)(JNIEnv *env, jobject thiz, jobject buffer, jint capacityBytes, jint timeoutMilliseconds) { return READ_ERROR; }
JNIEXPORT jboolean FN(isEof)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT jstring FN(liveError)(JNIEnv *env, jobject thiz) { return text(env, NO_DECODER); }
JNIEXPORT jint FN(binauralReadPcm)(JNIEnv *env, jobject thiz, jobject buffer, jint capacityBytes, jint timeoutMilliseconds) { return READ_ERROR; }
JNIEXPORT jboolean FN(binauralIsEof)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT jstring FN(binauralStats)(JNIEnv *env, jobject thiz) { return text(env, ""); }
JNIEXPORT jstring FN(binauralError)(JNIEnv *env, jobject thiz) { return text(env, NO_DECODER); }
JNIEXPORT jint FN(jocReadFrame)(JNIEnv *env, jobject thiz, jobject buffer, jint timeoutMilliseconds) { return READ_ERROR; }
JNIEXPORT jboolean FN(jocIsEof)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT jstring FN(jocError)(JNIEnv *env, jobject thiz) { return text(env, NO_DECODER); }
JNIEXPORT jstring FN(jocStats)(JNIEnv *env, jobject thiz) { return text(env, ""); }
JNIEXPORT jint FN(lateMqaRate)(JNIEnv *env, jobject thiz, jboolean linearizePhase) { return 0; }
JNIEXPORT jint FN(sacdRead)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray buffer) { return READ_ERROR; }
JNIEXPORT jint FN(dsdDecode)(JNIEnv *env, jobject thiz, jbyteArray input, jint count, jshortArray output, jobjectArray windows, jint fill, jfloatArray taps, jint channels) { return READ_ERROR; }
JNIEXPORT jint FN(dsdReadPcm)(JNIEnv *env, jobject thiz, jshortArray output) { return READ_ERROR; }
JNIEXPORT jint FN(truehdDrain)(JNIEnv *env, jobject thiz, jbyteArray mchOutput) { return READ_ERROR; }
JNIEXPORT jint FN(truehdFinish)(JNIEnv *env, jobject thiz, jbyteArray mchOutput) { return READ_ERROR; }
JNIEXPORT jint FN(truehdEncodeFloat)(JNIEnv *env, jobject thiz, jobject pcm, jint sampleFrames, jbyteArray mchOutput) { return READ_ERROR; }
JNIEXPORT jint FN(truehdEncode)(JNIEnv *env, jobject thiz, jshortArray pcmInterleaved, jint sampleFrames, jbyteArray mchOutput) { return READ_ERROR; }
/* The scene holds no objects: nothing is written into values. */
JNIEXPORT jint FN(objectSnapshot)(JNIEnv *env, jobject thiz, jfloatArray values) { return 0; }

/* ---- stops, settings and clocks: no engine state to change ---- */

JNIEXPORT void FN(setAudioTrack)(JNIEnv *env, jobject thiz, jint index) {}
JNIEXPORT void FN(binauralStop)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void FN(stop)(JNIEnv *env, jobject thiz) {}
/* Scales the floats between the buffer's position and its limit; every channel takes the same gain. */
JNIEXPORT void FN(normalizeFloat)(JNIEnv *env, jobject thiz, jobject buffer, jint channelCount, jfloat gainDb) {
    jclass type = (*env)->FindClass(env, "java/nio/Buffer");
    jint position = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "position", "()I"));
    jint limit = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "limit", "()I"));
    char *bytes = (*env)->GetDirectBufferAddress(env, buffer);
    if (!bytes) return;
    float gain = powf(10.0f, gainDb / 20.0f), *samples = (float *)(bytes + position);
    for (jint i = 0; i < (limit - position) / 4; i++) samples[i] *= gain;
}
JNIEXPORT void FN(objectClock)(JNIEnv *env, jobject thiz, jlong positionMs) {}
JNIEXPORT void FN(objectMonitorStop)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void FN(jocStop)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void FN(truehdClose)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void FN(normalizationGain)(JNIEnv *env, jobject thiz, jdouble gain, jboolean compensateHeadroom) {}
JNIEXPORT void FN(sacdClose)(JNIEnv *env, jobject thiz, jlong handle) {}
JNIEXPORT void FN(dsdClose)(JNIEnv *env, jobject thiz) {}

/* ---- loudness ---- */

/* The meter's answer, in the lines Normalization reads; frees the meter. A sample peak of 0 is
 * digital silence; audio with no 0.4 s block over the gates (shorter, or under -70 LUFS) has no
 * integrated loudness. */
static jstring loudness_answer(JNIEnv *env, ebur128_state *state) {
    double loudness, peak = 0, channel;
    char out[128];
    for (unsigned i = 0; i < state->channels; i++)
        if (ebur128_sample_peak(state, i, &channel) == EBUR128_SUCCESS && channel > peak) peak = channel;
    if (peak == 0) snprintf(out, sizeof out, "status=silent\n");
    else if (ebur128_loudness_global(state, &loudness) != EBUR128_SUCCESS || !isfinite(loudness))
        snprintf(out, sizeof out, "status=unavailable\nreason=no loudness above the gates\n");
    else snprintf(out, sizeof out, "status=estimate\nloudness=%.2f\ngain_db=%.2f\n", loudness, TARGET_LUFS - loudness);
    ebur128_destroy(&state);
    return text(env, out);
}

static ebur128_state *meter(int channels, int rate) {
    return channels > 0 && rate > 0 ? ebur128_init((unsigned)channels, (unsigned long)rate, EBUR128_MODE_I | EBUR128_MODE_SAMPLE_PEAK) : NULL;
}

/* The frame at ms, or past the end when ms is (as Long.MAX_VALUE) beyond the samples. */
static uint64_t frame_at(jlong ms, const struct wav *wav) {
    if (ms <= 0) return 0;
    if ((uint64_t)ms >= duration_ms(wav->frames, wav->rate)) return wav->frames;
    return (uint64_t)ms / 1000 * wav->rate + (uint64_t)ms % 1000 * wav->rate / 1000;
}

/* One sample of a WAV as a float: 8-bit is unsigned, wider integers signed, 4 or 8 bytes may be float. */
static float wav_sample(const unsigned char *p, int bytes, int floating) {
    if (floating && bytes == 4) { float f; memcpy(&f, p, 4); return f; }
    if (floating && bytes == 8) { double d; memcpy(&d, p, 8); return (float)d; }
    if (bytes == 1) return (p[0] - 128) / 128.0f;
    int32_t v = 0;
    for (int i = 0; i < bytes && i < 4; i++) v |= (int32_t)((uint32_t)p[bytes - 1 - i] << (24 - 8 * i));
    return v / 2147483648.0f;
}

/* PCM in a WAV file, between startMs and endMs; other sources need a decoder the stand-in lacks. */
JNIEXPORT jstring FN(loudnessAnalyze)(JNIEnv *env, jobject thiz, jint fd, jstring kind, jstring container, jlong startMs, jlong endMs) {
    char keys[256];
    struct wav wav;
    const char *kindText = (*env)->GetStringUTFChars(env, kind, NULL);
    int pcm = kindText && !strcmp(kindText, "pcm");
    if (kindText) (*env)->ReleaseStringUTFChars(env, kind, kindText);
    if (!pcm || !wav_keys(fd, keys, sizeof keys, &wav)) return text(env, NO_LOUDNESS);
    uint64_t from = frame_at(startMs, &wav), to = frame_at(endMs, &wav);
    int bytes = (int)(wav.align / wav.channels);
    enum { FRAMES = 4096 };
    unsigned char *raw = malloc((size_t)FRAMES * wav.align);
    float *samples = malloc((size_t)FRAMES * wav.channels * sizeof *samples);
    ebur128_state *state = raw && samples && from < to && bytes >= 1 && bytes <= 8 ? meter((int)wav.channels, (int)wav.rate) : NULL;
    for (uint64_t at = from; state && at < to; ) {
        size_t n = to - at < FRAMES ? (size_t)(to - at) : FRAMES;
        if (!read_at(fd, raw, n * wav.align, wav.data + (off_t)(at * wav.align))) break;
        for (size_t i = 0; i < n * wav.channels; i++) samples[i] = wav_sample(raw + i * bytes, bytes, wav.floating);
        ebur128_add_frames_float(state, samples, n);
        at += n;
    }
    free(raw);
    free(samples);
    return state ? loudness_answer(env, state) : text(env, NO_SAMPLES);
}

/* sampleCount counts every channel's values: frames = sampleCount / channelCount. */
JNIEXPORT jstring FN(loudnessMeasure)(JNIEnv *env, jobject thiz, jobject interleavedFloat, jint sampleCount, jint sampleRate, jint channelCount) {
    const float *samples = (*env)->GetDirectBufferAddress(env, interleavedFloat);
    ebur128_state *state = samples ? meter(channelCount, sampleRate) : NULL;
    if (!state) return text(env, NO_SAMPLES);
    ebur128_add_frames_float(state, samples, (size_t)(sampleCount / channelCount));
    return loudness_answer(env, state);
}
JNIEXPORT jstring FN(loudnessDolby)(JNIEnv *env, jobject thiz, jint fd, jstring container) { return text(env, NO_LOUDNESS); }
JNIEXPORT jstring FN(loudnessDsd)(JNIEnv *env, jobject thiz, jint fd, jlong start, jboolean raw, jlong first, jlong frames, jint channels, jint stride, jlong end, jboolean dsf) { return text(env, NO_LOUDNESS); }
