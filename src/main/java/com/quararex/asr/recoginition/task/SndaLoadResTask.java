/*
 * Loads speech-recognition resources on a background thread and reports success or failure to one
 * listener on the main thread. doInBackground preloads animations, starts the engine for the
 * configured engine type and preloads sounds; for a non-zero engine type it also copies offline
 * asset files, and any copy failure ends the task with false. initTask hands out one shared task,
 * and clearTask in onPostExecute or onCancelled releases it so the next initTask builds a new one.
 * recycleRes stops and releases the AudioRecord kept in Logger.recorders under the key "recorder".
 */
package com.quararex.asr.recoginition.task;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.quararex.asr.recoginition.SdkState;
import com.quararex.asr.recoginition.SndaAsrEngine;
import com.quararex.asr.recoginition.settings.EngineSettings;
import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.OfflineDataLoader;
import com.quararex.asr.recoginition.function.ResourcePreloader;
import com.quararex.asr.recoginition.listener.SndaLoadResTaskListener;

/**
 * SndaLoadResTask 提供预加载资源文件及动画功能
 * 
 */
public class SndaLoadResTask extends AsyncTask<String, Integer,Boolean> {
	private final String Tag = SndaLoadResTask.class.getName();
	private Context mContext = null;
	/**
	 * Set true when doInBackground starts and set back to false by clearTask in onPostExecute.
	 * onCancelled calls clearTask as well.
	 */
	public static boolean mHasRun = false;
	/**
	 * Only one task exists at a time. initTask returns it until clearTask drops the reference in
	 * onPostExecute or onCancelled, so the next initTask builds a fresh task. That matters because an AsyncTask
	 * can only be executed once.
	 */
	private static SndaLoadResTask instance = null;
	private SndaLoadResTaskListener mListener = null;
	private int mSaplingRate = 16000;
	private SndaAsrEngine mAsrEngine = null;
	private SndaLoadResTask(Context context,SndaAsrEngine asrEngine) {
		mContext = context;
		mAsrEngine = asrEngine;
	}
	
	/**
	 * Synchronized so that concurrent callers share one task; context and engine are used only
	 * when a task is created, so a later call with other arguments still gets the existing task
	 * until it is cleared.
	 */
	public static synchronized SndaLoadResTask initTask(Context context,SndaAsrEngine asrEngine) {
	    if (instance == null) {
	        instance = new SndaLoadResTask(context,asrEngine);
	    }
	    return instance;
	}
	
	/**
	 * Changes the global SdkState flag, not anything held by this task.
	 */
	public void setEnableDebug(boolean isDebug){
	    SdkState.setEnabled(isDebug);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	    
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.log(Tag, getClass().getName() + ":task cancelled");
		clearTask();
	}
	
    private void clearTask(){
        mHasRun = false;
        instance = null;   
    }
    
    private void initRecorder(){
        if (Logger.recorders.size() == 0) {
            int mRecordBufferSize = AudioRecord.getMinBufferSize(mSaplingRate,  AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Logger.log(Tag, getClass().getName() + ":bufferSize = " + mRecordBufferSize);
            //录音缓存至少为6400字节,如果该机型最小录音缓存更大,则用原始值
            int ref_len = mRecordBufferSize;
            if(6400 >= ref_len){
                ref_len = 6400;
            }
            Logger.log(Tag,  getClass().getName() + ":ref_len = " + ref_len);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSaplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,  AudioFormat.ENCODING_PCM_16BIT, ref_len);
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {            
                Logger.recorders.put("recorder", recorder);
            }
        }
    }
    
    /**
     * Stops and releases the shared recorder, then empties the whole map; a null or uninitialized
     * recorder is left in the map untouched.
     */
    public static void recycleRes()
    {
        if (Logger.recorders.containsKey("recorder")) {
            AudioRecord recorder = Logger.recorders.get("recorder");
            if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                recorder.stop();
                recorder.release();
                Logger.recorders.clear();
            }
        }
    }
	
	/**
	 * 资源文件加载以及动画加载
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// Stays true unless the engine is missing; the copy failures below return false directly
		// after publishProgress(0), which onProgressUpdate ignores.
		Boolean ret = true;
		mHasRun = true;
	    if(mAsrEngine == null){
	        ret = false;
	    }else{
	        EngineSettings.getInstance();
	        int engineType = EngineSettings.getEngineType();
	        Logger.log(Tag,"engineType = " + engineType);
            // Animations, engine start and sounds run in this order for every engine type, before
            // any asset copying.
            ResourcePreloader.preloadAnimations(mContext);
            ResourcePreloader.initEngine(mContext,engineType);
            ResourcePreloader.preloadSounds(mContext);
            // Engine type 0 skips all copying; any other value copies "1122.hmm" and then each
            // name in Logger.offlineResFiles.
            if(engineType != 0){
                try {
                   OfflineDataLoader.copyAssetData(mContext,"1122.hmm");
                } catch (Exception e) {
                        publishProgress(0);
                        e.printStackTrace();
                        return false;
                }  
                // The first failing file stops the loop, and files copied before it stay in place.
                for(int i=0;i<Logger.offlineResFiles.length;i++){
                    try {
                       OfflineDataLoader.copyAssetIfMissing(mContext,Logger.offlineResFiles[i]);
                    } catch (Exception e) {
                            publishProgress(0);
                            e.printStackTrace();
                            return false;
                    }                      
                } 
            }
	    }
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Logger.log(Tag,getClass().getName() + ":onPostExecute in..");
		// Cleared before the listener runs, so a listener that calls initTask receives a new task
		// rather than this finished one.
		clearTask();
		// With no listener set the result is simply dropped, so setListener has to be called
		// before the task finishes.
		if(mListener != null){
			mListener.onTaskEnd(result);
		}	
	}
	
	/**
	 * 资源加载完成后回调结果给调用者
	 * @param listener 资源加载结果回调,调用者可以按结果进行后续的识别步骤
	 */
	public void setListener(SndaLoadResTaskListener listener){
		mListener = listener;
	}

}
