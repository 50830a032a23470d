/*
 * Exercises AmrCodec through its Open, Encode, Decode and header methods, checking exact numbers
 * and how closely a synthetic 500 Hz tone survives an encode and decode. The static helpers build
 * little-endian 16-bit PCM, read it back, and score a round trip by peak normalized correlation
 * and by energy ratio; VoiceMessageTest reuses tone and match. The tests open a codec with 1 to
 * encode and 2 to decode, and call Close after use. One object can be closed and reopened in the
 * other mode.
 */
package com.calrovio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmrCodecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//500 Hz at 8 kHz, little-endian 16-bit
	static byte[] tone(int frames, int amplitude) {
		// Each frame is 160 samples of 2 bytes, which is 20 ms at 8 kHz, so two frames give 640
		// bytes.
		byte[] pcm = new byte[frames * 320];
		for (int i = 0; i < frames * 160; i++) {
			// One 500 Hz cycle spans 16 samples at 8 kHz; with amplitude 16384, sample 4 is 16384
			// * sin(pi/2) = 16384, so the peak is reached in every frame.
			int s = (int) Math.round(amplitude * Math.sin(2 * Math.PI * 500 * i / 8000.0));
			// Low byte first, then the high byte from an arithmetic shift, so negative samples
			// keep their sign bits.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	static short sample(byte[] pcm, int i) {
		// The low byte is masked against sign extension, while the high byte keeps its sign; bytes
		// 0x00, 0x80 read back as -32768.
		return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
	}

	//best normalized correlation of b against a over the lags of one frame, from sample from on
	static double match(byte[] a, byte[] b, int from) {
		double best = 0;
		// Lags up to 159 allow the decoded output to trail the input by up to one frame.
		for (int lag = 0; lag < 160; lag++) {
			double ab = 0, aa = 0, bb = 0;
			// The sum stops wherever either buffer runs out once b is shifted by lag.
			for (int i = from; i + lag < b.length / 2 && i < a.length / 2; i++) {
				ab += sample(a, i) * sample(b, i + lag);
				aa += sample(a, i) * sample(a, i);
				bb += sample(b, i + lag) * sample(b, i + lag);
			}
			// The +1 keeps silent input from dividing by zero; identical shapes score close to 1,
			// and negative correlations never beat the starting 0.
			best = Math.max(best, ab / Math.sqrt(aa * bb + 1));
		}
		return best;
	}

	static double energy(byte[] pcm, int from) {
		double e = 0;
		for (int i = from; i < pcm.length / 2; i++)
			e += sample(pcm, i) * sample(pcm, i);
		return e;
	}

	//encodes and decodes pcm frame by frame
	static byte[] roundTrip(byte[] pcm, int enableNs) {
		AmrCodec enc = new AmrCodec(), dec = new AmrCodec();
		// Only the encoder gets enableNs as its third argument; the decoder always runs without
		// it.
		assertEquals(0, enc.Open(1, 0, enableNs));
		assertEquals(0, dec.Open(2, 0, 0));
		byte[] out = new byte[pcm.length], frame = new byte[320], decoded = new byte[320];
		// pcm must be a whole number of 320-byte frames, or the copy into out at the last offset
		// runs past its end.
		for (int off = 0; off < pcm.length; off += 320) {
			// Encode returns the byte count of the encoded frame, which Decode needs to know how
			// much of frame is valid.
			int len = enc.Encode(pcm, off, frame);
			assertEquals(320, dec.Decode(frame, len, decoded));
			System.arraycopy(decoded, 0, out, off, 320);
		}
		enc.Close();
		dec.Close();
		return out;
	}

	@Test
	public void encodesAndDecodesFrames() {
		AmrCodec codec = new AmrCodec();
		assertEquals(0, codec.Open(1, 0, 0));
		assertEquals(320, codec.GetFrameSize());
		byte[] pcm = tone(2, 16384), frame = new byte[320];
		// Encodes the second frame, from offset 320; 32 bytes is one header byte plus the 31
		// payload bytes of type 7.
		assertEquals(32, codec.Encode(pcm, 320, frame));
		assertEquals(7, codec.GetFrameType(frame[0]));
		assertEquals(16384, codec.GetMaxAmplitude());
		// A single encoded frame counts as 20 ms of recording.
		assertEquals(20, codec.GetMsAfterRecorded());
		codec.Close();

		assertEquals(0, codec.Open(2, 0, 0));
		assertEquals(320, codec.Decode(frame, 32, new byte[320]));
		codec.Close();
	}

	@Test
	public void readsFrameHeaders() {
		AmrCodec codec = new AmrCodec();
		// Payload length for each type, header excluded: type 8 has 5 bytes, and types 9 to 15
		// have none.
		int[] lengths = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
		for (int type = 0; type < 16; type++) {
			// The type sits in bits 3 to 6 of the header; 0x04 sets a bit outside that field, so
			// type 7 gives 0x38 | 0x04 = 0x3C.
			byte header = (byte) (type << 3 | 0x04);
			assertEquals(type, codec.GetFrameType(header));
			assertEquals(lengths[type], codec.GetFrameLength(header));
		}
	}

	@Test
	public void tellsFileTime() throws Exception {
		AmrCodec codec = new AmrCodec();
		File amr = tmp.newFile("a.amr");
		FileOutputStream out = new FileOutputStream(amr);
		out.write("#!AMR\n".getBytes());
		//two 12.2 kbit/s frames, a SID frame, then a truncated frame
		out.write(new byte[] {0x3C});
		out.write(new byte[31]);
		out.write(new byte[] {0x3C});
		out.write(new byte[31]);
		// 0x44 is a type 8 frame with its five payload bytes; the final 0x3C starts a type 7 frame
		// that has only two of its 31 bytes.
		out.write(new byte[] {0x44, 1, 2, 3, 4, 5, 0x3C, 1, 2});
		out.close();
		// 60 ms is three 20 ms frames: both full frames and the type 8 frame, but not the cut-off
		// one.
		assertEquals(60, codec.GetFileTime(amr.getPath()));

		File notAmr = tmp.newFile("b.amr");
		new FileOutputStream(notAmr).write("#!AMX\n".getBytes());
		// A wrong magic and a missing file both give a negative result.
		assertTrue(codec.GetFileTime(notAmr.getPath()) < 0);
		assertTrue(codec.GetFileTime(new File(tmp.getRoot(), "none").getPath()) < 0);
	}

	@Test
	public void toneComesBackCloseToItself() {
		// 50 frames last one second; the first 1600 samples, 200 ms, are skipped while the codec
		// settles.
		byte[] pcm = tone(50, 8000), out = roundTrip(pcm, 0);
		assertTrue(match(pcm, out, 1600) > 0.9);
		double ratio = energy(out, 1600) / energy(pcm, 1600);
		assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 1.5);
	}

	@Test
	public void refusesWhatItCannotDo() {
		AmrCodec codec = new AmrCodec();
		// Mode 3 is refused, and Encode and Decode on a codec that was never opened return
		// negative values.
		assertTrue(codec.Open(3, 0, 0) < 0);
		byte[] frame = new byte[320];
		assertTrue(codec.Encode(tone(1, 1000), 0, frame) < 0);
		assertTrue(codec.Decode(frame, 32, new byte[320]) < 0);

		assertEquals(0, codec.Open(1, 0, 0));
		int len = codec.Encode(tone(1, 1000), 0, frame);
		codec.Close();
		assertEquals(0, codec.Open(2, 0, 0));
		// One byte short of the encoded length makes Decode fail.
		assertTrue(codec.Decode(frame, len - 1, new byte[320]) < 0);
		codec.Close();
	}

	@Test
	public void recordedMsSurvivesClose() {
		AmrCodec codec = new AmrCodec();
		codec.Open(1, 0, 0);
		byte[] pcm = tone(5, 1000), frame = new byte[320];
		for (int off = 0; off < pcm.length; off += 320)
			codec.Encode(pcm, off, frame);
		codec.Close();
		// Five 20 ms frames give 100 ms, which is still readable after Close and cleared only by
		// the next Open.
		assertEquals(100, codec.GetMsAfterRecorded());
		codec.Open(1, 0, 0);
		assertEquals(0, codec.GetMsAfterRecorded());
		codec.Close();
	}

	@Test
	public void noiseSuppressionLowersNoise() {
		Random random = new Random(1);
		byte[] noise = new byte[100 * 320];
		for (int i = 0; i < noise.length / 2; i++) {
			// Gaussian noise with standard deviation 2000, from a fixed seed so every run sees the
			// same input.
			int s = (int) (random.nextGaussian() * 2000);
			noise[2 * i] = (byte) s;
			noise[2 * i + 1] = (byte) (s >> 8);
		}
		// Energy is measured from sample 8000, one second in, so the suppressor has had time to
		// adapt.
		double plain = energy(roundTrip(noise, 0), 8000), denoised = energy(roundTrip(noise, 1), 8000);
		assertTrue(denoised + " vs " + plain, denoised < plain / 2);
	}

	@Test
	public void closingOneCodecLeavesAnotherWorking() {
		AmrCodec recorder = new AmrCodec(), player = new AmrCodec();
		recorder.Open(1, 0, 0);
		player.Open(2, 0, 0);
		byte[] frame = new byte[320];
		int len = recorder.Encode(tone(1, 1000), 0, frame);
		// Closing the encoder must not disturb the open decoder, and reopening the decoder must
		// not break a later encode.
		recorder.Close();
		assertEquals(320, player.Decode(frame, len, new byte[320]));
		player.Close();
		player.Open(2, 0, 0);
		player.Close();
		recorder.Open(1, 0, 0);
		assertEquals(32, recorder.Encode(tone(1, 1000), 0, frame));
		recorder.Close();
	}
}
