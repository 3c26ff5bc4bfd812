/*
 * Copies speech-recognition data and sound files from the app's assets into its private files
 * directory. A file counts as present when its local length equals the matching asset's
 * available() count. The combined data file built by copyAssetData is checked against a fixed byte
 * count instead. copyAssetIfMissing copies one file unchanged, except recog_new.ini:
 * detectEncoding guesses its encoding so that rewriteDataPaths can point its "data/" paths into
 * the files directory. prepareSoundFile copies a .jet asset under a .wav name.
 */
package com.quararex.asr.recoginition.function;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class OfflineDataLoader {

    private static final String TAG = OfflineDataLoader.class.getName();

    private final static String RECOG_INI_NEW = "recog_new.ini";
    private final static String[] PARAMS_RES_DATA_FILES = {"SndaTtsData.bkd", "SndaTtsData.eres",
            "SndaTtsData.frd"};

    /**
     * Guesses the encoding from a byte-order mark or, if there is none, from the first multi-byte
     * sequence, and defaults to GBK. A non-empty stream is read and closed; an empty stream or an
     * I/O error returns the value found so far.
     */
    private static String detectEncoding(InputStream is) {
        String code = "GBK";
        boolean checked = false;
        byte[] head = new byte[3];
        try {
            BufferedInputStream bin = new BufferedInputStream(is);
            bin.mark(4);
            if (bin.read(head, 0, 3) != -1) {
                // Bytes are signed, so -1 and -2 are 0xFF and 0xFE, and -17, -69 and -65 are 0xEF,
                // 0xBB and 0xBF; for example, a stream starting FF FE is taken as UTF-16LE.
                if (head[0] == -1 && head[1] == -2) {
                    code = "UTF-16LE";
                    checked = true;
                } else if (head[0] == -2 && head[1] == -1) {
                    code = "UTF-16BE";
                    checked = true;
                } else if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
                    code = "UTF-8";
                    checked = true;
                } else {
                    checked = false;
                    code = "GBK";
                }
                // Rewinds to the mark so the scan below re-reads the bytes the BOM test consumed.
                bin.reset();
                if (!checked) {
                    // 无BOM时逐字节扫描，遇到合法的三字节UTF-8序列则认为是UTF-8
                    int read;
                    // Bytes below 0x80 are skipped; a byte of 0xF0 or more, or a stray byte in
                    // 0x80–0xBF, ends the scan with GBK kept.
                    while ((read = bin.read()) != -1) {
                        if (read >= 0xF0)
                            break;
                        if (0x80 <= read && read <= 0xBF)
                            break;
                        // A two-byte lead followed by a continuation byte lets the scan go on, so
                        // such pairs alone never yield UTF-8; the bytes D6 D0 stop here because D0
                        // is not a continuation byte.
                        if (0xC0 <= read && read <= 0xDF) {
                            int next = bin.read();
                            if (0x80 <= next && next <= 0xBF)
                                continue;
                            else
                                break;
                        } else if (0xE0 <= read && read <= 0xEF) {
                            // The first three-byte lead decides the result: E4 B8 AD gives UTF-8,
                            // a lead without two continuation bytes keeps GBK, and the scan ends
                            // either way.
                            int next = bin.read();
                            if (0x80 <= next && next <= 0xBF) {
                                next = bin.read();
                                if (0x80 <= next && next <= 0xBF) {
                                    code = "UTF-8";
                                }
                            }
                            break;
                        }
                    }
                }
                // Closing the buffered wrapper also closes the caller's stream.
                bin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Concatenates, in array order, every asset named in Logger.offlineDataFiles under
     * offline_asr_data/ into one file called fileName. The copy is skipped only when that file
     * already exists and is exactly 4309144 bytes long.
     */
    public static void copyAssetData(Context context, String fileName) throws IOException {
        String dir = context.getFilesDir().getAbsolutePath();
        if (!dir.endsWith("/"))
            dir += "/";
        File folder = new File(dir);
        if (!folder.exists())
            folder.mkdirs();

        String filePath = dir + fileName;

        boolean isCopied;

        if (!new File(filePath).exists()) {
            isCopied = false;
        } else {
            long assetSize = new File(filePath).length();
            isCopied = new File(filePath).exists() && (4309144L == assetSize);
        }

        if (!isCopied) {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates the file, so a leftover of the wrong length is
            // overwritten rather than appended to.
            FileOutputStream fos = new FileOutputStream(file);

            // 将所有离线数据分片依次写入同一个文件
            for (int m = 0; m < Logger.offlineDataFiles.length; m++) {

                InputStream ins = context.getAssets().open(
                        "offline_asr_data/" + Logger.offlineDataFiles[m]);

                byte[] buffer = new byte[2048];
                int count = ins.read(buffer);
                while (count != -1) {
                    fos.write(buffer, 0, count);
                    count = ins.read(buffer);
                }
                ins.close();
            }
            fos.close();
        }
    }

    /**
     * Decodes the text with the detected encoding and replaces every "data/" in each line with
     * newPath, so x=data/a.bin becomes x=<files dir>/a.bin. It then rejoins the lines with CRLF,
     * whatever their original endings, and writes the bytes in the platform default charset rather
     * than dectedEncoding. Both streams are closed on success; an IOException is printed and not
     * passed on.
     */
    private static void rewriteDataPaths(InputStream ins, FileOutputStream fos, String newPath,
            String dectedEncoding) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(ins, dectedEncoding));
            StringBuffer stringBuffer = new StringBuffer();

            String line = "";

            while ((line = reader.readLine()) != null) {
                String newLine = line.replaceAll("data/", newPath);
                stringBuffer.append(newLine);
                stringBuffer.append("\r\n");
            }
            reader.close();
            fos.write(stringBuffer.toString().getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 2048-byte chunks until end of stream, then closes both streams, so neither can be
     * reused by the caller.
     */
    private static void copyStream(InputStream ins, OutputStream fos) throws IOException {
        byte[] buffer = new byte[2048];
        int count = ins.read(buffer);
        while (count != -1) {
            fos.write(buffer, 0, count);
            count = ins.read(buffer);
        }
        ins.close();
        fos.close();

    }

    /**
     * The part of filePath before its last dot picks the asset: ding.wav is compared with
     * sound_data/ding.jet. A name without a dot makes substring throw
     * StringIndexOutOfBoundsException. If the asset can't be opened, the expected size stays 0, so
     * only an existing empty local file passes.
     */
    public static boolean isSoundFileReady(String filePath, Context context) {
        String dir = context.getFilesDir().getAbsolutePath();
        if (!dir.endsWith("/"))
            dir += "/";
        String fileName = dir + filePath;
        String assetPath = filePath.substring(0, filePath.lastIndexOf("."));
        long assetSize = 0;
        try {
            assetSize = context.getAssets().open("sound_data/" + assetPath + ".jet")
                    .available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long fileSize = new File(fileName).length();
        return new File(fileName).exists() && assetSize == fileSize;
    }

    /**
     * Copies offline_asr_data/fileName into the files directory unless isOfflineFileReady already
     * finds a copy of the same size.
     */
    public static void copyAssetIfMissing(Context context, String fileName) throws IOException {
        String dir = context.getFilesDir().getAbsolutePath();
        if (!dir.endsWith("/"))
            dir += "/";
        File folder = new File(dir);
        if (!folder.exists())
            folder.mkdirs();
        String filePath = dir + fileName;
        if (!isOfflineFileReady(fileName, context)) {
            if (!fileName.equals(RECOG_INI_NEW)) {

                InputStream ins = context.getAssets().open(
                        "offline_asr_data/" + fileName);
                FileOutputStream fos = new FileOutputStream(filePath);
                copyStream(ins, fos);
            } else {
                String newPath = context.getFilesDir().getAbsolutePath() + File.separator;
                InputStream ins = context.getAssets().open(
                        "offline_asr_data/" + fileName);
                FileOutputStream fos = new FileOutputStream(filePath);
                // The asset is opened twice because detectEncoding reads and closes its stream,
                // while rewriteDataPaths needs a stream still at the first byte.
                rewriteDataPaths(ins, fos, newPath, detectEncoding(context.getAssets().open(
                        "offline_asr_data/" + fileName)));
            }
        }

    }

    /**
     * Applies the same size test as isSoundFileReady, against the asset of the same name under
     * offline_asr_data/. The asset is opened only when the local file exists; a failed open leaves
     * the expected size at 0.
     */
    private static boolean isOfflineFileReady(String filePath, Context context) {
        String dir = context.getFilesDir().getAbsolutePath();
        if (!dir.endsWith("/"))
            dir += "/";
        String fileName = dir + filePath;
        boolean isFileReady = false;
        if (new File(fileName).exists()) {
            long assetSize = 0;
            try {
                assetSize = context.getAssets()
                        .open("offline_asr_data/" + filePath).available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            long fileSize = new File(fileName).length();
            isFileReady = new File(fileName).exists() && assetSize == fileSize;
        }
        return isFileReady;
    }

    /**
     * filePath is a base name: for ding it checks ding.wav against sound_data/ding.jet and, when
     * that check fails, copies the .jet bytes into ding.wav. Failures are printed, never thrown.
     */
    public static void prepareSoundFile(Context context, String filePath) {
        String dir = context.getFilesDir().getAbsolutePath();
        if (!dir.endsWith("/"))
            dir += "/";
        File folder = new File(dir);
        if (!folder.exists())
            folder.mkdirs();
        String wavFileName = filePath + ".wav";

        Logger.log(TAG, "isMediaFileExisted = " + isSoundFileReady(wavFileName, context));

        // A wav file that is absent or has the wrong size (say, a copy cut short) is deleted and
        // copied again.
        if (!isSoundFileReady(wavFileName, context)) {
            String jetFileName = filePath + ".jet";
            String wavFilePath = dir + wavFileName;

            new File(wavFilePath).delete();
            // If delete() failed, the file still exists and nothing is copied on this call.
            if (!new File(wavFilePath).exists()) {
                try {
                    new File(wavFilePath).createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    InputStream ins = context.getAssets()
                            .open("sound_data/" + jetFileName);
                    // openFileOutput writes to the same files directory, truncating the file;
                    // Android rejects names containing a path separator, so filePath must be a
                    // plain name.
                    copyStream(ins, context.openFileOutput(wavFileName, Context.MODE_PRIVATE));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
