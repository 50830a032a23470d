/*
 * Declares the callbacks a recorder uses to report start, stop, cancel and each encoded chunk
 * while recording.
 */
package com.calrovio;

/**
 * 语音消息相关接口
 * */
public class MediaInterface{
	
	//录音回调
	public interface OnRecordListener {	
		public void onRecordStart(String filePath);
		public void onRecordStop(String filePath, int recordTime);
		public void onRecordCancle(String filePath);
		//正在录音时的录音数据
		public void onRecording(String filePath,byte[] data, int size);
	}
}
