package com.calrovio;

/**
 * 录音振幅监听器，由MsgAudioRecord调用
 * */
public interface MaxAmplitudeChangeListener {
	//开始录音前调用
	public void onPrepare();
	//振幅，0-100
	public void onMaxAmplitudeChanged(int maxAmplitude);
}
