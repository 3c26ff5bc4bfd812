/*
 * Extracts native libraries bundled as .jet assets into the app's private files directory as .so
 * files, then loads each with System.load by absolute path. initLibraries is the entry point. It
 * first probes the CPU when no type is stored, because the loaders and the size check read that
 * type to pick ARMv7 assets. It then loads the AMR encoder and VAD libraries and, depending on
 * netType, libasrclient, librecog or both. An extracted file is reused when its size matches the
 * asset, and the libasrclient and librecog files are also re-extracted when the stored library
 * version differs from the SDK version, which initLibraries records last.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 库加载控制器
 *
 */
public class LibraryLoader {


	private static final String TAG = LibraryLoader.class.getName();

	/**
	 * On ARMv7+ the source asset becomes libasrclient_v7a.jet while the target stays
	 * libasrclient.so, so both variants share one extracted file.
	 */
	public static void loadAsrLibrary(Context context) {
		String filesPath = context.getFilesDir().getAbsolutePath();
		// A trailing slash is ensured so that filesPath + soName forms a valid file path.
		if (!filesPath.endsWith("/")) {
			filesPath += "/";
		}
		File dir = new File(filesPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String libAssetName = "libasrclient.jet";
		String cputype = AsrPrefs.getCpuType(context);
		if (cputype.equals("ARMv7+")) {
			Logger.log(TAG, "loadLiabrary type armv7+");
			libAssetName = "libasrclient_v7a.jet";
		}
		String soName = "libasrclient.so";
		String libName = filesPath + soName;


		// A size match alone is not enough here. If the stored library version differs from the
		// SDK version, the old file is deleted and the extraction below runs, so an SDK upgrade
		// with a library of the same size still replaces it.
		if (isLibraryUpToDate(soName, context)) {
			if (AsrPrefs.isLibVersionCurrent(context)) {

				System.load(libName);

				return;
			} else {
				Logger.log(TAG, "loadLiabrary in..+delete old asr lib...");
				File oldLib = new File(libName);
				oldLib.delete();
			}
		}
		Logger.log(TAG, "filesPath = " + libName);

		try {
			// Failures here are only printed; openFileOutput below opens the same file in
			// MODE_PRIVATE and truncates any old content.
			new File(libName).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the asset is missing or the copy fails, the exception is printed and System.load is
		// skipped, so the library stays unloaded and no error reaches the caller.
		try {
			copyStream(context.getAssets().open(libAssetName),
					context.openFileOutput(soName, Context.MODE_PRIVATE));
			System.load(libName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * netType 0 loads only libasrclient, 1 only librecog and 2 both; any other value loads just
	 * the encoder and VAD libraries. The version is stored after loading so that the next call's
	 * version checks pass and the extracted files are reused.
	 */
	public static void initLibraries(Context context, int netType) {

		// The CPU type must be known before any loader runs. readCpuInfo stores a value only for
		// ARMv7+, so on other CPUs the type stays empty and /proc/cpuinfo is read again on each
		// call.
		if (TextUtils.isEmpty(AsrPrefs.getCpuType(context))) {
			readCpuInfo(context);
		}

		loadAmrEncodeLibrary(context);
		loadVadLibrary(context);
		if (netType == 0) {
			loadAsrLibrary(context);
		} else if (netType == 1) {
			loadAmrOfflineLibrary(context);
		} else if (netType == 2) {
			loadAsrLibrary(context);
			loadAmrOfflineLibrary(context);
		}
		AsrPrefs.setLibVersion(context, com.quararex.asr.recoginition.SdkState.getVersion());
	}

	/**
	 * Copies in 2048-byte blocks until read returns -1, writing only the bytes read in each pass,
	 * then closes both streams.
	 */
	private static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		int numBytesRead;
		byte[] mByteArray = new byte[2048];
		numBytesRead= is.read(mByteArray);
		while (numBytesRead != -1) {
			os.write(mByteArray, 0, numBytesRead);
			numBytesRead = is.read(mByteArray);
		}
		is.close();
		os.close();
	}

	// A library counts as installed when the extracted file has the same size as its asset.
	public static boolean isLibraryUpToDate(String soName, Context context) {

		// Maps the .so name back to its asset. For example, libvad.so on an ARMv7+ CPU gives
		// libvad_v7a.jet, while libamrencode.so has no variant and stays libamrencode.jet. soName
		// must contain a dot, as every caller's does.
		int indexOfPoint = soName.lastIndexOf(".");
		String nameWithoutEx = soName.substring(0, indexOfPoint);
		if (nameWithoutEx.equals("libasrclient")) {
			if (AsrPrefs.getCpuType(context).equals("ARMv7+")) {
				nameWithoutEx = "libasrclient_v7a";
			}
		} else if (nameWithoutEx.equals("librecog")) {
			if (AsrPrefs.getCpuType(context).equals("ARMv7+")) {
				nameWithoutEx = "librecog_v7a";
			}

		} else if (nameWithoutEx.equals("libvad")) {
			if (AsrPrefs.getCpuType(context).equals("ARMv7+")) {
				nameWithoutEx = "libvad_v7a";
			}
		}

		long lengthInAssets = 0;
		long lengthInFiles = 0;
		try {

			InputStream is = context.getAssets().open(nameWithoutEx + ".jet");
			// The asset's size is taken as available() on a freshly opened stream.
			lengthInAssets = is.available();

		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean exsit = false;
		String path = context.getFilesDir().getAbsolutePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		path += soName;
		File libFile = new File(path);
		lengthInFiles = libFile.length();
		// exists() is checked because File.length() returns 0 for a missing file, which could
		// otherwise match an asset length of 0.
		if (libFile.exists() && lengthInAssets == lengthInFiles) {
			exsit = true;
		}
		return exsit;
	}


	/**
	 * Same extract-then-load steps as the ASR loader, but with one asset for every CPU and no
	 * library-version check, so an existing file of matching size is loaded as is.
	 */
	public static void loadAmrEncodeLibrary(Context context) {
		String filesPath = context.getFilesDir().getAbsolutePath();
		if (!filesPath.endsWith("/")) {
			filesPath += "/";
		}
		File dir = new File(filesPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String libAssetName = "libamrencode.jet";

		String soName = "libamrencode.so";
		String libName = filesPath + soName;
		if (isLibraryUpToDate(soName, context)) {
			System.load(libName);
		} else {
			try {
				new File(libName).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				copyStream(context.getAssets().open(libAssetName),
						context.openFileOutput(soName, Context.MODE_PRIVATE));
				System.load(libName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Picks libvad_v7a.jet on ARMv7+ and, like the encoder loader, reuses a size-matching
	 * libvad.so without checking the stored version.
	 */
	public static void loadVadLibrary(Context context) {
		String filesPath = context.getFilesDir().getAbsolutePath();
		if (!filesPath.endsWith("/")) {
			filesPath += "/";
		}
		File dir = new File(filesPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String libAssetName = "libvad.jet";

		String cputype = AsrPrefs.getCpuType(context);
		if (cputype.equals("ARMv7+")) {
			Logger.log(TAG, "loadVadCheckedLibabrary type armv7+");
			libAssetName = "libvad_v7a.jet";
		}
		String soName = "libvad.so";
		String libName = filesPath + soName;

		if (isLibraryUpToDate(soName, context)) {
			System.load(libName);
		} else {

			try {
				new File(libName).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {

				copyStream(context.getAssets().open(libAssetName),
						context.openFileOutput(soName, Context.MODE_PRIVATE));
				System.load(libName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Mirrors loadAsrLibrary for librecog.so: on a size match the file is kept only when the
	 * stored version is current; otherwise it is deleted and extracted again.
	 */
	private static void loadAmrOfflineLibrary(Context context) {
		String filesPath = context.getFilesDir().getAbsolutePath();
		if (!filesPath.endsWith("/")) {
			filesPath += "/";
		}
		File dir = new File(filesPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String libAssetName = "librecog.jet";
		String cputype = AsrPrefs.getCpuType(context);
		if (cputype.equals("ARMv7+")) {
			Logger.log(TAG, "loadAmrOffLineLiabrary type armv7+");
			libAssetName = "librecog_v7a.jet";
		}
		String soName = "librecog.so";
		String libName = filesPath + soName;
		if (isLibraryUpToDate(soName, context)) {

			if (AsrPrefs.isLibVersionCurrent(context)) {
				System.load(libName);
				return;
			} else {
				Logger.log(TAG, "loadAmrOfflineLiabrary in..+delete old asr lib...");
				File oldLib = new File(libName);
				oldLib.delete();
			}
		}
		Logger.log(TAG, "filesPath = " + libName);

		try {
			new File(libName).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			InputStream input = context.getAssets().open(libAssetName);
			copyStream(input, context.openFileOutput(soName, Context.MODE_PRIVATE));
			System.load(libName);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	// Reads /proc/cpuinfo and stores "ARMv7+" as the CPU type when the architecture is 7 or newer and not v6l.
	private static String readCpuInfo(Context context) {
		// Returns the whole cpuinfo text, or an empty string if the process cannot start.
		// initLibraries ignores this return value and relies only on the stored preference.
		String result = "";
		String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
		ProcessBuilder cmd = new ProcessBuilder(args);
		try {
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			boolean v6l_flag = false;
			boolean armv7_flag = false;
			int read;
			String pending = "";
			// The incomplete last line of each 1024-byte chunk is held back and joined to the
			// next read, so a line cut across two reads is parsed whole.
			while ((read = in.read(re)) != -1) {
				String content = new String(re, 0, read);
				Logger.log(TAG, content);
				String text = pending + content;
				int lastBreak = text.lastIndexOf('\n');
				pending = text.substring(lastBreak + 1);
				String[] data = text.substring(0, lastBreak + 1).split("\n");
				for (String recode : data) {
					Logger.log(TAG, "content = " + recode);
					if (recode.contains("Processor") && recode.contains("(v6l)")) {
						v6l_flag = true;
					}
					if (recode.contains("CPU architecture")) {
						int index = recode.indexOf(":", 0);
						// Skips the colon and the space after it, so a line such as "CPU
						// architecture: 7" leaves "7", which passes the >= 7 test.
						recode = recode.substring(index + 2, recode.length());
						Logger.log(TAG, "arm num = " + recode);
						if (Integer.valueOf(recode) >= 7) {
							armv7_flag = true;
						}
					}
				}
				// This test runs after every chunk, and both flags only ever turn true, so the
				// preference is written as soon as both conditions hold.
				if (!v6l_flag && armv7_flag) {
					Logger.log(TAG, "CPU architecture is armv7a +");
					AsrPrefs.setCpuType(context, "ARMv7+");
				}
				result = result + content;
			}
			in.close();
		} catch (IOException ex) {

			ex.printStackTrace();
		}
		return result;
	}
}
