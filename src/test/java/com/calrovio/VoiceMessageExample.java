/*
 * Runs the whole record-then-play path once for listening by hand, and returns quietly when the
 * input file is absent. The input reaches the simulated microphone in real time through
 * VoiceMessageTest.feed, and MsgAudioRecord is stopped only after all of it has been read.
 * PPAmrPlayer then plays the AMR file while every buffer sent to an AudioTrack is collected and
 * written out.
 */
package com.calrovio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's part: records -Dvoice.in (8 kHz mono 16-bit PCM) into -Dvoice.dir/voice.amr, then plays it
 * back into -Dvoice.dir/played.raw. Robolectric stands in for microphone, speaker and storage.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageExample {
	@Test
	public void recordAndPlay() throws Exception {
		File in = new File(System.getProperty("voice.in", "IN.raw"));
		if (!in.exists()) {
			System.out.println(in + " is missing: nothing to record");
			return;
		}
		// The trailing slash is needed because file names are appended to dir directly.
		String dir = System.getProperty("voice.dir", "voice") + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		byte[] pcm = Files.readAllBytes(in.toPath());
		// at[0] counts the bytes handed to the recorder; paced reads sleep 1 ms per 16 bytes,
		// which is real time for 8 kHz 16-bit mono.
		int[] at = VoiceMessageTest.feed(pcm, true);
		MsgAudioRecord recorder = new MsgAudioRecord(0);
		recorder.setListener(new MaxAmplitudeChangeListener() {
			public void onPrepare() {}
			public void onMaxAmplitudeChanged(int maxAmplitude) { System.out.println("amplitude " + maxAmplitude); }
		}, 100);
		recorder.start(dir, "voice.amr", new MediaInterface.OnRecordListener() {
			public void onRecordStart(String filePath) { System.out.println("onRecordStart " + filePath); }
			public void onRecordStop(String filePath, int recordTime) { System.out.println("onRecordStop " + filePath + " " + recordTime + " ms"); }
			public void onRecordCancle(String filePath) {}
			public void onRecording(String filePath, byte[] data, int size) {}
		});
		// Stopping before every byte has been read would cut off the end of the input.
		while (at[0] < pcm.length)
			Thread.sleep(20);
		recorder.stop();

		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects the data from every write to any AudioTrack, in order.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		PPAmrPlayer player = new PPAmrPlayer();
		player.setOnStateListener(new PPAmrPlayer.OnStateListener() {
			public void onStart(String dataSource) { System.out.println("onStart " + dataSource); }
			public void onStop(String dataSource) { System.out.println("onStop " + dataSource); }
			public void onError(String dataSource) { System.out.println("onError " + dataSource); }
		});
		player.setOnProgressListener((dataSource, position, duration) -> System.out.println("onProgress " + position + " of " + duration + " ms"));
		player.setDataSource(dir + "voice.amr");
		player.start();
		while (player.isPlaying())
			Thread.sleep(20);
		// Runs tasks queued on the main looper, so callbacks posted there are delivered before the
		// output is saved.
		shadowOf(Looper.getMainLooper()).idle();
		Files.write(new File(dir + "played.raw").toPath(), played.toByteArray());
	}
}
