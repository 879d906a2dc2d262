/*
 * Captures 8 kHz mono 16-bit PCM from the microphone and hands each chunk to native code through
 * sendSampleBytesNative, for the UDP address and port it was built with. The tunnel constructor
 * sets up native state, starts the native event loop on its own thread, and then starts the tunnel
 * after 100 ms. startRecording launches a reader thread that runs until stopRecording clears the
 * shared volatile flag, and release ends recording, the loop, the tunnel and native state, in that
 * order. The address-only constructor just stores the target and starts nothing.
 */
package com.evvovio.androidlive555library;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

public class MicrophoneStreamer {
    private static int SAMPLE_RATE_HZ = 8000;
    public static final String LOG_TAG = MicrophoneStreamer.class.getName();
    private String mAddress;
    private int mUdpPort;

  private UdpTunnel mUdpTunnel;
  private AudioRecord mRecorder;
  private byte[] mBuffer;
  /**
   * Written by stopRecording on the caller's thread and read by the reader loop on each pass, so
   * it is volatile.
   */
  private volatile boolean mIsRecording = false;
  private int mBufferSize;
  private volatile Thread mStreamThread;

  public MicrophoneStreamer(String udpAddress, int udpPort) {
      this.mAddress = udpAddress;
      this.mUdpPort = udpPort;
  }

  public MicrophoneStreamer(UdpTunnel udpTunnel) {
    this(udpTunnel.getUdpAddress(), udpTunnel.getUdpPort());
    this.mUdpTunnel = udpTunnel;
    this.initNative();
    startSession();
  }

  public UdpTunnel getUdpTunnel() {
      return mUdpTunnel;
  }
  /**
   * The loop thread starts before the tunnel, and the tunnel's own start waits 100 ms more before
   * its native call.
   */
  private void startSession() {
      startLoopThread();
      if (mUdpTunnel != null) {
          mUdpTunnel.start(100);
      }
  }

  /**
   * exitLoopNative pairs with the enterLoopNative call made on the loop thread.
   */
  private void finishSession() {
      exitLoopNative();
      if (mUdpTunnel != null) {
          mUdpTunnel.stop();
      }
  }

  /**
   * Recording stops first, so that the reader loop ends before native state is destroyed.
   */
  public void release() {
    if (mIsRecording) {
      stopRecording();
    }
    finishSession();
    mUdpTunnel = null;
    destroyNative();
  }

  /**
   * The old reader thread still uses mRecorder and mBuffer until it releases the recorder, so a
   * new session waits for it to exit. An interrupt does not cut the wait short: join is retried
   * and the interrupt flag is restored afterwards.
   */
  private void joinStreamThread() {
      Thread streamThread = mStreamThread;
      if (streamThread == null) {
          return;
      }
      boolean interrupted = false;
      while (streamThread.isAlive()) {
          try {
              streamThread.join();
          } catch (InterruptedException e) {
              interrupted = true;
          }
      }
      if (interrupted) {
          Thread.currentThread().interrupt();
      }
      mStreamThread = null;
  }

  private void startLoopThread() {
      Thread loopThread = new Thread(new Runnable() {
          @Override
          public void run() {
              enterLoopNative(mAddress, mUdpPort);
          }
      },
              "audiostreamer eventloop");
      loopThread.start();
  }

  public synchronized void startRecording() {
    if (mIsRecording) {
      String errMsg = "startRecording was called before previous session finished";
      Log.e(LOG_TAG, errMsg);
    } else {
      joinStreamThread();
      mIsRecording = true;
      // The size comes from the device's minimum buffer. Each 16-bit mono sample is two bytes, so
      // 8000 Hz gives 16000 bytes per second.
      mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ,
                      AudioFormat.CHANNEL_IN_MONO,
                      AudioFormat.ENCODING_PCM_16BIT);
      mBuffer = new byte[mBufferSize];
      Arrays.fill(mBuffer, (byte)0);
      // One zero-filled buffer, which is silence in PCM, goes to native code before the recorder
      // starts.
      sendSampleBytesNative(mBuffer, 0, mBufferSize);
      mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
              SAMPLE_RATE_HZ,
              AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
              mBufferSize*10);
      mRecorder.startRecording();
      Thread streamThread = new Thread(new Runnable() {
        @Override
        public void run() {
          int total = 0 ;
          for(int i = 0 ; mIsRecording ; i++) {
            int read = mRecorder.read(mBuffer, 0, mBufferSize);
            // A read of zero or a negative error code ends the loop, just as stopRecording does.
            if (read > 0) {
              sendSampleBytesNative(mBuffer, 0, read);
              total += read;
              // This logs on reads 0, 100, 200 and so on; total counts the bytes sent.
              if (i % 100  == 0) {
                Log.i(LOG_TAG, "read/wrote " + total + " bytes");
              }
            } else {
              break;
            }
          }
          mRecorder.stop();
          mRecorder.release();
          mRecorder = null;
        }
       });
      mStreamThread = streamThread;
      streamThread.start();
    }
  }

  public synchronized void stopRecording() {
    mIsRecording = false;
  }

    private native void initNative();
    private native void destroyNative();
    private native void enterLoopNative(String udpAddress, int udpPort);
    private native void exitLoopNative();
  private native void sendSampleBytesNative(byte[] buffer, int offset, int size);

  static {
      System.loadLibrary("audiostreamer");
  }
}
