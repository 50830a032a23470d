/*
 * Plays an AMR file on a background thread that decodes with PPAmrDecoder and writes each 20 ms
 * PCM frame to a streaming 8 kHz mono AudioTrack. It posts start, progress, stop and error
 * callbacks to the main looper. start and stop only set isPlaying and replace playThread; the
 * thread checks both before each frame, so a stop takes effect at the next frame. A static
 * one-permit semaphore lets only one play thread across all players decode and play at a time; a
 * newer one blocks until the older one reaches its finally block.
 */
package com.calrovio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.concurrent.Semaphore;

public class PPAmrPlayer {
	private String dataSource = null;// 音频文件名
	private volatile boolean isPlaying=false;
	//the thread of the latest start; an older one ends at its next frame
	private volatile Thread playThread;
	private int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT); 
	private int currentPosition = 0;
	private int audioStreamType=AudioManager.STREAM_MUSIC;

	private OnProgressListener onProgressListener;
	private OnStateListener onStateListener;
	/**
	 * Static, so every player shares it; acquired at the top of the play thread and released in
	 * its finally.
	 */
	private static Semaphore semaphore=new Semaphore(1);	
	
	/**
	 * 播放进度OnProgressListener
	 */
	public interface OnProgressListener{
		/**
		 * 播放进度改变时执行的回调方法
		 * @param dataSource 数据源
		 * @param currentPosition 当前播放位置
		 * @param duration 总时间
		 */
		abstract public void onProgress(String dataSource,int currentPosition,int duration);
	}
	
	/**
	 * 状态OnStateListener
	 */
	public interface OnStateListener{
		/**
		 * 播放开始执行的回调方法
		 * @param dataSource
		 */
		abstract public void onStart(String dataSource);
		/**
		 * 播放结束执行的回调方法
		 * @param dataSource
		 */
		abstract public void onStop(String dataSource);
		/**
		 * 解码出错时执行的回调方法
		 * @param dataSource
		 */
		abstract public void onError(String dataSource);
	}

	/*
	 * 设置播放音频目标文件
	 * */
	public void setDataSource(String fileName) {
		// Changing the source while playing stops the current session first; the new file is used
		// by the next start.
		if(isPlaying)
			stop();
		dataSource = fileName;
	}
	
	/*
	 * 设置音乐流播放类型,需要在start()前设置
	 * */
	public void setAudioStreamType(int streamType) {
		if(isPlaying)
			stop();
		audioStreamType=streamType;
	}
	
	/**
	 * 设置状态回调
	 * @param onStateListener
	 */
	public void setOnStateListener(OnStateListener onStateListener) {
		this.onStateListener = onStateListener;
	}
	
	/**
	 * 设置进度改变回调
	 * @param onProgressListener
	 */
	public void setOnProgressListener(OnProgressListener onProgressListener) {
		this.onProgressListener = onProgressListener;
	}

	/*
	 * 开始播放
	 * */
	public void start() {
		// A second start while playing is ignored; after stop, the new thread becomes playThread
		// and the old one leaves its loop at its next check.
		if(isPlaying) return;
		isPlaying=true;
		playThread=new Thread(runnable);
		playThread.start();
	}

	public void stop() {
		isPlaying=false;
	}

	/**
	 * 取得当前播放时间
	 * @return 当前的播放时间，以毫秒为单位，amr每帧20ms
	 */
	public int getCurrentPosition() {
		if(isPlaying)
			return currentPosition;
		return 0;
	}
	
	/**
	 * 取得文件的播放时间
	 * @param afilePath 需要获取的文件
	 * @return 文件的播放时间，以毫秒为单位，amr每帧20ms
	 */
	public static int getFileMs(String afilePath){
		File file = new File(afilePath);		
		// Same estimate as PPAmrDecoder.length; a missing file has length 0, giving (0 - 6) / 32 *
		// 20 = -3.
		return (int) ((file.length() - 6) / 32.0f * 20.0f);
	}

	/**
	 * 解码器是否在播放，解码完毕就会停止播放
	 * @return
	 */
	public boolean isPlaying() {
		return isPlaying;
	}
	
	private Runnable runnable=new Runnable() {
        public void run() {	
        	//提高播放线程的优先级，保证音频播放流畅
        	Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        	try {
				semaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	Handler mainHandler=new Handler(Looper.getMainLooper());
            final PPAmrDecoder amrDecoder = new PPAmrDecoder();            
            amrDecoder.setSource(dataSource);                        
            AudioTrack audioTrack = new AudioTrack(//设置输出设备
            		audioStreamType, 
            		8000, //设置播放采样频率
            		AudioFormat.CHANNEL_OUT_MONO, //声道 单通道
            		AudioFormat.ENCODING_PCM_16BIT, 
            		bufSize, //最小缓冲区
            		AudioTrack.MODE_STREAM);
            // onStart is posted before prepare, so a file that fails to open produces onStart
            // followed by onError.
            mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(onStateListener!=null)
						onStateListener.onStart(dataSource);
				}
			});  
            
			try {
				amrDecoder.prepare();
				final int length = amrDecoder.length();                
                byte[] frame;
                currentPosition = 0;
                int count = 0;
                audioTrack.play();	
                // Runs until stop, a newer start replacing playThread, or a null frame at the end
                // of the data.
                while(isPlaying&&playThread==Thread.currentThread()){
                	frame = amrDecoder.getNextFrame();                	
                	if (frame == null) 
                	{
                		// currentPosition is copied into a final local because the posted task
                		// runs later, after more frames have advanced it.
                		final int tempPosition=currentPosition;
                		mainHandler.post(new Runnable() {	
        					@Override
        					public void run() {
                				if(onProgressListener!=null)
                					onProgressListener.onProgress(dataSource, tempPosition, length);
        						if(onStateListener!=null)
        							onStateListener.onStop(dataSource);                					
        					}
        				});
                		break;
                	}                       			                
                	audioTrack.write(frame, 0, frame.length);
                	currentPosition+=20;
                	count++;
                	// Progress is posted every 15 frames, i.e. every 300 ms of audio written; the
                	// end-of-data branch posts a final one with onStop.
                	if(count==15){
                		final int tempPosition=currentPosition;
                		mainHandler.post(new Runnable() {	
        					@Override
        					public void run() {
        						if(onProgressListener!=null)
        							onProgressListener.onProgress(dataSource, tempPosition, length);	
        					}
        				});
                		count=0;
                	}
                } 
			} catch (Exception e) {
				mainHandler.post(new Runnable() {											
					@Override
					public void run() {
						if(onStateListener!=null)
							onStateListener.onError(dataSource);				
					}
				});
				e.printStackTrace();
			}
			finally{
                // Only the thread that is still playThread clears isPlaying, so an older thread
                // ending does not stop a newer session; each thread releases its own track and
                // decoder and the shared permit.
                if(playThread==Thread.currentThread())
                	isPlaying=false;
                currentPosition=0;
                audioTrack.release();
                amrDecoder.release();
				semaphore.release();
				mainHandler=null;
			}
        }
    };
}
