/*
 * Builds the offline recognition net through a native recognizer, then registers the recognizer
 * and net handle with AsrClientHolder. createNet returns 0 without touching the recognizer for
 * engine type 0. Otherwise mode 0 passes a bin file path, and mode 1 compiles a grammar file plus
 * any contents given earlier through setGrammarContents, saving a successful net to binFile.net in
 * the app files directory. The singleton keeps the last recognizer and net handle, and a static
 * netMode, which destroyNet, getNetHandle and getNetBuildMode read.
 */
package com.quararex.asr.recoginition;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.asr.recoginition.function.AsrClientHolder;
import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.settings.EngineSettings;
import com.quararex.vii.nativeRecognizer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SndaAsrOfflineNet {
	
	private static SndaAsrOfflineNet s_instance = null;
    private Context mContext = null;
    
	private final String Tag = SndaAsrOfflineNet.class.getName();
	
	/**
	 * Static and starting at 1; overwritten by each createNet call that passes the engine-type
	 * check.
	 */
	private static int netMode = 1;
	
	private HashMap<String,String[]> mContents = null;
	
	private nativeRecognizer recognizer = null;
	
	private long net = 0;
	
	private SndaAsrOfflineNet(Context context){
		mContext = context;
	}
	
	/**
	 * The context is kept only from the first call, and contexts passed later are ignored.
	 */
	public static SndaAsrOfflineNet getAsrOfflineNetInstance(Context context){
		synchronized (SndaAsrOfflineNet.class) {
			if(s_instance == null){
				s_instance = new SndaAsrOfflineNet(context);
			}
		}
		return s_instance;
	}
	
    /**
     * Prefers binFile.net in the app files directory and falls back to Logger.defaultNetFile when
     * that file is absent.
     */
    private String getBinfileName() {
        String filePath = null;
        if (isNetFileExisted()) {
            String rootPath = mContext.getFilesDir().getAbsolutePath();
            if (!rootPath.endsWith("/")) {
                rootPath = new StringBuilder(rootPath).append("/").toString();
            }
            filePath = new StringBuilder(rootPath).append("binFile.net").toString();
        } else {
            filePath = Logger.defaultNetFile;
        }
        return filePath;
    }
    
    /**
     * @return true if net file is existed
     */
    private boolean isNetFileExisted() {
        String rootPath = mContext.getFilesDir().getAbsolutePath();
        if (!rootPath.endsWith("/")) {
            rootPath = new StringBuilder(rootPath).append("/").toString();
        }
        String filePath = String.format("%s%s", rootPath, "binFile.net");
        return new File(filePath).exists();
    }
	
	public long createNet(String netFilePath, int netMode) {
		EngineSettings setings = EngineSettings.getInstance();
		int engineType = setings.getEngineType();
		
		// online-only engine: no offline net
		if (engineType == 0) {
		    return 0;
		}
		
		String pathName = mContext.getFilesDir().getAbsolutePath();
        if (!pathName.endsWith("/")) {
            pathName = new StringBuilder(pathName).append("/").toString();
        }
        
        recognizer = new nativeRecognizer();
        // The recognizer is created from recog_new.ini in the files directory, and its return code
        // is only logged.
        int callBack = recognizer.create(new StringBuilder(pathName).append("recog_new.ini").toString());
        Logger.log(Tag, "recognizer call back  = " + callBack);
        
		// Reset first so that any failed path returns 0.
		net = 0;
		// The mode is stored statically even if net creation then fails.
		SndaAsrOfflineNet.netMode = netMode;
		Logger.log(Tag, "netMode = " + netMode);
		Logger.log(Tag, "netFilePath  = " + netFilePath);
		// create net
		if (netMode == 0){
		    String netBinFileName = this.getBinfileName();
			// Mode 0 passes a bin file path to createNet and compiles no grammar.
			net = recognizer.createNet(netBinFileName);
		}else if(netMode == 1){
			// Mode 1 creates the net with a null path and fills it from the grammar below; any
			// other mode leaves net at 0.
			net = recognizer.createNet(null);
			Logger.log(Tag, "createNet call back  = " + net);
			if (net != 0) {
				int initNetBuild = recognizer.initNetBuild();
				Logger.log(Tag, "initNetBuild call back  = " + initNetBuild);
				long gram = recognizer.createGrammar(netFilePath);
				Logger.log(Tag, "createGrammar call back  = " + gram);
				if (mContents != null && mContents.size() > 0) {
					// Keys are visited in Logger.grammarKeys order, keys missing from mContents
					// are skipped, and empty or null values are not added.
					for (int i = 0; i < Logger.grammarKeys.length; i++) {
						String gram_key = Logger.grammarKeys[i];
						Logger.log(Tag, getClass().getName()+":gram_key = "+ gram_key);
						if (mContents.containsKey(gram_key)) {
							String[] gram_value = mContents.get(gram_key);
							Logger.log(Tag, getClass().getName()+":gram_value[] = "+ gram_value.toString());
							int value_length = gram_value.length;
							Logger.log(Tag, getClass().getName()+":value_length = "+ value_length);
							for (int j = 0; j < value_length; j++) {
								Logger.log(Tag, getClass().getName()+":while in... + value = "+ gram_value[j]);
								if (!TextUtils.isEmpty(gram_value[j])) {
									int ret = recognizer.addGrammarContent(gram, gram_key, gram_value[j]);
									System.out.println("addGrammarContent call back  = " + ret);
								}
							}
						}
					}
				}
				Logger.log(Tag, getClass().getName()+":buildNetFromGrammar in..");
				int result = recognizer.buildNetFromGrammar(net, gram);
				Logger.log(Tag, getClass().getName()+":buildNetFromGrammar out.."+result);
				
				// The grammar is destroyed right after the build, whether or not the build
				// succeeded.
				recognizer.destroyGrammar(gram);
				// Only a successful build, where result is 0, is written to the bin file, and the
				// save result is not checked.
				if (result == 0) {
					saveNetBinFile(recognizer, net);
				}
				// Build state is released before a failed net is destroyed and net is reset to 0.
				recognizer.releaseNetBuild();
				if (result != 0) {
					recognizer.destroyNet(net);
					net = 0;
				}
			}
		}
		Logger.log(Tag, "net handle  = " + net);

		// The holder is updated only for a non-zero net, so a failed build makes no holder calls.
		if (net != 0) {
			AsrClientHolder.setRecognizer(recognizer,netMode);
			AsrClientHolder.setNet(net,netMode);
		}
		return net;
	}
	
	/** Destroys net . */
	public void destroyNet(){
	    // Before createNet has made a recognizer there is nothing to release.
	    if (recognizer == null) {
	        return;
	    }
	    // Neither net nor recognizer is cleared here, so getNetHandle still returns the old handle
	    // afterwards.
	    recognizer.destroyNet(net);
	    recognizer.destory();
	}
	
	public int getNetBuildMode(){
		return netMode;
	}
	
	public long getNetHandle(){
		return net;
	}
	
    /**
     * Writes the net to binFile.net, replacing any existing file; returns false if creating the
     * file throws, and otherwise true only when saveNet2BinFile returns 0.
     */
    public boolean saveNetBinFile(nativeRecognizer recognizer, long net) {
        String dirPath = null;
        String rootPath = mContext.getFilesDir().getAbsolutePath();
        if (!rootPath.endsWith("/")) {
            rootPath = new StringBuilder(rootPath).append("/").toString();
        }

        // The mkdirs result is not checked; if the directory is still missing, createNewFile below
        // throws and the method returns false.
        if (!new File(rootPath).exists()) {
            new File(rootPath).mkdirs();
        }
        dirPath = new StringBuilder(rootPath).append("binFile.net").toString();

        if (new File(dirPath).exists()) {
            new File(dirPath).delete();
        }

        try {
            new File(dirPath).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        int result = recognizer.saveNet2BinFile(net, dirPath);
        boolean resultBoolean = result == 0 ? true : false;
        return resultBoolean;

    }
	
	/**
	 * Stores the map reference, which the next mode 1 createNet reads.
	 */
	public void setGrammarContents(HashMap<String, String[]> contents){
		mContents = contents;
	}
	

}
