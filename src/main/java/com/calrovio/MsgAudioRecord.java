/*
 * Records 8 kHz mono 16-bit PCM, encodes it through the native codec in 320-byte reads and writes
 * the result to a file that begins with an AMR header. start prepares the file and a new
 * AudioRecord. It then launches a writer thread that reads, encodes, writes and reports to the
 * optional OnRecordListener, and a second thread that polls amplitude for the
 * MaxAmplitudeChangeListener. The threads share volatile flags: recStop asks the writer to finish,
 * recording marks a live session, and recStopped tells stop() that the writer has released the
 * recorder and closed the encoder.
 */
package com.calrovio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MsgAudioRecord {
	public AudioRecord aRecord = null;
	public AmrCodec encoder = null;

	public int recBufSize = 0;

	/**
	 * start calls onPrepare on this listener directly, and the amplitude thread reports to it, so
	 * setListener must run before start.
	 */
	private MaxAmplitudeChangeListener m_AmplitudeChangeListener = null;
	private long m_lPeriod = 0;

	private volatile boolean recStop = false;
    /**
     * Set by the writer thread only after the recorder is released and the encoder closed; stop()
     * waits for this.
     */
    private volatile boolean recStopped = false;
	/**
	 * True from a successful startRecording until the writer thread finishes; it keeps the
	 * amplitude thread looping and makes a second start return DEVICE_RECORDING.
	 */
	private volatile boolean recording = false;
	private boolean recorderInitedOnce = false;
	private boolean isCancle = false;
	
	private int mSourceType = MediaRecorder.AudioSource.MIC;
	
	public final static int RECORD_SUCCESS = 0;
	public final static int DEVICE_RECORDING = -1;
	public final static int DEVICE_NOSDCARD = -2;
	public final static int CREATE_NEW_FILE_FAILED = -3;
	public final static int INITIALIZED_FAILED = -4;
	public final static int RECORD_FAILED = -5;

	public MsgAudioRecord(int sourceType) {
		int minBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.d("<<>>", "MinBufferSize:" + minBufSize);
		encoder = new AmrCodec();
		// Twice the platform minimum but never below 320 bytes, the size of one read; e.g. a
		// minimum of 640 gives 1280, and a negative error result from getMinBufferSize falls back
		// to 320.
		recBufSize = minBufSize * 2 > 320 ? minBufSize * 2 : 320;
		
		/*
		 * 沒有指定的時候,指定为公共接口
		 * */
		if(sourceType == 0){
			// A source of 0 means unspecified: VOICE_COMMUNICATION above API level 11, plain MIC
			// otherwise; any other value goes to AudioRecord unchanged.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
				mSourceType = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			}else{
				mSourceType = MediaRecorder.AudioSource.MIC;
			}
                        
		}else{
			mSourceType = sourceType;
		}
		
		Log.d("<<>>", "MsgAudioRecord mSourceType:" + mSourceType);
	}

	public void init() {

	}

	/**
	 * 设置监听器
	 * @param a_listener 振幅变化监听器
	 * @param a_period 读取振幅的间隔时长
	 * */
	public void setListener(MaxAmplitudeChangeListener a_listener, long a_period) {
		m_AmplitudeChangeListener = a_listener;
		m_lPeriod = a_period;
	}

	public int start(String a_fileDir, String a_fileName) {
		return start(a_fileDir, a_fileName, null);
	}

	/**
	 * The path is plain concatenation, so a_fileDir needs its trailing separator; any existing
	 * file there is replaced by an empty one before recording.
	 */
	public int start(final String a_fileDir, String a_fileName,
			final MediaInterface.OnRecordListener onRecordListener) {
		final String filePath = a_fileDir + a_fileName;
		
		isCancle = false;
		recStop = false;
        recStopped = false;
		
		if (recording) {
			return DEVICE_RECORDING;
		}

		String sDCard = Environment.getExternalStorageState();
		if (sDCard.equals(Environment.MEDIA_MOUNTED)) {
			File voiceDir = new File(a_fileDir);
			if (!voiceDir.exists()) {
				voiceDir.mkdirs();
			}

			File voiceFile = new File(filePath);
			if (voiceFile.exists()) {
				voiceFile.delete();
			}
			try {
				voiceFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return CREATE_NEW_FILE_FAILED;
			}
		} else {
			return DEVICE_NOSDCARD;
		}
		long astart = System.currentTimeMillis();
		if (recorderInitedOnce) {
			if (aRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				aRecord.release();
			}
		}

		aRecord = new AudioRecord(
					mSourceType,
					8000, // sampleRateInHz,
					AudioFormat.CHANNEL_IN_MONO, // 声道，单声道
					AudioFormat.ENCODING_PCM_16BIT, // audioFormat
					recBufSize); // bufferSizeInBytes

		if (aRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.d("<<>>", "AudioRecord initialized failed!");
			return INITIALIZED_FAILED;
		}

		if (!recorderInitedOnce) {
			recorderInitedOnce = true;
		}

		try {
			aRecord.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			return RECORD_FAILED;
		}

		long aend = System.currentTimeMillis();
		
		Log.d("<<>>", "startRecording costs: " + (aend - astart) + " ms");
		recording = true;
		m_AmplitudeChangeListener.onPrepare();
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (encoder.Open(1, 0) < 0) {
					Log.d("<<>>", "Encoder Init failed!");
				}
				if(onRecordListener != null){
					onRecordListener.onRecordStart(filePath);
				}

				FileOutputStream recStream = null;				
				
				try {
					recStream = new FileOutputStream(filePath);
					byte[] buffer = new byte[320];
					byte[] encoded = new byte[320];
                    recStream.write("#!AMR\n".getBytes());
					int readBytes = 0;
					int encBytes = 0;
					int maxAmp = 0;
					int ms = 0;
					while (!recStop) {
						// Only a full 320-byte read, 160 samples or 20 ms at 8 kHz, is encoded;
						// shorter or negative results go to the 20 ms sleep instead.
						readBytes = aRecord.read(buffer, 0, 320);
						if (readBytes == 320) {
							encBytes = encoder.Encode(buffer, 0, encoded);
							
							// get amplitude
							maxAmp = encoder.GetMaxAmplitude();
							
							ms = encoder.GetMsAfterRecorded();
							Log.d("<<>>", "MaxAmplitude:"+ maxAmp +"ms:"+ ms);
							if (encBytes > 0) {
								try {
									recStream.write(encoded, 0, encBytes);
								} catch (IOException e) {
									e.printStackTrace();
								}
								if(onRecordListener != null){
									onRecordListener.onRecording(filePath, encoded, encBytes);
								}
							}
						}else{
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					//关闭文件流
					if (recStream != null) {
						try {
							recStream.close();								
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Listeners hear cancel or stop only after the stream is closed, so the file is
				// complete when they get it.
				if (onRecordListener != null) {
					if(isCancle){
						onRecordListener.onRecordCancle(filePath);
					}else{
						onRecordListener.onRecordStop(filePath,
								encoder.GetMsAfterRecorded());
					}
				}
				
				// The recorder and encoder are released before recording and recStopped change, so
				// stop() returns only after both are freed.
				aRecord.stop();
				aRecord.release();
				encoder.Close();
				recording = false;
                recStopped = true;
			}
		}).start();

		/* Retrieve the MaxAmplitude and update */
		new Thread(new Runnable() {

			@Override
			public void run() {
				int maxAmplitude = 0;
				while (recording) {
					// Scales the peak to 0–100 with integer maths, multiplying first; e.g. 16384 *
					// 100 / 32767 gives 50.
					maxAmplitude = encoder.GetMaxAmplitude() * 100 / Short.MAX_VALUE;
					m_AmplitudeChangeListener.onMaxAmplitudeChanged(maxAmplitude);
					try {
						Thread.sleep(m_lPeriod);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		return RECORD_SUCCESS;
	}

	public void release() {
	}
	public boolean isRecording(){
		return recording;
	}
	
	/**
	 * Marks the session as cancelled so the writer reports onRecordCancle, then stops it the same
	 * way; the file written so far is left in place here.
	 */
	public int cancle(){
		isCancle = true;
		return stop();
	}
	/**
	 * Blocks the caller, polling every 20 ms, until the writer thread has finished; with no
	 * session running it returns at once. The result is the encoder's time in ms, read after that.
	 */
	public int stop() {
        recStop = true;
        while(recording && !recStopped){
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		return encoder.GetMsAfterRecorded();
	}

	/**
	 * Live elapsed time from the encoder while recording, -1 otherwise.
	 */
	public int GetAudioMs() {

		if (recording) {
			return encoder.GetMsAfterRecorded();
		}
		return -1;
	}
}
