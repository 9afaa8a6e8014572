/*
 * Records mono 16-bit microphone audio on its own thread and publishes each block as doubles in a
 * shared array. The constructor fixes the buffer size. run opens and starts the recorder, then
 * loops: it reads a block of shorts, copies it into AudioData while holding this object's monitor,
 * and calls notify so a thread waiting on this object can take the block. The loop ends when
 * isRecording turns false, either through setIsRecording or through stopFlag, which makes run call
 * onStop to stop and release the recorder.
 */
package com.ixnora.audioanalyzer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture extends Thread {

    private boolean isRecording, stopFlag;
    private AudioRecord AR;
    private int BufferSize;
    private double[] AudioData;
    private int SAMPLE_RATE = 44100;

    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;


    public AudioCapture(boolean isRecording) {
        this.isRecording = isRecording;
        stopFlag = false;
        this.BufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // The platform minimum is raised to at least 8192 bytes, which is 4096 16-bit samples per
        // block; getBufferSize reports that sample count, not bytes.
        if (this.BufferSize < 8192) {
            this.BufferSize = 8192;
        }

    }

    public void onStop() {
        isRecording = false;
        try {
            AR.stop();
            AR.release();
            AR = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // BufferSize counts bytes and each sample takes two, so both arrays hold BufferSize / 2
        // samples.
        short[] AudioBuffer = new short[BufferSize / 2];
        AudioData = new double[BufferSize / 2];

        try {
            AR = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BufferSize);
            try {	AR.startRecording();
            }
            catch (IllegalStateException e) {
                System.out.println("Audio Record don't start");
                AR.release();
                return;
            }
        }
        catch (IllegalArgumentException e1) {
            System.out.println("Exception on Audio Record start");
            return;
        }

        try {
            while (isRecording) {
                // onStop clears isRecording, so the loop exits at its next check.
                if (stopFlag) {
                    onStop();
                } else {
                    // read can return fewer samples than asked, or a negative error code; only
                    // that many entries of AudioData are overwritten, and none for a negative
                    // result.
                    int bufferReadResult = AR.read(AudioBuffer, 0, AudioBuffer.length);
                    // convert short (16 bits) to double
                    synchronized (this) {
                        for (int i = 0; i < bufferReadResult; i++) {
                            AudioData[i] = AudioBuffer[i];
                        }
                        // Waking a waiter inside the synchronized block lets it read AudioData
                        // only after this copy has finished.
                        this.notify();
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Log.d("AudioCapture", "Record_Thread stopped");
    }

    public int getSampleRate() { return this.SAMPLE_RATE; }

    public int getBufferSize() { return this.BufferSize/2; }

    public void setIsRecording(boolean bool){this.isRecording = bool;}

    public double[] getAudioData() { return this.AudioData; }

    public void setStopFlag(boolean bool){ this.stopFlag = bool; }
}
