/*
 * Exception carrying an SDK error code, message, type and engine type. Each constructor picks a
 * message table from ErrorMessages by err_type and offsets the code by a fixed base: fatal (1)
 * uses paramErrorMessages plus 1000, normal (0) uses runtimeErrorMessages plus 2000, and user
 * operation (2) uses keyPressMessages plus 3000. For example, type 0 with code 5 gives code 2005
 * and runtimeErrorMessages[5]. An unknown type or an out-of-range code leaves the message empty
 * and the code 0, while the type is still recorded.
 */
package com.quararex.asr.recoginition.function;

/**
 * Asr SDK error class; A SndaError  includes error code, error message, and error type.
 * 
 */

public class SndaError extends Exception {
	private final String Tag = SndaError.class.getName();
	private static final long serialVersionUID = -8554187156555079859L;
	private String mErrMsg = "";// error message
	private int mErrCode ;// error code
	private int mErrType = -1;// error type
	public static final int RECOGNIZE_PROGRESS_FATAL_ERR =  1 ;//Fatal error
	public static final int RECOGNIZE_PROGRESS_NORMAL_ERR =  0 ;//Normal error 
	public static final int RECOGNIZE_PROGRESS_USER_OPERATION =  2 ;//User operation 
	private  int mEngineType = -1 ;



	/**
	 * Exception's no-argument constructor runs implicitly, so getMessage() returns null and
	 * callers must read getErrMsg for the text. The engine type stays -1 with this constructor.
	 */
	public SndaError(int err_code, int err_type) {
		mErrType=err_type;
		
		if(mErrType==RECOGNIZE_PROGRESS_FATAL_ERR){// param/auth Fatal error
			if(err_code >= 0 && err_code < ErrorMessages.paramErrorMessages.length){				
				mErrMsg = ErrorMessages.paramErrorMessages[ err_code];
				mErrCode = err_code+1000;
			}
		}
		else if(mErrType==RECOGNIZE_PROGRESS_NORMAL_ERR){// runtime error
			if(err_code >= 0 && err_code < ErrorMessages.runtimeErrorMessages.length){				
				mErrMsg = ErrorMessages.runtimeErrorMessages[ err_code];
				mErrCode = err_code+2000;
			}
		}
		else if(mErrType==RECOGNIZE_PROGRESS_USER_OPERATION){// user operation error
			if(err_code >= 0 && err_code < ErrorMessages.keyPressMessages.length){				
				mErrMsg = ErrorMessages.keyPressMessages[ err_code];
				mErrCode = err_code+3000;
			}
		}
		
	}
	
	public SndaError(int err_code, int err_type, int engineType) {
		mErrType=err_type;
		// Applies the same mapping as the two-argument constructor and additionally records the
		// engine type returned by getEngineType.
		mEngineType = engineType;
		
		if(mErrType==RECOGNIZE_PROGRESS_FATAL_ERR){// param/auth Fatal error
			if(err_code >= 0 && err_code < ErrorMessages.paramErrorMessages.length){				
				mErrMsg = ErrorMessages.paramErrorMessages[ err_code];
				mErrCode = err_code+1000;
			}
		}
		else if(mErrType==RECOGNIZE_PROGRESS_NORMAL_ERR){// runtime error
			if(err_code >= 0 && err_code < ErrorMessages.runtimeErrorMessages.length){				
				mErrMsg = ErrorMessages.runtimeErrorMessages[ err_code];
				mErrCode = err_code+2000;
			}
		}
		else if(mErrType==RECOGNIZE_PROGRESS_USER_OPERATION){// user operation error
			if(err_code >= 0 && err_code < ErrorMessages.keyPressMessages.length){				
				mErrMsg = ErrorMessages.keyPressMessages[ err_code];
				mErrCode = err_code+3000;
			}
		}
	}
	/**
	 * get the engine type of the error
	 */
	public int getEngineType(){
		return mEngineType;
	}
	/**
	 * get the error code
	 */
	public int getErrCode() {
		return mErrCode;
	}
	/**
	 * return the error  message
	 */
	public String getErrMsg() {
		return mErrMsg;
	}
	
	/**
	 * get the error type
	 */
	public int getErrType() {
		return mErrType;
	}

}
