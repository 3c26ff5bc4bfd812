/*
 * Runs one offline speech recognition pass on its own thread. After setEngine supplies the native
 * recognizer and net id, run starts the engine and feeds it audio chunks from the AudioQueue until
 * one of four things happens: the queue is drained, the engine reports a timeout or error, or
 * another thread sets finished or finishCode. It then either stops the engine, turning its text
 * into a SndaResult stored in the shared map under "offline", or cancels it. Either outcome is
 * reported to the AsrStateListener, and other threads can follow progress through
 * isEngineFinished.
 */
package com.quararex.asr.recoginition.offline;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.function.SndaResult;
import com.quararex.asr.recoginition.listener.AsrStateListener;
import com.quararex.asr.recoginition.settings.RecognizeParams;
import com.quararex.vii.nativeRecognizer;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineRecognizeThread extends Thread {

	private final String TAG = OfflineRecognizeThread.class.getName();
	private nativeRecognizer engine = null;
	/**
	 * Stays -1 until setEngine runs, and is passed unchanged to engine.start.
	 */
	private long netId = -1;
	private HashMap<String,ArrayList<SndaResult>> resultMap = null;
	/**
	 * Created once per thread object, so every successful stop appends to this same list before it
	 * is put under "offline".
	 */
	private ArrayList<SndaResult> resultList = null;

	private AudioQueue audioSource;
	private RecognizeParams params;

	/**
	 * Public so another thread can set it to CODE_CANCEL to end the feed loop; run resets it to -1
	 * on entry, so a value set before start is lost.
	 */
	public int finishCode;
	
	private int CODE_FINISH = 0;
	private int CODE_CANCEL = 1;
	private int CODE_TIMEOUT = 2;
	/**
	 * Not reset by run, so calling setEnd before start makes the feed loop exit at once.
	 */
	private boolean finished;
	private AsrStateListener listener = null;
	/**
	 * run resets this to true on entry, so setNeedBack(false) only takes effect once run has
	 * begun.
	 */
	private boolean needBack = true;
	private boolean engineRunning = false;//true while the engine has started and takes audio data
	private boolean speechStarted = true;
	private boolean engineFinished = false;	
	
	public OfflineRecognizeThread(Context context, AsrStateListener listener,
			AudioQueue audioSource, RecognizeParams params,
			HashMap<String, ArrayList<SndaResult>> resultMap,
			int maxAudioLength) {

		this.listener = listener;
		this.resultMap = resultMap;
		this.params = params;
		this.audioSource = audioSource;
		resultList = new ArrayList<SndaResult>();
	}
	
	/**
	 * Stops the engine, reads its text and, when needBack is true, delivers it as a result message
	 * or an error; it always clears engineRunning and sets engineFinished once the engine is
	 * stopped.
	 */
	private void stopRecognize(){
		Logger.log(TAG, getClass().getName() + ":OfflineRecoginizeStop in>>> ");    
		Logger.log(TAG, getClass().getName() + ":mFinishCode = " + finishCode);
		boolean engineReady=this.engineRunning;
		Logger.log(TAG, getClass().getName() + ":offline engin status ==  "+ engineReady);
		float cm_score = 0;
		float vl_score = 0;
		String retBack;
		String realBack;
		// A timeout code also lets the stop go ahead, so the engine's partial text is still read
		// after ret 2 or 3 from resume.
		if ( engineReady || finishCode==CODE_TIMEOUT ){
			engine.stop();
			Logger.statusMap.put("service", false);
			Logger.log(TAG, getClass().getName() + ":service value is " + Logger.statusMap.get("service"));
			Logger.log(TAG, getClass().getName() + ":end stop ");
			// Level 0 asks for the single best text; any other level asks for the N-best text.
			if (params.getLevel()==0){
				Logger.log(TAG, getClass().getName() + ":get normal result");
				retBack = engine.getResult();
				Logger.log(TAG, getClass().getName() + ":retBack = "+ retBack);   					
			}else{
				Logger.log(TAG, getClass().getName() + ":get Nbest result");
				retBack= engine.getNBestResult();
				Logger.log(TAG, getClass().getName() + ":retBack = "+ retBack);
			}

			Logger.log(TAG, getClass().getName() + ":mNeedBack = " + needBack);			
			//needBack controls whether the result is delivered to the listener
			if (needBack){

				if (!TextUtils.isEmpty(retBack)){
					Logger.log(TAG, getClass().getName() + ":result before replace blank = "+ retBack );
					realBack = retBack.replaceAll(" ","");
					Logger.log(TAG, getClass().getName() + ":realBack =" + realBack );
					// Blanks are removed and the text split on "#"; for example "ni hao#0.8#0.5"
					// gives text "nihao", cm_score 0.8 and vl_score 0.5.
					String[] strs = retBack.replaceAll(" ","").split("#");
					if (strs.length==3){
						realBack = strs[0];
						// A non-numeric score part throws NumberFormatException out of run.
						cm_score = Float.parseFloat(strs[1].substring(0,strs[1].length()));
						vl_score = Float.parseFloat(strs[2].substring(0,strs[2].length()));						
					}else{
						// Any part count other than three keeps only the first part, and both
						// scores stay 0.
						realBack = strs[0];
					}												
					Logger.log(TAG, getClass().getName() + ":result cm_score = "+ cm_score);
					Logger.log(TAG, getClass().getName() + ":result vl_score = "+ vl_score);

					SndaResult oResult = new SndaResult(realBack,-1,-1, cm_score , vl_score);
					resultList.add(oResult);
					resultMap.put("offline",resultList);
					Message msg = new Message();
					msg.what = 4;
					msg.arg1 = 1;				
					// Both flags are set before the listener call so a listener polling
					// isEngineFinished() already sees the engine as done.
					engineRunning = false;
					engineFinished = true;
					if (listener !=null){
						listener.onMessageResult(msg,true);
					}
				}else{
					engineRunning = false;
					engineFinished = true;
					if (listener !=null){
						// speechStarted picks the error code: 13 when no speech was seen,
						// otherwise 5.
						if (!speechStarted){							
							listener.onError(new SndaError(13, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
						}else{
							listener.onError(new SndaError(5, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
						}
					}
				}
			}else{			
				engineRunning = false;
				engineFinished = true;
			}
		}
		Logger.log(TAG, getClass().getName() + ":OfflineRecoginizeStop out>>> ");

	}

	/**
	 * Cancels the engine and notifies onCancel; engineRunning and engineFinished are updated only
	 * when a listener is attached, but the service status is cleared either way.
	 */
	private void cancelRecognize(){
		Logger.log(TAG, getClass().getName() + ":OfflineRecoginizeCancel IN>>> ");    							
		Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL in>>> " );   
		int ret = engine.cancel();
		Logger.log(TAG, getClass().getName() + ";cancel() ret = "+ret);
		if (listener !=null){
			Logger.log(TAG, getClass().getName() + ":Const.CLIENT_STATUS_CANCEL");
			engineRunning = false;
			engineFinished = true;
			listener.onCancel();
		}
		Logger.statusMap.put("service", false);
		Logger.log(TAG, getClass().getName() + ":service value is " + Logger.statusMap.get("service"));
		Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL out <<< " );
		Logger.log(TAG, getClass().getName() + ":OfflineRecoginizeCancel out>>> ");

	}
	/**
	 * Must be called before start, since run dereferences engine straight away.
	 */
	public final void setEngine(nativeRecognizer engine, long net) {
		this.engine = engine;
		this.netId = net;
	}

	public final void setNeedBack(boolean needBack){
		this.needBack = needBack;
	}

	/**
	 * Read by other threads to learn whether stop, cancel or a start failure has ended the engine.
	 */
	public final boolean isEngineFinished() {
		return engineFinished;
	}

	/**
	 * Only sets finished; the loop notices it after the current takeData call returns.
	 */
	public final void setEnd(boolean writeLog){
		finished = true;
	}

	@Override
	public void run() {
		// Resets per-run state so the same flags describe only this pass.
		engineFinished = false;
		speechStarted = true;
		needBack= true;
		finishCode = -1;
		engineRunning = false;
		Logger.log(TAG, getClass().getName() + ":OfflineRecognizeStart in>>> ");    
		Logger.log(TAG, getClass().getName() + ":Nac = "+ engine);    
		Logger.log(TAG, getClass().getName() + ":Net = "+ netId);
		engine.setVAD(0, 500);
		int ret = engine.start(netId);
		Logger.statusMap.put("service", true);
		Logger.log(TAG, getClass().getName() + ":nac.start(net) = "+ ret);
		// A failed start reports error 9 and leaves engineRunning false, so the feed loop is
		// skipped and nothing is stopped or cancelled.
		if (ret != 0){
			Logger.log(TAG, getClass().getName() + ":RECOGNIZER_ERROR " );
			if (listener !=null){
				listener.onError(new SndaError(9, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
			}
			engineRunning = false;
			engineFinished = true;
		}
		else{
			engineRunning = true;
			engineFinished = false;
		}
		Logger.log(TAG, getClass().getName() + ":OfflineRecognizeStart out && status = " + engineRunning);

		while (engineRunning && !finished) {
			Logger.log(TAG, getClass().getName() + ":while in.." );
			byte[] data = audioSource.takeData();
			if (data != null) {
				int ret1 = engine.resume(data, data.length);
				Logger.log(TAG, getClass().getName() + ":nac.resume() ret = "+ ret1);
				if (ret1 != 0){
					// A negative resume result reports error 9 and cancels; the loop ends either
					// way because engineRunning is now false.
					if (ret1 < 0){          						
						Logger.log(TAG, getClass().getName() + ":RECOGNIZER_ERROR " );        
						if (listener!=null){
							listener.onError(new SndaError(9, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
						}
						engineRunning = false;							
						cancelRecognize();
						if (engineFinished){
							break;
						}
					}else if (ret1 == 2){
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = 0;
						msg.obj = "端点检测超时";
						if (listener!=null){
							Logger.log(TAG, getClass().getName() + ":端点检测超时 ");
							listener.onMessage(msg);
						}   	
						finishCode = this.CODE_TIMEOUT;
						break;					
					}else if (ret1 == 3){
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = 1;
						msg.obj = "录音时长超时";
						if (listener!=null){
							Logger.log(TAG, getClass().getName() + ":录音时长超时 ");
							listener.onMessage(msg);
						}   	
						finishCode = this.CODE_TIMEOUT;
						break;					
					}
				}
			}
			//process mFinishCode		
			if ( finishCode==this.CODE_CANCEL){
				Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL in..");
				finished = true;
				break;
			}else if (!finished){
				Logger.log(TAG, getClass().getName() + ":finish in..." );
				//not cancel&&not finished, check finish 
				Logger.log(TAG, getClass().getName() + ":finish in isEngineFinished() == " + engineFinished);
				// Grouped as (add finished and queue empty) or engineFinished, so either condition
				// alone ends the pass normally.
				if (audioSource.isAddFinished() && audioSource.size() == 0||engineFinished){
					Logger.log(TAG, getClass().getName() + ":finish will set to true" );
					audioSource.clear();
					finishCode = CODE_FINISH;
					finished = true;							
				}
			}
		}//while
		Logger.log(TAG, getClass().getName() + ":offline engine status == " + engineRunning);
		Logger.log(TAG, getClass().getName() + ":isEngineReady() == "+ engineRunning);
		Logger.log(TAG, getClass().getName() + ":mFinishCode == " + finishCode);
		// A code of -1 means the loop ended through setEnd, a failed start or an engine error;
		// stopRecognize runs only if the engine is still running.
		if (finishCode==CODE_FINISH || finishCode==-1){
			if(engineRunning){
				stopRecognize();
			}
			finished = true;	
			Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_FINISH out <<< " );
		}else if (finishCode==this.CODE_CANCEL){
			Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL in>>> " );   
			if(engineRunning){
				finishCode = this.CODE_CANCEL;
				cancelRecognize();
			}			
			Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL out <<< " );
		}else if(finishCode==this.CODE_TIMEOUT){
			Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_TIMEOUT in >>> " );
			if(engineRunning){
				stopRecognize();
			}
		}		
		engineRunning = false;
		//drop any audio still left in the queue
		if ( audioSource != null && audioSource.size() != 0 ) {
			audioSource.clear();
		}


	}
}
