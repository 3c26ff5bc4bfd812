/*
 * Holds recognition settings in one shared instance with preset defaults: PCM mono audio, timeout
 * 2000, frame length 120, retry counts 5 and 3, 5 buffers and volume threshold 80. Setters
 * overwrite fields directly with no range checks. Several numeric setters take Strings and parse
 * them with Integer.valueOf, so non-numeric text throws NumberFormatException. language has no
 * default and stays null until setLanguage is called.
 */
package com.quararex.asr.recoginition.settings;

/**
 * 语音识别结果的参数设置类
 * 
 */
public class RecognizeParams
{
	/** 语音识别引擎的ID */
	private String appId;
	/** 语音识别引擎的URL */
	private String url;
	/** 语言设置选项 */
	private String language;
	/** 是否加标点符号 */
	private String punctuation;
	/** 上传音频编码格式 */
	private String audioFormat;
	/** 音频声道数 */
	private int channels;
	/** 设置引擎等待超时时间。 */
	private int timeout;
	/** 设置客户端采样发送间隔长度 */
	private int frameMs;
	/** 设置返回结果形式。 */
	private int resultType;
	/** 立即重连次数。 */
	private int retryCount;
	/** 重试次数阈值。 */
	private int retries;
	/** 录音数据缓冲区数 */
	private int bufferCount;
	/** 语法或效果词 */
	private String grammar;
	/** 音量阈值。 */
	private short volumeThreshold;
	/** 模式。 */
	private int mode;
	/** 速度 */
	private int speed;
	/** 级别。 */
	private int level;
	
	/** 存放instance */
	private static RecognizeParams instance = null;
	
