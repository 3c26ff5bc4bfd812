/*
 * Validates comma-separated key=value strings and stores each accepted value in a RecognizeParams
 * through a setter. It returns the accepted values, without their keys, joined by commas in input
 * order. A rejected value throws SndaError with a numeric code and RECOGNIZE_PROGRESS_FATAL_ERR,
 * and setters already called for earlier entries stay applied. The Speech_filepath branch reads
 * getPunctuation(), so its outcome depends on a Speech_saving entry earlier in the string or a
 * value set before the call. Unknown keys are ignored.
 */
package com.quararex.asr.recoginition.function;

import android.text.TextUtils;

import com.quararex.asr.recoginition.settings.RecognizeParams;

import java.io.File;

/**
 * 参数解析器，检测参数合法性并设置给params，同时返回拼装后的参数串
 */
public class ParamParser {

    private static final String TAG = ParamParser.class.getName();
    
    /**
     * appId must be non-empty and contain "appid=", otherwise code 3. Only entries that start with
     * appid= or appname= count, so " appname=b" with a leading space is ignored. The appid value
     * goes to setLanguage and the appname value to setAppId. For example, appid=abc,appname=demo
     * returns abc,demo, while appname=demo,appid=abc returns ,demoabc, because only the appname
     * branch adds a comma. Empty values are skipped; for a repeated key every value is appended
     * and the last setter call wins.
     */
    public static String applyAppParams(RecognizeParams params, String appId) throws SndaError {
        if (TextUtils.isEmpty(appId)) {
            throw new SndaError(3, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
        }
        if (!appId.contains("appid=")) {
            throw new SndaError(3, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
        }
        String[] appArgs = appId.split(",");
        String appResult = "";
        for (int i=0; i< appArgs.length; i++) {
            if (appArgs[i].startsWith("appid=")) {
                if (!TextUtils.isEmpty(extractValue(appArgs[i]))) {
                    params.setLanguage(extractValue(appArgs[i]));
                    appResult += extractValue(appArgs[i]);
                }
            } else if (appArgs[i].startsWith("appname=")) {
                if (!TextUtils.isEmpty(extractValue(appArgs[i]))) {
                    params.setAppId(extractValue(appArgs[i]));
                    appResult += ","+extractValue(appArgs[i]);
                }
            }
        }
        return appResult;
    }
    
    /**
     * Returns everything after the first '=': a=b=c gives b=c, and text with no '=' comes back
     * whole because indexOf returns -1.
     */
    private static String extractValue(String appArg) {
        return appArg.substring(appArg.indexOf("=")+1);
    }

    /**
     * 分析识别接口传入的参数并设置到抽象出的RecognizeParams中
     */
    public static String applySessionParams(RecognizeParams params, String sessionArgs)
            throws SndaError {
        // Drops one leading and one trailing comma, so ",a=1," becomes "a=1". A null or empty
        // input, or one that is only commas such as ",,", ends up empty and throws code 0.
        if (TextUtils.isEmpty(sessionArgs)) {
            sessionArgs = "";
        } else if (sessionArgs.startsWith(",") && sessionArgs.endsWith(",")) {
            sessionArgs = sessionArgs.substring(1, sessionArgs.length() - 1);
        } else if (sessionArgs.startsWith(",")) {
            sessionArgs = sessionArgs.substring(1, sessionArgs.length());
        } else if (sessionArgs.endsWith(",")) {
            sessionArgs = sessionArgs.substring(0, sessionArgs.length() - 1);
        }
        if (TextUtils.isEmpty(sessionArgs)) {
            throw new SndaError(0, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
        }
        // split drops trailing empty items; an empty inner item, as in "a=1,,b=2", matches no key
        // and is skipped.
        String[] sessionArgArr = sessionArgs.split(",");
        String argResult = "";
        for (int i = 0; i < sessionArgArr.length; i++) {
            String param = extractValue(sessionArgArr[i]);
            Logger.log(TAG, "parseSessionParams param = " + param);
            // Only the first two keys must start the item; the rest match anywhere through
            // contains. Speech_detection= does not match Speech_detection_timeout= because an
            // underscore follows "detection" there.
            if (sessionArgArr[i].startsWith("Speech_saving=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (param.equals("yes") || param.equals("no")) {
                        params.setPunctuation(param);
                        // This is the only value appended without a leading comma, so the result
                        // starts with a comma unless Speech_saving comes first:
                        // Speech_format=pcm,Speech_saving=yes returns ,pcmyes.
                        argResult += param;
                    } else {
                        throw new SndaError(1, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                }
            } else if (sessionArgArr[i].startsWith("Speech_format=")) {
                if (!TextUtils.isEmpty(param)) {
                    if ((param.equals("pcm") || param.equals("amr"))) {
                        params.setAudioFormat(param);
                        argResult += ","+param;
                    } else {
                        throw new SndaError(2, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                }
            } else if (sessionArgArr[i].contains("Speech_filepath=")) {
                // This branch is skipped when the stored punctuation value ends in "no". mkdirs()
                // also returns false for an existing directory, so code 3 is thrown only when the
                // path neither exists nor could be created. The directories are created even if a
                // later entry then throws.
                if (!params.getPunctuation().endsWith("no") && !TextUtils.isEmpty(param)) {
                    File file = new File(param);
                    if (!file.mkdirs() && !file.exists()) {
                        throw new SndaError(3, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setReservedFlag(param);
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Speech_sampling_rate=")) {
                if (!TextUtils.isEmpty(param)) {
                    // Only isDigitsOnly checks this value, so digits of any length are accepted
                    // and stored as a string.
                    if (!TextUtils.isDigitsOnly(param)) {
                        throw new SndaError(4, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setReservedValue(param);
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Speech_detection=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (!TextUtils.isDigitsOnly(param)) {
                        throw new SndaError(5, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setChannels(param);
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Speech_detection_timeout=")) {
                if (!TextUtils.isEmpty(param)) {
                    // Accepts 500 to 10000 inclusive. The digit check runs first, so
                    // Integer.valueOf sees only digits, but a digit string beyond int range throws
                    // NumberFormatException instead of SndaError.
                    if (!TextUtils.isDigitsOnly(param) ||
                            (Integer.valueOf(param) < 500 || Integer.valueOf(param) > 10000)) {
                        throw new SndaError(6, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setTimeout(param);
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Speech_length_maxium=")) {
                if (!TextUtils.isEmpty(param)) {
                    // Accepts 10 to 600 inclusive; 601 gives code 7.
                    if (!TextUtils.isDigitsOnly(param) ||
                            (Integer.valueOf(param) < 10 || Integer.valueOf(param) > 600)) {
                        throw new SndaError(7, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setFrameMs(param);
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("ASR_Result_Format=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (!TextUtils.isDigitsOnly(param)) {
                        throw new SndaError(8, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setResultType(param);
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Asr_Waiting_Result_Timeout=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (!TextUtils.isDigitsOnly(param)) {
                        throw new SndaError(12, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    // Only digits are checked here, with no range limit.
                    params.setRetryCount(Integer.valueOf(param));
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Asr_Connect_Timeout=")) {
                if (!TextUtils.isEmpty(param)) {
                    // Accepts 1 to 10 inclusive; 0 fails the <= 0 test.
                    if (!TextUtils.isDigitsOnly(param) || (Integer.valueOf(param) <= 0 || Integer.valueOf(param) > 10)) {
                        throw new SndaError(13, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setRetries(Integer.valueOf(param));
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Asr_DataTrans_TimeOut=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (!TextUtils.isDigitsOnly(param) || (Integer.valueOf(param) <= 0 || Integer.valueOf(param) > 10)) {
                        throw new SndaError(14, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setBufferCount(Integer.valueOf(param));
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Asr_Disable_Partial_Result=")) {
                if (!TextUtils.isEmpty(param)) {
                    // Only 0 or 1 pass. This key and the next two fail with the same code 14 as
                    // the data-transfer check above.
                    if (!TextUtils.isDigitsOnly(param) || (Integer.valueOf(param) != 1 && Integer.valueOf(param) != 0 )) {
                        throw new SndaError(14, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setMode(Integer.valueOf(param));
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Asr_Enable_Nlp_Result=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (!TextUtils.isDigitsOnly(param) || (Integer.valueOf(param) != 1 && Integer.valueOf(param) != 0)) {
                        throw new SndaError(14, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setSpeed(Integer.valueOf(param));
                    argResult += ","+param;
                }
            } else if (sessionArgArr[i].contains("Asr_ResultMode=")) {
                if (!TextUtils.isEmpty(param)) {
                    if (!TextUtils.isDigitsOnly(param) || (Integer.valueOf(param) != 1 && Integer.valueOf(param)!= 0)) {
                        throw new SndaError(14, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR);
                    }
                    params.setLevel(Integer.valueOf(param));
                    argResult += ","+param;
                }
            }
        }
        return argResult;
    }
}
