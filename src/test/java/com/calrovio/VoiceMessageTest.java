/*
 * Drives MsgAudioRecord, PPAmrPlayer and PPAmrDecoder end to end against a simulated microphone,
 * audio track and storage. feed installs a source that serves one byte array once. record turns a
 * known tone into an AMR file in a temporary folder, and play reads that file back while capturing
 * the PCM written to the AudioTrack. Callbacks from worker threads add to the shared events list
 * under its lock, and volatile fields carry the peak amplitude, the last position and the track
 * between threads. waitFor polls with a limit because recording and playback finish on other
 * threads.
 */
package com.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled from recorder and player threads; event and count lock it around every add and scan.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Stays -1 until the first report, then holds the largest amplitude seen.
	 */
	private volatile int maxAmplitude = -1;
	//the player's position when it wrote its last frame
	private volatile int position = -1;
	/**
	 * The last AudioTrack that received data, kept so a test can check that it is released after
	 * playback.
	 */
	private volatile AudioTrack track;
	private String dir;

	private final MediaInterface.OnRecordListener recordListener = new MediaInterface.OnRecordListener() {
		public void onRecordStart(String filePath) { event("start " + filePath); }
		public void onRecordStop(String filePath, int recordTime) { event("stop " + filePath + " " + recordTime); }
		public void onRecordCancle(String filePath) { event("cancel " + filePath); }
		// Logs the size of each encoded frame, so count("frame") tracks how many frames have been
		// written.
		public void onRecording(String filePath, byte[] data, int size) { event("frame " + filePath + " " + size); }
	};

	private final MaxAmplitudeChangeListener amplitudeListener = new MaxAmplitudeChangeListener() {
		public void onPrepare() { event("prepare"); }
		public void onMaxAmplitudeChanged(int amplitude) { maxAmplitude = Math.max(maxAmplitude, amplitude); }
	};

	private void event(String e) {
		synchronized (events) {
			events.add(e);
		}
	}

	private int count(String prefix) {
		int n = 0;
		synchronized (events) {
			for (String e : events)
				if (e.startsWith(prefix))
					n++;
		}
		return n;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Ten seconds at most; a hang fails with "timed out" instead of blocking the run.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	//the microphone hears pcm once, in real time when paced, then silence that gives no bytes; returns how
	//much it has heard
	static int[] feed(final byte[] pcm, final boolean paced) {
		final int[] at = {0};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Once pcm is used up n is 0, so later reads return no bytes rather than failing.
				int n = Math.min(size, pcm.length - at[0]);
				System.arraycopy(pcm, at[0], data, offset, n);
				at[0] += n;
				try {
					// 16 bytes of 8 kHz 16-bit mono last 1 ms, so a 320-byte read sleeps 20 ms.
					Thread.sleep(paced ? n / 16 : 0);
				} catch (InterruptedException e) {
				}
				return n;
			}
		});
		// The same array the source updates, so callers can poll how far the microphone has read.
		return at;
	}

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The voice subfolder does not exist yet, so recording into it relies on start creating
		// it.
		dir = tmp.getRoot().getPath() + "/voice/";
	}

	//records frames of a tone at amplitude 16384 into dir/name and returns what stop gives
	private int record(String name, final int frames) throws Exception {
		feed(AmrCodecTest.tone(frames, 16384), false);
		MsgAudioRecord recorder = new MsgAudioRecord(0);
		recorder.setListener(amplitudeListener, 5);
		assertEquals(MsgAudioRecord.RECORD_SUCCESS, recorder.start(dir, name, recordListener));
		// Waits until every frame is encoded and the amplitude 16384, half of full scale, is
		// reported as 50 on the 0 to 100 scale.
		waitFor(() -> count("frame") == frames && maxAmplitude == 50);
		assertTrue(recorder.isRecording());
		// Each frame counts 20 ms, so 50 frames give 1000.
		assertEquals(frames * 20, recorder.GetAudioMs());
		int ms = recorder.stop();
		assertFalse(recorder.isRecording());
		return ms;
	}

	@Test
	public void recordsMessage() throws Exception {
		assertEquals(1000, record("a.amr", 50));
		String path = dir + "a.amr";
		byte[] file = Files.readAllBytes(new File(path).toPath());
		// The six-byte magic plus 50 frames of 32 bytes gives 1606 bytes.
		assertEquals(6 + 50 * 32, file.length);
		assertEquals("#!AMR\n", new String(file, 0, 6));
		// The first frame header is 0x3C, a type 7 frame.
		assertEquals(0x3C, file[6]);
		// onPrepare comes before onRecordStart.
		assertEquals("prepare", events.get(0));
		assertEquals("start " + path, events.get(1));
		assertEquals(50, count("frame " + path + " 32"));
		assertEquals("stop " + path + " 1000", events.get(events.size() - 1));
		assertEquals(50, maxAmplitude);
	}

	@Test
	public void cancelsRecording() throws Exception {
		// Empty input means the microphone never yields bytes, so the cancel happens with no
		// frames written.
		feed(new byte[0], false);
		MsgAudioRecord recorder = new MsgAudioRecord(0);
		recorder.setListener(amplitudeListener, 5);
		recorder.start(dir, "c.amr", recordListener);
		recorder.cancle();
		assertEquals(1, count("cancel " + dir + "c.amr"));
		// Cancelling reports the cancel and never reports a stop.
		assertEquals(0, count("stop"));
	}

	@Test
	public void refusesStartThatCannotRecord() throws Exception {
		MsgAudioRecord recorder = new MsgAudioRecord(0);
		recorder.setListener(amplitudeListener, 5);
		// Without mounted storage, start refuses before it uses the path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(MsgAudioRecord.DEVICE_NOSDCARD, recorder.start(dir, "r.amr"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = tmp.newFile("file");
		// A regular file used as a folder cannot hold the new recording.
		assertEquals(MsgAudioRecord.CREATE_NEW_FILE_FAILED, recorder.start(file.getPath() + "/", "r.amr"));
		feed(new byte[0], false);
		assertEquals(MsgAudioRecord.RECORD_SUCCESS, recorder.start(dir, "r.amr"));
		// A second start while recording is refused, and the first recording goes on until stop.
		assertEquals(MsgAudioRecord.DEVICE_RECORDING, recorder.start(dir, "r.amr"));
		recorder.stop();
	}

	//plays path to its end, with a stop and start at the first frame when restart, and returns the PCM
	//that reached the AudioTrack
	private byte[] play(String path, final boolean restart) throws Exception {
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		final PPAmrPlayer player = new PPAmrPlayer();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Only on the first buffer, while written is still empty, the player is stopped and
			// started again from inside the track callback, so the file plays again from its
			// beginning.
			if (restart && written.size() == 0) {
				player.stop();
				player.start();
			}
			written.write(data, 0, data.length);
			// Read after every write, so the last value is the position when the final frame went
			// out.
			position = player.getCurrentPosition();
			this.track = track;
		});
		player.setOnStateListener(new PPAmrPlayer.OnStateListener() {
			public void onStart(String dataSource) { event("onStart " + dataSource); }
			public void onStop(String dataSource) { event("onStop " + dataSource); }
			public void onError(String dataSource) { event("onError " + dataSource); }
		});
		player.setOnProgressListener((dataSource, position, duration) -> event("progress " + position + " " + duration));
		player.setDataSource(path);
		player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		player.start();
		assertTrue(player.isPlaying());
		waitFor(() -> !player.isPlaying());
		// The position returns to 0 once playback has ended.
		assertEquals(0, player.getCurrentPosition());
		// Runs tasks queued on the main looper, so callbacks posted there reach events before the
		// caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
		return written.toByteArray();
	}

	@Test
	public void playsMessage() throws Exception {
		record("p.amr", 100);
		events.clear();
		String path = dir + "p.amr";
		byte[] pcm = play(path, false);
		// Each of the 100 frames reaches the track as 320 bytes.
		assertEquals(100 * 320, pcm.length);
		// Waits until the track has been released after the end of playback.
		waitFor(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
		// The last frame starts at 99 * 20 = 1980 ms.
		assertEquals(1980, position);
		assertTrue(AmrCodecTest.match(AmrCodecTest.tone(100, 16384), pcm, 1600) > 0.9);
		List<String> expected = new ArrayList<String>();
		expected.add("onStart " + path);
		// Progress comes every 300 ms from 300 to 1800, then once more at the full 2000 ms
		// duration.
		for (int ms = 300; ms <= 1800; ms += 300)
			expected.add("progress " + ms + " 2000");
		expected.add("progress 2000 2000");
		expected.add("onStop " + path);
		assertEquals(expected, events);
		//a start right after a stop plays the file again in full
		events.clear();
		// The first buffer is written once before the restart and the whole file again after it,
		// giving 100 + 1 = 101 frames.
		assertEquals(101 * 320, play(path, true).length);
		assertEquals("onStop " + path, events.get(events.size() - 1));
	}

	@Test
	public void reportsFileThatIsNotAmr() throws Exception {
		File file = tmp.newFile("n.amr");
		FileOutputStream out = new FileOutputStream(file);
		out.write("RIFF....WAVE".getBytes());
		out.close();
		// A file without the AMR magic writes nothing to a track, and onError is reported in place
		// of onStop.
		assertEquals(0, play(file.getPath(), false).length);
		assertEquals("onError " + file.getPath(), events.get(events.size() - 1));
		assertEquals(0, count("onStop"));
	}

	@Test
	public void tellsFileLength() throws Exception {
		record("l.amr", 60);
		String path = dir + "l.amr";
		// 60 frames of 20 ms give 1200 ms, and the static player helper and the decoder must
		// agree.
		assertEquals(1200, PPAmrPlayer.getFileMs(path));
		PPAmrDecoder decoder = new PPAmrDecoder();
		assertEquals(1200, decoder.getFileMs(path));
		decoder.release();
	}

	@Test
	public void decodesFrameByFrame() throws Exception {
		record("d.amr", 45);
		PPAmrDecoder decoder = new PPAmrDecoder();
		//a reset drops what was decoded of the file before
		decoder.setSource(dir + "d.amr");
		decoder.prepare();
		assertNotNull(decoder.getNextFrame());
		decoder.reset();
		decoder.setSource(dir + "d.amr");
		decoder.prepare();
		// 45 frames * 20 ms = 900, counted from the start of the file after reset and prepare.
		assertEquals(900, decoder.length());
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		byte[] frame;
		// getNextFrame returns null after the last frame.
		while ((frame = decoder.getNextFrame()) != null) {
			assertEquals(320, frame.length);
			pcm.write(frame);
		}
		assertEquals(45 * 320, pcm.size());
		assertTrue(AmrCodecTest.match(AmrCodecTest.tone(45, 16384), pcm.toByteArray(), 1600) > 0.9);
		decoder.reset();
		decoder.release();
	}
}
