package com.lanralin.snapmobileandroid.utilities.helpers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanralin.snapmobileandroid.objects.Greeting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a WAV file (16-bit mono PCM at 8 kHz) for a new voicemail greeting.
 * The file is always Greeting.greetingFileName, so a fresh instance finds the last recording.
 * startRecording writes a header with zero lengths and then streams the samples after it;
 * stopRecording fills in the lengths once the size is known.
 */
public class WavFormatHelper {
    private static final String TAG = "WavFormatHelper";

    static final int SAMPLE_RATE = 8000;
    static final int CHANNELS = 1;
    static final int BITS_PER_SAMPLE = 16;
    static final int HEADER_SIZE = 44;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private volatile boolean isRecording = false;

    public WavFormatHelper() {
    }

    public String getFilename() {
        return Greeting.greetingFileName;
    }

    /**
     * Starts a new recording, replacing any earlier file. Throws IllegalStateException when the
     * microphone cannot be opened (e.g. no RECORD_AUDIO permission) and IOException when the file
     * cannot be written.
     */
    public void startRecording() throws IllegalStateException, IOException {
        // A second start without a stop ends the running recording first.
        if (isRecording) {
            stopRecording();
        }

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            throw new IllegalStateException("Audio recording is not supported at " + SAMPLE_RATE + " Hz");
        }

        final FileOutputStream out = new FileOutputStream(new File(getFilename()));
        // Lengths are not known yet; stopRecording rewrites them.
        out.write(getWavHeader(0));

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            out.close();
            throw new IllegalStateException("The microphone could not be opened");
        }

        final byte[] buffer = new byte[bufferSize];
        recorder.startRecording();
        isRecording = true;

        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        int read = recorder.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Writing the recording failed: " + e.getMessage());
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "WavFormatHelper");
        recordingThread.start();
    }

    /**
     * Stops the microphone, waits for the last samples to be written and fills in the header's
     * lengths. Does nothing when no recording is running.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        isRecording = false;
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.release();
        recorder = null;
        recordingThread = null;

        try {
            RandomAccessFile wav = new RandomAccessFile(getFilename(), "rw");
            try {
                long pcmLength = wav.length() - HEADER_SIZE;
                wav.seek(0);
                wav.write(getWavHeader(pcmLength));
            } finally {
                wav.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Writing the WAV header failed: " + e.getMessage());
        }
    }

    /**
     * The 44-byte RIFF/WAVE header for pcmLength bytes of PCM in this helper's format. All numbers
     * are little-endian: RIFF size is pcmLength + 36, then the 16-byte "fmt " chunk (PCM = 1),
     * then the "data" chunk size pcmLength.
     */
    static byte[] getWavHeader(long pcmLength) {
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[HEADER_SIZE];
        writeAscii(header, 0, "RIFF");
        writeInt(header, 4, pcmLength + 36);
        writeAscii(header, 8, "WAVE");
        writeAscii(header, 12, "fmt ");
        writeInt(header, 16, 16);
        writeShort(header, 20, 1);
        writeShort(header, 22, CHANNELS);
        writeInt(header, 24, SAMPLE_RATE);
        writeInt(header, 28, byteRate);
        writeShort(header, 32, blockAlign);
        writeShort(header, 34, BITS_PER_SAMPLE);
        writeAscii(header, 36, "data");
        writeInt(header, 40, pcmLength);
        return header;
    }

    private static void writeAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void writeInt(byte[] b, int offset, long value) {
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
        b[offset + 2] = (byte) ((value >> 16) & 0xff);
        b[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static void writeShort(byte[] b, int offset, int value) {
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
