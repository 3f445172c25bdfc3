package com.prinolor.live.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.prinolor.live.app.utils.IOUtils;
import com.prinolor.live.app.utils.WCYLog;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MP3 录音：start(path) 在自己的线程里从麦克风（AudioRecord）读取 PCM，
 * 编码成 MP3 写入 path + ".mp3"；stop() 结束录音并写完、关闭文件；onDestroy() 释放剩余资源。
 */
public class LameActivity {

    /**
     * 16000 samples/s of mono 16-bit PCM is 32000 bytes of input per second.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * MP3 码率（kbps）
     */
    private static final int BIT_RATE = 32;

    private AudioRecord mAudioRecord;
    private LameEncoder mEncoder;
    private FileOutputStream mOutput;
    private Thread mRecordThread;
    private int mBufferSize;
    private volatile boolean mIsRecording;

    /**
     * 开始录音，失败时抛出异常
     *
     * @param path 不带扩展名的文件路径，录音写入 path + ".mp3"
     */
    public void start(String path) throws IOException {
        // getMinBufferSize returns a negative error code for a configuration the device does not
        // support.
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        if (mBufferSize <= 0) {
            throw new IllegalStateException("AudioRecord buffer size: " + mBufferSize);
        }
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT, mBufferSize);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioRecord is not initialized");
        }
        // 16 位有符号、小端、单声道 PCM
        javax.sound.sampled.AudioFormat pcmFormat = new javax.sound.sampled.AudioFormat(
                SAMPLE_RATE, 16, 1, true, false);
        mEncoder = new LameEncoder(pcmFormat, BIT_RATE, LameEncoder.CHANNEL_MODE_MONO,
                LameEncoder.QUALITY_MIDDLE, false);
        // The file is opened before recording starts. If a later check throws, no thread runs to
        // close it, and onDestroy closes it instead.
        mOutput = new FileOutputStream(path + ".mp3");

        mAudioRecord.startRecording();
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("AudioRecord did not start recording");
        }
        // Set before the thread starts so the loop in record() does not exit at once.
        mIsRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "LameRecord");
        mRecordThread.start();
    }

    /**
     * 录音线程：读取 PCM 并编码，结束时写入 MP3 的最后一帧并关闭文件
     */
    private void record() {
        // Each read fills up to one AudioRecord buffer, and the encoder takes it in pieces of at
        // most chunkSize bytes.
        byte[] pcm = new byte[mBufferSize];
        byte[] mp3 = new byte[mEncoder.getMP3BufferSize()];
        int chunkSize = mEncoder.getPCMBufferSize();
        try {
            while (mIsRecording) {
                int read = mAudioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    WCYLog.error("AudioRecord read error: " + read);
                    break;
                }
                // Example: read = 2000 and chunkSize = 1152 give two pieces of 1152 and 848 bytes.
                for (int offset = 0; offset < read; offset += chunkSize) {
                    int length = Math.min(chunkSize, read - offset);
                    int encoded = mEncoder.encodeBuffer(pcm, offset, length, mp3);
                    if (encoded > 0) {
                        mOutput.write(mp3, 0, encoded);
                    }
                }
            }
            // encodeFinish writes out what the encoder still holds; leaving it out drops the end
            // of the recording.
            int encoded = mEncoder.encodeFinish(mp3);
            if (encoded > 0) {
                mOutput.write(mp3, 0, encoded);
            }
            mOutput.flush();
        } catch (IOException e) {
            WCYLog.printStackTrace(e);
        } finally {
            // Runs after a read error or IOException as well, so the file is closed whenever the
            // thread ends.
            IOUtils.closeStream(mOutput);
            mOutput = null;
        }
    }

    /**
     * 结束录音，等待编码写完并关闭文件
     */
    public void stop() {
        // Order matters: clear the flag, stop AudioRecord so a blocked read returns, then join
        // until the last frame is written.
        mIsRecording = false;
        if (mAudioRecord != null
                && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.stop();
        }
        waitRecordThread();
    }

    private void waitRecordThread() {
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                WCYLog.printStackTrace(e);
            }
            mRecordThread = null;
        }
    }

    /**
     * 释放录音和编码器
     */
    public void onDestroy() {
        // The thread is joined first because it still uses mAudioRecord and mEncoder, which are
        // released below.
        mIsRecording = false;
        waitRecordThread();
        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mEncoder != null) {
            mEncoder.close();
            mEncoder = null;
        }
        // Covers a start() that threw after opening the file, where no record thread exists to
        // close it.
        IOUtils.closeStream(mOutput);
        mOutput = null;
    }
}