	/**
	 * 获得实例
	 * 
	 * @param url 语音识别引擎的URL
	 * @return 实例
	 */
	public static RecognizeParams create(String url){
		synchronized(RecognizeParams.class){
			// Only the first call's url is used; later calls return the same instance and ignore
			// their argument.
			if(instance == null){
				instance = new RecognizeParams(url);
			}
		}
		return instance;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param url 语音识别引擎的URL
	 */
	private   RecognizeParams(String url){
		appId = "123";
		// Overwritten by the url argument at the end, so a null argument leaves url null.
		this.url = "";
		punctuation = "no";
		audioFormat = "pcm";
		channels = 1;
		timeout  = 2000;
		frameMs = 120;
		resultType = 0;
		retryCount = 5;
		retries = 3;
		bufferCount = 5;
		grammar = "";
		volumeThreshold = 80;
		mode = 0;
		speed = 0;
		level = 0;
		this.url = url;
	}
	
	/**
	 * 获得URL
	 * 
	 * @return URL
	 */
	public final String getUrl() {
		return url;
	}
	/**
	 * 设置重试次数
	 * 
	 * @param retryCount 要设置的重试次数
	 */
	public final void setRetryCount(int retryCount) {
		// Writes retryCount, which getRetryCount returns; setRetries writes the separate retries
		// field.
		this.retryCount = retryCount;
	}
	
	/**
	 * 设置音量阈值
	 * 
	 * @param volumeThreshold 要设置的音量阈值
	 */
	public final void setVolumeThreshold(short volumeThreshold) {
		this.volumeThreshold = volumeThreshold;
	}
	
	/**
	 * 获得语音识别的语言
	 * 
	 * @return 语音识别的语言
	 */
	public final String getLanguage() {
		return language;
	}
	
	/**
	 * 设置重试次数
	 * 
	 * @param retries 重试次数
	 */
	public final void setRetries(int retries) {
		this.retries = retries;
	}
	
	/**
	 * 设置语音识别语言
	 * 
	 * @param language 要设置的语言
	 */
	public final void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * 获得语音识别引擎的ID
	 * 
	 * @return 语音识别引擎的ID
	 */
	public final String getAppId() {
		return appId;
	}
	
	/**
	 * 设置缓冲区个数
	 * 
	 * @param bufferCount 要设置的缓冲区个数
	 */
	public final void setBufferCount(int bufferCount) {
		this.bufferCount = bufferCount;
	}
	
	/**
	 * 设置语音识别引擎的ID
	 * 
	 * @param appId 要设置的语音识别引擎的ID
	 */
	public final void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * 获得识别结果的标点
	 * 
	 * @return 识别结果的标点
	 */
	public final String getPunctuation() {
		return punctuation;
	}
	
	/**
	 * 设置模式
	 * 
	 * @param mode 要设置的模式
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * 设置标点
	 * 
	 * @param punctuation 要设置的标点
	 */
	public final void setPunctuation(String punctuation) {
		this.punctuation = punctuation;
	}
	/**
	 * 获取音频格式
	 * 
	 * @return 音频格式
	 */
	public final String getAudioFormat() {
		return audioFormat;
	}
	/**
	 * 设置级别
	 * 
	 * @param level 要设置的级别
	 */
	public final void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * 设置音频格式
	 * 
	 * @param audioFormat 音频格式
	 */
	public final void setAudioFormat(String audioFormat) {
		this.audioFormat = audioFormat;
	}
	
	/**
	 * 获得声道数
	 * 
	 * @return 声道数
	 */
	public final int getChannels() {
		return channels;
	}
	/**
	 * 设置速度
	 * 
	 * @param speed 要设置的速度
	 */
	public final void setSpeed(int speed) {
		this.speed = speed;
	}
	
	/**
	 * 保留方法，不做任何处理
	 * 
	 * @param retval
	 */
	public final void setReservedFlag(String retval) {
		
	}
	/**
	 * 获得超时
	 * 
	 * @return 超时
	 */
	public final int getTimeout() {
		return timeout;
	}
	
	/**
	 * 保留方法，不做任何处理
	 * 
	 * @param retval
	 */
	public final void setReservedValue(String retval) {
		
	}
	
    public final int getFrameMs() {
    	return frameMs;
    }
	/**
	 * 设置声道数
	 * 
	 * @param channels 声道数
	 */
	public final void setChannels(String channels) {
		// Integer.valueOf returns an Integer that is auto-unboxed into the int field: "2" gives 2,
		// while "2.0" or null throws NumberFormatException.
		this.channels = Integer.valueOf(channels);
	}
	/**
	 * 获得结果类型
	 * 
	 * @return 结果类型
	 */
	public final int getResultType() {
		return resultType;
	}
	
	/**
	 * 设置超时
	 * 
	 * @param timeout 超时
	 */
	public final void setTimeout(String timeout) {
		// Parses the same way as setChannels; for example, "3000" becomes 3000 and replaces the
		// 2000 default.
		this.timeout = Integer.valueOf(timeout).intValue();
	}
	
	/**
	 * 获得语法设置
	 * 
	 * @return 语法设置
	 */
	public final String getGrammar() {
		return grammar;
	}
	
	/**
	 * 设置音频帧间隔
	 * 
	 * @param frameMs 音频帧间隔
	 */
	public final void setFrameMs(String frameMs) {
		// Replaces the 120 default; text with a leading space, such as " 120", throws
		// NumberFormatException because valueOf does not trim.
		this.frameMs = Integer.valueOf(frameMs);
	}
	/**
	 * 获得音量的阈值
	 * 
	 * @return 音量的阈值
	 */
	public final short getVolumeThreshold() {
		// Returns 80 unless setVolumeThreshold was called.
		return volumeThreshold;
	}
	
	/**
	 * 设置结果类型
	 * 
	 * @param resultType 结果类型
	 */
	public final void setResultType(String resultType) {
		// Parsed like the other numeric string setters; the default 0 stays until this is called.
		this.resultType = Integer.valueOf(resultType).intValue();
	}
	
	/**
	 * 获得重试次数
	 * 
	 * @return 重试次数
	 */
	public final int getRetryCount() {
		// Returns 5 by default, the value set by setRetryCount; this is not the same field as
		// getRetries.
		return retryCount;
	}
	
	/**
	 * 设置语法
	 * 
	 * @param grammar 语法
	 */
	public final void setGrammar(String grammar) {
		this.grammar = grammar;
	}
	/**
	 * 获得重试次数
	 * 
	 * @return 重试次数
	 */
	public final int getRetries() {
		// Returns retries, 3 by default, independent of getRetryCount.
		return retries;
	}
	/**
	 * 获得缓冲区个数
	 * 
	 * @return 缓冲区个数
	 */
	public final int getBufferCount() {
		// Returns 5 unless setBufferCount changed it.
		return bufferCount;
	}
	
	/**
	 * 获得模式
	 * 
	 * @return 模式
	 */
	public final int getMode() {
		// mode, level and speed all start at 0 and change only through their setters.
		return mode;
	}
	
	/**
	 * 获得级别
	 * 
	 * @return 级别
	 */
	public final int getLevel() {
		return level;
	}
	/**
	 * 获得速度
	 * 
	 * @return 速度
	 */
	public final int getSpeed() {
		return speed;
	}
}
