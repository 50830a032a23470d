package com.calrovio;

public class AmrCodec {
	//native coders of this object, kept by libaudiocodec
	private long handle = 0;

	/**
	 * If the library fails to load, the error is only printed, and every native call on this
	 * object then throws UnsatisfiedLinkError.
	 */
	public AmrCodec(){
		try {
			System.loadLibrary("audiocodec");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens with noise suppression off and returns what the native open reports.
	 */
	public int Open(int mode,int dtx){
		return Open(mode, dtx, 0);
	}
	
	/*
	 * 打开编码器或者解码器
	 * 参数：mode : 1:编码器  2：解码器
	 * 参数：dtx  : 打开编码器时，dtx由用户设置，【注意】解码器可以忽略该参数，打开编码器默认设置为0；
	 * 参数：enable_ns ： 是否使用内部噪声抑制功能，0为不使用，非0为使用
	 * */
	public native int Open(int mode,int dtx, int enable_ns);
	public native int GetFrameSize();
	
	/*
	 * 编码PCM，
	 * 参数：insound 	PCM源数据的数组
	 * 参数：inoffset  需要编码的PCM在insound中开始的偏移量
	 * 参数：outsound： 编码数据的输出
	 * 返回：编码出来的包的长度
	 * */
	public native int Encode(byte[] insound, int inoffset, byte[] outsound);
	public native int GetMaxAmplitude();
	public native int GetMsAfterRecorded();
	public native int Decode(byte[] insound, int length, byte[] outsound);
    public native int GetFrameType(byte insound);
	public native int GetFrameLength(byte insound);
	public native int GetFileTime(String fileName);
	public native void Close();
}
