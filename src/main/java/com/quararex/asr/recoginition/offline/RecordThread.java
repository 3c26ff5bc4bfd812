/*
 * Captures microphone audio at 16000 Hz on its own thread and feeds it, buffer by buffer, to up to
 * two AudioQueue consumers. Along the way it can write the audio to a file, reports a volume
 * level, and can stop itself by voice activity detection. run creates the recorder when none is
 * cached, then loops on reads until the stop flag is set, either by setStop from another thread or
 * by the VAD silence rule. On every exit from run, the finally block sends onStop and marks both
 * queues finished, so consumers blocked in takeData wake up. It then releases the recorder,
 * streams, VAD and encoder.
 */
package com.quararex.asr.recoginition.offline;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Message;

import com.quararex.amrencode.amrEncode;
import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.listener.AsrStateListener;
import com.quararex.asr.recoginition.settings.RecognizeParams;
import com.quararex.asr.recoginition.utils.VolumeView;
import com.quararex.vii.nativeVAD;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordThread extends Thread {
    /**
     * Platform constant values passed to getMinBufferSize and the AudioRecord constructor; an
     * audioFormat of 2 is AudioFormat.ENCODING_PCM_16BIT, which computeDb's two-byte sample
     * decoding relies on.
     */
    private static int channelConfig = 2;
    private static int audioFormat = 2;
    private int bufferSize;
    /**
     * Set once the VAD reports speech in any frame; from then on the configured silence limit
     * applies instead of the fixed 200 frames.
     */
    private boolean voiceDetected;
    private final String tag = RecordThread.class.getName();
    private AudioQueue primaryQueue = null;
    private AudioQueue secondaryQueue = null;
    private boolean stopped = false;
    private AudioRecord audioRecord = null;
    private float volume = 0.0F;
    private VolumeView volumeView = null;
    /**
     * Upper bound applied to baseDb, the background level subtracted from each volume reading.
     */
    private float maxDb = 50.0F;
    private AsrStateListener listener = null;
    private amrEncode amrEncoder = null;
    private RecognizeParams config;
    private int sampleRate;
    private File saveDir;
    private String fileName;

    public RecordThread(
            AsrStateListener asrStateListener, Context context,
            AudioQueue primaryQueue, AudioQueue secondaryQueue, RecognizeParams config,
            int mode, String savePath, String fileName, VolumeView volumeView) throws FileNotFoundException, SndaError {
        this.listener = asrStateListener;
        this.config = config;
        // The 3200-byte read size, 640-byte AMR frames and 320-byte VAD frames used in run are all
        // sized against this fixed rate.
        this.sampleRate = 16000;
        this.primaryQueue = primaryQueue;
        this.secondaryQueue = secondaryQueue;
        this.volumeView = volumeView;
        this.saveDir = new File(savePath);
        // Creates the save directory before recording starts so that run can open its output file
        // there.
        if ((this.saveDir != null) && (!this.saveDir.exists())) {
            this.saveDir.mkdirs();
        }
        this.fileName = fileName;
    }

    // Loudness in dB of every fourth 16-bit sample, from the variance of the absolute amplitudes.
    private static int computeDb(byte[] pcm) {
        float sum = 0.0F;
        // pcm.length >> 3 counts 8-byte steps, so a 3200-byte buffer gives 400 samples; a buffer
        // shorter than 8 bytes gives 0, the float divisions yield NaN, and the int cast turns that
        // into 0.
        int count = pcm.length >> 3;
        float sumSquares = 0.0F;
        for (int k = 0; k < count; k++) {
            // Rebuilds a little-endian 16-bit sample from the low byte, masked to stop sign
            // extension, and the high byte shifted up.
            short sample = (short) ((short) (pcm[(k << 3) + 1] << 8) | pcm[k << 3] & 0xFF);
            // Branch-free absolute value: sample >> 15 is -1 for negatives and 0 otherwise, so -5
            // becomes 4 - (-1) = 5; with int promotion, -32768 gives 32768.
            int amplitude = (sample >> 15 ^ sample) - (sample >> 15);
            sumSquares += amplitude * amplitude;
            sum += amplitude;
        }
        float mean = sum / count;
        // Mean of squares minus squared mean is the variance, and adding 1 keeps silence at
        // log10(1) = 0 dB. Example: amplitudes alternating 0 and 100 give mean 50, mean square
        // 5000 and variance 2500, so 10 * log10(2501) truncates to 33.
        return (int) (Math.log10(sumSquares / count - mean * mean + 1.0F) * 10.0D);
    }

    /**
     * Raises the flag that ends the capture loop after its current pass; run then goes through its
     * finally cleanup.
     */
    public final void setStop(boolean stop) {
        this.stopped = true;
    }

    public final boolean isFinished() {
        return this.stopped;
    }

    @Override
    public void run() {
        super.run();
        boolean saveAudio = this.config.getPunctuation().equals("yes");
        boolean encodeAmr = this.config.getAudioFormat().equals("amr");
        boolean sdCardMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // VAD-based auto-stop runs only when the configured channel count is 1.
        boolean useVad = this.config.getChannels() == 1;
        Logger.log(this.tag, getClass().getName() + ":isSaveAsr = " + saveAudio);
        Logger.log(this.tag, getClass().getName() + ":isNeedAsrConvert = " + encodeAmr);
        Logger.log(this.tag, getClass().getName() + ":sdCardStatus = " + sdCardMounted);
        long encoderHandle;
        if (encodeAmr) {
            Logger.log(this.tag, getClass().getName() + ":amr encode init in...");
            this.amrEncoder = new amrEncode();
            // The handle from init is passed to every encode call and released in finally.
            encoderHandle = this.amrEncoder.init();
        } else {
            encoderHandle = 0L;
        }
        this.stopped = false;
        this.voiceDetected = false;
        ByteArrayOutputStream pcmStream = new ByteArrayOutputStream();
        nativeVAD vad = new nativeVAD();
        int vadInit = vad.init();
        System.out.println(getClass().getName() + ":vadInit == " + vadInit);
        BufferedOutputStream bufferedStream = null;
        FileOutputStream fileStream = null;
        try {
            long startTime = System.currentTimeMillis();
            // 3200 bytes is 100 ms at 16000 Hz with two-byte samples on one channel. A larger
            // platform minimum replaces it, and the same value sizes both the recorder's buffer
            // and each read.
            int readSize = 3200;
            // A recorder left from an earlier run is reused; finally sets the field back to null
            // after releasing an initialized recorder, and in that case the next run builds a new
            // one.
            if (this.audioRecord == null) {
                Logger.log(this.tag, getClass().getName() + ":audio recorder cache is null  ");
                this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelConfig, audioFormat);
                Logger.log(this.tag, getClass().getName() + ":bufferSize = " + this.bufferSize);
                if (3200 < this.bufferSize) {
                    readSize = this.bufferSize;
                }
                Logger.log(this.tag, getClass().getName() + ":ref_len = " + readSize);
                this.audioRecord = new AudioRecord(1, this.sampleRate, channelConfig, audioFormat, readSize);
            }
            Logger.log(this.tag, getClass().getName() + ":waste time to new recorder = " + (System.currentTimeMillis() - startTime));
            Logger.log(this.tag, "audioRecord.getState() ==" + this.audioRecord.getState());
            // 1 is AudioRecord.STATE_INITIALIZED. On failure, code 10 is reported, and the return
            // still runs finally, so onStop is sent and both queues are marked finished.
            if (this.audioRecord.getState() != 1) {
                this.listener.onError(new SndaError(10, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR));
                return;
            }
            this.audioRecord.startRecording();
            long recordStartTime = System.currentTimeMillis();
            Logger.log(this.tag, getClass().getName() + ":waste time to start recording = " + (recordStartTime - startTime));
            if (this.listener != null) {
                this.listener.onStart();
            }
            if (saveAudio && sdCardMounted) {
                // The extension is the configured audio format: a fileName of rec with format amr
                // gives rec.amr inside saveDir.
                File saveFile = new File(this.saveDir, this.fileName + "." + this.config.getAudioFormat());
                Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":audio record make file + saveFile = " + saveFile);
                fileStream = new FileOutputStream(saveFile);
                if (!encodeAmr) {
                    // Raw PCM goes through a buffered stream, while AMR frames are written
                    // straight to fileStream after the header below.
                    bufferedStream = new BufferedOutputStream(fileStream);
                } else {
                    Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":amr encode add head in...");
                    // "#!AMR-WB\n" file header
                    byte[] amrHeader = new byte[9];
                    amrHeader[0] = 35;
                    amrHeader[1] = 33;
                    amrHeader[2] = 65;
                    amrHeader[3] = 77;
                    amrHeader[4] = 82;
                    amrHeader[5] = 45;
                    amrHeader[6] = 87;
                    amrHeader[7] = 66;
                    amrHeader[8] = 10;
                    fileStream.write(amrHeader);
                    fileStream.flush();
                }
            }

            byte[] buffer = new byte[readSize];
            byte[] encoded = new byte[640];
            Logger.log(this.tag, getClass().getName() + ":waste time to new  audio writer= " + (System.currentTimeMillis() - recordStartTime));
            // silenceCount persists across reads and counts consecutive 320-byte VAD frames judged
            // silent; frameCount counts successful reads and drives the every-other-read volume
            // update.
            int silenceCount = 0;
            int frameCount = 0;
            float baseDb = 0.0F;
            boolean firstFrame = true;
            int readLength;
            DataInputStream input;
            int loopCount;
            while (!stopped) {
                readLength = audioRecord.read(buffer, 0, buffer.length);
                Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":record len == " + readLength);
                // Failed or empty reads are skipped without touching any counter, so the loop
                // keeps reading until data arrives or the stop flag is set.
                if ((readLength <= 0)) {
                    continue;
                }
                if (saveAudio && sdCardMounted) {
                    if (!encodeAmr) {
                        bufferedStream.write(buffer, 0, readLength);
                        bufferedStream.flush();
                    } else {
                        input = new DataInputStream(new ByteArrayInputStream(buffer));
                        byte[] frame = new byte[640];
                        // Encodes one 640-byte frame (20 ms at this rate) per pass, so a 3200-byte
                        // buffer yields 5 encoded frames per read.
                        for (int index = 0; index < buffer.length / encoded.length; index++) {
                            Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":encode start...");
                            input.read(frame, 0, 640);
                            int encodeLength = amrEncoder.encode(encoderHandle, 8, frame, encoded, 0);
                            Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":len:" + readLength + ";encodeLength:" + encodeLength);
                            Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":encode end...");
                            fileStream.write(encoded, 0, encodeLength);
                            fileStream.flush();
                        }
                        input.close();
                    }
                }
                // Volume is measured on reads 0, 2, 4 and so on. The baseline starts at read 0,
                // takes the minimum with reads 2 and 4, then stays fixed. Example: readings 30, 25
                // and 28 give a baseDb of 25, so a later 40 dB read reports 15.
                if (frameCount % 2 == 0) {
                    float realDb = computeDb(buffer);
                    Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":record realDb == " + realDb);
                    if (frameCount == 0) {
                        baseDb = realDb;
                    } else if (frameCount <= 5) {
                        baseDb = Math.min(baseDb, realDb);
                    }
                    if (baseDb > maxDb) {
                        baseDb = maxDb;
                    }
                    Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":realDb = " + realDb);
                    Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":baseDb = " + baseDb);
                    if (volumeView != null) {
                        volumeView.setVolumeValue(realDb - baseDb);
                        volumeView.postInvalidate();
                    } else {
                        float difference = realDb - baseDb;
                        // Without a VolumeView the difference goes to onVolume; a difference above
                        // 100 is replaced by 1.0, and a negative difference passes through
                        // unchanged.
                        if (difference <= 100.0F) {
                            volume = difference;
                        } else {
                            volume = 1.0F;
                        }
                        if (listener != null) {
                            listener.onVolume(volume);
                        }
                    }
                }
                frameCount++;
                Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":isFisrtComing == " + firstFrame);
                // The first successful read is saved and measured but is never run through VAD or
                // sent to the queues.
                if (firstFrame) {
                    firstFrame = false;
                } else {
                    if (useVad) {
                        // With a 3200-byte buffer this gives 10 VAD frames of 320 bytes, each 10
                        // ms of 16-bit audio at 16000 Hz.
                        loopCount = buffer.length / 320;
                        Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":loop == " + loopCount);
                        input = new DataInputStream(new ByteArrayInputStream(buffer));
                        byte[] frame = new byte[320];
                        Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":start check vad");
                        // Example: a timeout of 800 gives a limit of 80 consecutive silent frames
                        // once speech has been heard.
                        int silenceLimit = RecordThread.this.config.getTimeout() / 10;
                        int index = 0;
                        for (; index < loopCount; index++) {
                            Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":i == " + index);
                            input.read(frame, 0, 320);
                            int vadResult = vad.process(frame, frame.length);
                            Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":vadProcess == " + vadResult);
                            // Results other than 0 and 1 leave both silenceCount and voiceDetected
                            // unchanged.
                            if (vadResult == 0) {
                                silenceCount++;
                            } else if (vadResult == 1) {
                                silenceCount = 0;
                                voiceDetected = true;
                            }
                            // Stop on silence after speech, or when no speech begins within 200 frames.
                            if ((silenceCount >= silenceLimit && voiceDetected) || (silenceCount >= 200 && !voiceDetected)) {
                                // Setting stopped ends the while loop once this buffer's frames
                                // are queued; the listener also gets a message with what 2 and
                                // arg1 0.
                                stopped = true;
                                if (listener != null) {
                                    Message message = new Message();
                                    message.what = 2;
                                    message.arg1 = 0;
                                    message.obj = "端点检测超时";
                                    Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":" + "端点检测超时 ");
                                    listener.onMessage(message);
                                }
                                break;
                            }
                        }
                        // Only frames before the one that hit the limit are queued: a break at
                        // index 3 keeps 960 bytes, while a loop with no break ends with index
                        // equal to loopCount and keeps all 3200.
                        pcmStream.write(buffer, 0, 320 * index);
                        input.close();
                        Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":check vad & mVadCount = " + silenceCount);
                        Logger.log(RecordThread.this.tag, RecordThread.this.getClass().getName() + ":end check vad");
                    } else pcmStream.write(buffer, 0, buffer.length);
                    if (primaryQueue != null) {
                        // toByteArray returns a fresh copy on each call, so the two queues never
                        // share an array; reset then empties pcmStream for the next read.
                        primaryQueue.addRecord(pcmStream.toByteArray());
                    }
                    if (secondaryQueue != null) {
                        secondaryQueue.addRecord(pcmStream.toByteArray());
                    }
                    pcmStream.reset();
                }
            }
        } catch (final IllegalArgumentException e) {
            this.listener.onError(new SndaError(10, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR));
        } catch (final FileNotFoundException e) {
            this.listener.onError(new SndaError(11, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR));
        } catch (final IOException e) {
            this.listener.onError(new SndaError(11, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR));
        } finally {
            // The listener hears onStop before the queues are marked finished, and consumers still
            // drain every chunk already queued before takeData returns null.
            vad.reset();
            vad.release();
            if (this.listener != null) {
                this.listener.onStop();
            }
            if (this.primaryQueue != null) {
                this.primaryQueue.addRecordFinish();
            }
            if (this.secondaryQueue != null) {
                this.secondaryQueue.addRecordFinish();
            }
            // State 0 is STATE_UNINITIALIZED, so only an initialized recorder is stopped and
            // released; clearing the field afterwards makes the next run create a new one.
            if ((this.audioRecord != null) && (this.audioRecord.getState() != 0)) {
                this.audioRecord.stop();
                this.audioRecord.release();
                this.audioRecord = null;
            }
            try {
                pcmStream.close();
                if (bufferedStream != null) {
                    bufferedStream.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
            // Frees the native encoder state created by init, using the handle kept in
            // encoderHandle.
            if (this.amrEncoder != null) {
                this.amrEncoder.release(encoderHandle);
            }
        }
    }
}
