/*
 * Decodes an AMR file frame by frame into 320-byte PCM blocks. setSource and then prepare open the
 * file, check its six-byte header, reopen the codec in mode 2 and start DecodeThread. That thread
 * reads one encoded frame at a time, decodes it and appends it to cache. getNextFrame takes frames
 * from the front and returns null once decoding has ended and the cache is empty. decodeLock parks
 * the producer while the cache is full; getFrameLock parks the consumer while it is empty.
 */
package com.calrovio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class PPAmrDecoder {
	private FileInputStream fileInputStream;
	private AmrCodec amrCodec;
	private int amrLength = 0;
	private Object getFrameLock = new Object();
	private Object decodeLock = new Object();
	private String filePath;
	private LinkedList<byte[]> cache = new LinkedList<byte[]>();
	/**
	 * The producer pauses at 20 cached frames; the consumer wakes it early once fewer than 10
	 * remain, and the producer wakes the consumer from 10 up.
	 */
	private final int cacheSize = 20;
	private volatile boolean isFinish = false;
	private Thread decodeThread;

    protected PPAmrDecoder(){
		amrCodec=new AmrCodec();
		init();
	}
	
	public int getFileMs(String afilePath){
		return amrCodec.GetFileTime(afilePath);
	}
    
	private boolean init() {
		if (amrCodec.Open(2, 0) < 0)
			return false;
		return true;
	}

	/*
	 * 设置需要解码的文件
	 * */
	public void setSource(String amrFileName) {
		amrLength = 0;
		filePath = amrFileName;
	}

	/**
	 * 开始解码
	 * @throws Exception
	 */
	public void prepare() throws Exception {
		File file = new File(filePath);		
		fileInputStream = new FileInputStream(file);
		// Estimated duration in ms, counting each frame after the header as 32 bytes and 20 ms;
		// e.g. a 3206-byte file gives (3206 - 6) / 32 * 20 = 2000.
		amrLength = (int) ((file.length() - 6) / 32.0f * 20.0f);

		byte[] headerBuffer = new byte[6];
		// Only a -1 result is rejected here; a shorter read leaves zero bytes that fail the header
		// comparison below.
		int readBytes = fileInputStream.read(headerBuffer, 0, 6);
		if (readBytes < 0)
			throw new Exception("file error");

        char[] amrHeader = new char[]{'#','!','A','M','R','\n'};
		for(int i=0;i<6;i++)
			if(headerBuffer[i]!=amrHeader[i])
				throw new Exception("The file is not an AMR file");
        // Each file starts with a fresh decoder state.
        init();
        isFinish=false;
		decodeThread=new DecodeThread();
		decodeThread.start();
	}

	/**
	 * 返回数据总长度
	 * @return 数据总长度
	 */
	public int length() {
		return amrLength;
	}

	/**
	 * 重置解码器
	 */
	public void reset() {
		filePath=null;		
		// The next read from the closed stream throws, so the decode thread leaves through its
		// catch; the flag and both notifies free it from any wait before the join.
		if (fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isFinish = true;
		synchronized(decodeLock){
			decodeLock.notifyAll();
		}
		synchronized (getFrameLock) {
			getFrameLock.notifyAll();
		}
		// The decode thread ends and its cached frames go before another file is prepared.
		try {
			if (decodeThread != null)
				decodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized(cache){
			cache.clear();
		}
	}
	
	/**
	 * 释放解码器
	 */
	public void release(){	
		reset();
		amrCodec.Close();
		amrCodec=null;
	}

	/**
	 * 取得下一帧数据，如果解码完成，返回null
	 * @return 每一帧数据
	 */
	public byte[] getNextFrame() {
		// With an empty cache the producer is woken and the caller blocks until a frame arrives or
		// decoding ends; with fewer than 10 left the producer is only woken.
		if(cache.size()==0&&!isFinish){
			synchronized(decodeLock){
				decodeLock.notifyAll();
			}
			synchronized(getFrameLock){
				try {
					while(cache.size()==0&&!isFinish)
						getFrameLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}				
		}
		else if((cache.size()<(cacheSize/2))&&!isFinish){
			synchronized(decodeLock){
				decodeLock.notifyAll();
			}
		}
		byte[] frame = null;
		synchronized(cache){
			if(cache.size()!=0)
				frame = cache.removeFirst();
		}
		return frame;
	}
	
	/**
	 * 解码线程
	 */
	private class DecodeThread extends Thread
	{
		@Override
		public void run() {
			byte[] frame;
			while (!isFinish) {				
				try {
					frame = getPcmFrame();
					if (frame != null) {		
						synchronized(cache){
							cache.addLast(frame);
						}
						// The size is checked after adding: at 20 the producer waits until the
						// consumer takes frames or decoding ends.
						if(cache.size()>=cacheSize){
							synchronized (decodeLock) {
								try {
									while(cache.size()>=cacheSize&&!isFinish)
										decodeLock.wait();
								} catch (Exception e) {
									e.printStackTrace();
								}								
							}
						}
						else if(cache.size()>=(cacheSize/2)){
							synchronized (getFrameLock) {				
								getFrameLock.notifyAll();
							}
						}										
					} else {
						// The end is marked and the consumer woken so it can drain the remaining
						// frames and then receive null.
						isFinish = true;
						synchronized (getFrameLock) {
							getFrameLock.notifyAll();
						}
					}
				} catch (Exception e) {
					isFinish = true;
					synchronized (getFrameLock) {
						getFrameLock.notifyAll();
					}
					e.printStackTrace();
					break;
				}
			}
			Log.d("PPAmrDecoder", "decode task finished");
		}
	}
	
	/**
	 * 读取一帧PCM数据
	 * @return pcm数据
	 * @throws Exception
	 */
	private byte[] getPcmFrame() throws Exception {
		byte[] data = getAmrFrame();
		if (data != null)
			return decode(data);
		else
			return null;
	}
	
	/**
	 * 从文件中获得amr的帧数据
	 * @return 一帧数据,如果到文件尾,返回null
	 * @throws Exception
	 */	
	private byte[] getAmrFrame() throws Exception {
		byte[] encodedBuffer = new byte[320];
		// Reads the one-byte frame header first; the codec maps it to the count of payload bytes
		// that follow, and a short payload read counts as end of file.
		int readBytes = fileInputStream.read(encodedBuffer, 0, 1);
		if (readBytes == -1)
			return null;

		int frameLength = amrCodec.GetFrameLength(encodedBuffer[0]);
		readBytes = fileInputStream.read(encodedBuffer, 1, frameLength);
		if (readBytes < frameLength)
			return null;
		byte[] data = new byte[readBytes + 1];
		for (int i = 0; i < readBytes + 1; i++)
			data[i] = encodedBuffer[i];
		return data;

	}
	
	/**
	 * 解码一帧数据
	 * @param amrFrame 一帧amr数据
	 * @return 一帧PCM数据
	 * @throws Exception
	 */
	private byte[] decode(byte[] amrFrame) throws Exception {		
		byte[] pcmBuffer = new byte[320];
		int result = amrCodec.Decode(amrFrame, amrFrame.length, pcmBuffer);
		if (result < 0) {
			throw new Exception("decode error!");
		}
		return pcmBuffer;
	}
}
