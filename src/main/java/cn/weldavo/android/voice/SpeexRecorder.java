package cn.weldavo.android.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.weldavo.android.utils.Paths;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 * Records the microphone into a Speex file (Ogg, narrowband, 8 kHz mono) in the voice comment
 * folder. run() is started on a new thread for each recording; it waits until setRecording(true),
 * records until setRecording(false), then closes the file. While recording, the handler gets
 * what 11 with the loudness in "PCM_VOLUME" (in dB, about 0 for silence to 90 at full scale).
 */
public class SpeexRecorder implements Runnable {

	private static final String TAG = "SpeexRecorder";
	public static final int MSG_VOLUME = 11;
	static final int SAMPLE_RATE = 8000;
	// Narrowband mode, and the quality used for speech (about 15 kbit/s).
	static final int MODE = 0;
	private static final int QUALITY = 8;
	// One volume report every 5 frames of 20 ms.
	private static final int FRAMES_PER_VOLUME = 5;

	private final Object mMutex = new Object();
	private volatile boolean mIsRecording;
	private volatile String mFileName;
	private volatile Handler mVolumeHandler;

	public SpeexRecorder(String fileName, Handler volumeHandler) {
		mFileName = fileName;
		mVolumeHandler = volumeHandler;
	}

	public void setToSaveFileName(String fileName) {
		mFileName = fileName;
	}

	public void setVolumeHandler(Handler volumeHandler) {
		mVolumeHandler = volumeHandler;
	}

	public void setRecording(boolean isRecording) {
		synchronized (mMutex) {
			mIsRecording = isRecording;
			mMutex.notifyAll();
		}
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	@Override
	public void run() {
		synchronized (mMutex) {
			// Loops so that a spurious wakeup does not start recording. An interrupt before the
			// start ends the thread without making a file.
			while (!mIsRecording) {
				try {
					mMutex.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(MODE, QUALITY, SAMPLE_RATE, 1);
		int frameSize = encoder.getFrameSize();
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), frameSize * 2 * 10);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		OggSpeexWriter writer = new OggSpeexWriter(MODE, SAMPLE_RATE, 1, 1, false);
		try {
			// The file name is read only at this point, so a setToSaveFileName before
			// setRecording(true) takes effect.
			writer.open(Paths.getVoiceCommentDirectoryPath() + mFileName);
			writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);
			short[] frame = new short[frameSize];
			byte[] packet = new byte[frameSize * 2];
			double energy = 0;
			int frames = 0;
			record.startRecording();
			while (mIsRecording) {
				int filled = 0;
				// A stop in the middle of a frame drops the partial frame, because it is not
				// written below.
				while (filled < frameSize && mIsRecording) {
					int read = record.read(frame, filled, frameSize - filled);
					if (read < 0) {
						throw new IllegalStateException("AudioRecord read error " + read);
					}
					filled += read;
				}
				if (filled < frameSize) {
					break;
				}
				encoder.processData(frame, 0, frameSize);
				int len = encoder.getProcessedData(packet, 0);
				writer.writePacket(packet, 0, len);
				// Squares are summed over FRAMES_PER_VOLUME frames and then averaged in
				// sendVolume.
				for (short s : frame) {
					energy += (double) s * s;
				}
				if (++frames % FRAMES_PER_VOLUME == 0) {
					sendVolume(energy / (frameSize * FRAMES_PER_VOLUME));
					energy = 0;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "recording failed", e);
			// A failure clears the flag, so isRecording() reports false.
			mIsRecording = false;
		} finally {
			try {
				record.stop();
			} catch (IllegalStateException e) {
				// never started
			}
			record.release();
			try {
				writer.close();
			} catch (Exception e) {
				Log.e(TAG, "closing the voice file failed", e);
			}
		}
	}

	private void sendVolume(double meanSquare) {
		Handler handler = mVolumeHandler;
		if (handler == null) {
			return;
		}
		// The volume is in dB of the mean square. Full scale gives 10 * log10(32767²), about 90.
		// Values under 1 are reported as 0, which also avoids log10(0).
		int volume = meanSquare < 1 ? 0 : (int) (10 * Math.log10(meanSquare));
		Message msg = handler.obtainMessage(MSG_VOLUME);
		Bundle data = new Bundle();
		data.putInt("PCM_VOLUME", volume);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
