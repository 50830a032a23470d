/*
 * libaudiocodec: the native side of com.calrovio.AmrCodec.
 * AMR-NB 12.2 kbit/s frames in file storage form (opencore-amrnb), with speexdsp noise suppression.
 * Each AmrCodec holds its own coders in its "handle" field; one lock keeps Close away from a running
 * Encode or Decode.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include <speex/speex_preprocess.h>

#define FRAME_SAMPLES 160
#define FRAME_BYTES (FRAME_SAMPLES * 2)

typedef struct {
	void *enc;
	void *dec;
	SpeexPreprocessState *ns;
	int ms;
	int maxAmp;
} Codec;

//payload bytes after the header byte, by frame type
static const int frameLength[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

//payload bytes after a frame's header byte
static int payloadLength(int header) {
	return frameLength[(header >> 3) & 0x0F];
}

//the object's coders; made on first use when create is set
static Codec *getCodec(JNIEnv *env, jobject thiz, int create) {
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "handle", "J");
	Codec *c = (Codec *) (intptr_t) (*env)->GetLongField(env, thiz, field);
	if (c == NULL && create) {
		c = calloc(1, sizeof(Codec));
		(*env)->SetLongField(env, thiz, field, (jlong) (intptr_t) c);
	}
	return c;
}

static void closeEncoder(Codec *c) {
	if (c->enc != NULL)
		Encoder_Interface_exit(c->enc);
	if (c->ns != NULL)
		speex_preprocess_state_destroy(c->ns);
	c->enc = NULL;
	c->ns = NULL;
}

static void closeDecoder(Codec *c) {
	if (c->dec != NULL)
		Decoder_Interface_exit(c->dec);
	c->dec = NULL;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_Open(JNIEnv *env, jobject thiz, jint mode, jint dtx, jint enable_ns) {
	int ret = -1;
	pthread_mutex_lock(&lock);
	Codec *c = getCodec(env, thiz, 1);
	if (mode == 1) {
		closeEncoder(c);
		c->enc = Encoder_Interface_init(dtx);
		if (c->enc != NULL && enable_ns != 0) {
			int on = 1;
			c->ns = speex_preprocess_state_init(FRAME_SAMPLES, 8000);
			speex_preprocess_ctl(c->ns, SPEEX_PREPROCESS_SET_DENOISE, &on);
		}
		c->ms = 0;
		c->maxAmp = 0;
		ret = c->enc != NULL ? 0 : -2;
	} else if (mode == 2) {
		closeDecoder(c);
		c->dec = Decoder_Interface_init();
		ret = c->dec != NULL ? 0 : -2;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_GetFrameSize(JNIEnv *env, jobject thiz) {
	return FRAME_BYTES;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_Encode(JNIEnv *env, jobject thiz, jbyteArray insound, jint inoffset, jbyteArray outsound) {
	unsigned char pcm[FRAME_BYTES], out[64];
	short speech[FRAME_SAMPLES];
	int i, len = -1, peak = 0;
	(*env)->GetByteArrayRegion(env, insound, inoffset, FRAME_BYTES, (jbyte *) pcm);
	if ((*env)->ExceptionCheck(env))
		return -1;
	for (i = 0; i < FRAME_SAMPLES; i++) {
		speech[i] = (short) (pcm[2 * i] | (pcm[2 * i + 1] << 8));
		if (abs(speech[i]) > peak)
			peak = abs(speech[i]);
	}
	pthread_mutex_lock(&lock);
	Codec *c = getCodec(env, thiz, 0);
	if (c != NULL && c->enc != NULL) {
		if (c->ns != NULL)
			speex_preprocess_run(c->ns, speech);
		len = Encoder_Interface_Encode(c->enc, MR122, speech, out, 0);
		c->maxAmp = peak > 32767 ? 32767 : peak;
		c->ms += 20;
	}
	pthread_mutex_unlock(&lock);
	if (len > 0)
		(*env)->SetByteArrayRegion(env, outsound, 0, len, (jbyte *) out);
	return len;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_GetMaxAmplitude(JNIEnv *env, jobject thiz) {
	Codec *c = getCodec(env, thiz, 0);
	return c != NULL ? c->maxAmp : 0;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_GetMsAfterRecorded(JNIEnv *env, jobject thiz) {
	Codec *c = getCodec(env, thiz, 0);
	return c != NULL ? c->ms : 0;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_Decode(JNIEnv *env, jobject thiz, jbyteArray insound, jint length, jbyteArray outsound) {
	unsigned char in[32];
	short speech[FRAME_SAMPLES];
	unsigned char pcm[FRAME_BYTES];
	int i, need, ret = -1;
	if (length < 1)
		return -1;
	(*env)->GetByteArrayRegion(env, insound, 0, 1, (jbyte *) in);
	if ((*env)->ExceptionCheck(env))
		return -1;
	need = 1 + payloadLength(in[0]);
	if (length < need)
		return -1;
	(*env)->GetByteArrayRegion(env, insound, 0, need, (jbyte *) in);
	if ((*env)->ExceptionCheck(env))
		return -1;
	pthread_mutex_lock(&lock);
	Codec *c = getCodec(env, thiz, 0);
	if (c != NULL && c->dec != NULL) {
		Decoder_Interface_Decode(c->dec, in, speech, 0);
		ret = FRAME_BYTES;
	}
	pthread_mutex_unlock(&lock);
	if (ret < 0)
		return ret;
	for (i = 0; i < FRAME_SAMPLES; i++) {
		pcm[2 * i] = speech[i] & 0xFF;
		pcm[2 * i + 1] = (speech[i] >> 8) & 0xFF;
	}
	(*env)->SetByteArrayRegion(env, outsound, 0, FRAME_BYTES, (jbyte *) pcm);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_GetFrameType(JNIEnv *env, jobject thiz, jbyte insound) {
	return (insound >> 3) & 0x0F;
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_GetFrameLength(JNIEnv *env, jobject thiz, jbyte insound) {
	return payloadLength(insound);
}

JNIEXPORT jint JNICALL Java_com_calrovio_AmrCodec_GetFileTime(JNIEnv *env, jobject thiz, jstring fileName) {
	unsigned char buf[32];
	int header, frames = 0;
	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (f == NULL)
		return -1;
	if (fread(buf, 1, 6, f) != 6 || memcmp(buf, "#!AMR\n", 6) != 0) {
		fclose(f);
		return -2;
	}
	//count the frames whose payload is whole
	while ((header = fgetc(f)) != EOF) {
		size_t len = payloadLength(header);
		if (fread(buf, 1, len, f) != len)
			break;
		frames++;
	}
	fclose(f);
	return frames * 20;
}

JNIEXPORT void JNICALL Java_com_calrovio_AmrCodec_Close(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	Codec *c = getCodec(env, thiz, 0);
	if (c != NULL) {
		closeEncoder(c);
		closeDecoder(c);
	}
	pthread_mutex_unlock(&lock);
}
