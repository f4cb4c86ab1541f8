package cn.weldavo.android.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import org.xiph.speex.SpeexDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a Speex voice file (Ogg Speex, .spx) on the music stream. startPlay() decodes the file and
 * plays it on its own thread; pausePlay() stops where it is and continuePlay() goes on from there.
 * When the end is reached the handler gets what 12.
 */
public class SpeexPlayer {

	private static final String TAG = "SpeexPlayer";
	public static final int MSG_PLAY_END = 12;
	// 100 ms of 8 kHz 16-bit mono per write, so a pause takes effect quickly.
	private static final int CHUNK_BYTES = 1600;

	private final String mFilePath;
	private final Handler mHandler;
	private byte[] mPcm;
	private int mSampleRate;
	private int mChannels;
	private int mPosition;
	private AudioTrack mTrack;
	private volatile boolean mPaused;
	private boolean mFinished;
	private Thread mThread;
	// Raised by continuePlay, so a thread that was paused knows a newer one has taken over.
	private int mGeneration;

	public SpeexPlayer(String filePath, Handler handler) {
		mFilePath = filePath;
		mHandler = handler;
	}

	public synchronized void startPlay() {
		// Only the first call plays. Later calls are ignored, even after the end.
		if (mThread != null) {
			return;
		}
		mPaused = false;
		final int generation = mGeneration;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					decode();
				} catch (IOException e) {
					Log.e(TAG, "cannot decode " + mFilePath, e);
					// A file that cannot be decoded still marks the player finished and sends
					// MSG_PLAY_END.
					finish();
					return;
				}
				play(generation);
			}
		}, TAG);
		mThread.start();
	}

	public synchronized void pausePlay() {
		mPaused = true;
		// A pause before the track exists only sets the flag, which play() checks before starting
		// the track.
		if (mTrack != null && !mFinished) {
			mTrack.pause();
		}
	}

	public synchronized void continuePlay() {
		if (!mPaused || mFinished) {
			return;
		}
		mPaused = false;
		// Paused while the sound was still being decoded: the first thread goes on by itself.
		if (mTrack == null) {
			return;
		}
		// The paused thread belongs to an older generation and stops after its current write,
		// which playing the track again lets finish; the new thread goes on from where it ended.
		final Thread old = mThread;
		final int generation = ++mGeneration;
		mTrack.play();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waiting for the old thread means two threads never write to the track at
					// once, and mPosition is final before the new thread reads it.
					old.join();
				} catch (InterruptedException e) {
					return;
				}
				play(generation);
			}
		}, TAG);
		mThread.start();
	}

	/**
	 * Locked, so the pause flag and the generation are read as one state.
	 */
	private synchronized boolean isCurrent(int generation) {
		return !mPaused && generation == mGeneration;
	}

	/**
	 * Writes the decoded sound from the current position until the end or a pause.
	 */
	private void play(int generation) {
		synchronized (this) {
			// The track is made from the rate and channels in the decoded header, with room for at
			// least two chunks.
			if (mTrack == null) {
				int channelConfig = mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				int minSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES * 2), AudioTrack.MODE_STREAM);
			}
			// Checked under the lock after the track is built, so a pause that came during
			// decoding keeps the track from starting.
			if (!isCurrent(generation)) {
				return;
			}
			mTrack.play();
		}
		while (isCurrent(generation) && mPosition < mPcm.length) {
			int len = Math.min(CHUNK_BYTES, mPcm.length - mPosition);
			// In stream mode the write waits for room in the buffer, so the loop is paced by
			// playback.
			int written = mTrack.write(mPcm, mPosition, len);
			if (written < 0) {
				Log.e(TAG, "AudioTrack write error " + written);
				break;
			}
			// Advances only by what was written, so playback goes on after a pause from the exact
			// byte where it stopped.
			mPosition += written;
		}
		// Let the sound still in the track's buffer play out before stopping.
		int frames = mPcm.length / (2 * mChannels);
		// Example: 16000 bytes of mono give 8000 frames. A buffer of 1600 frames at 8000 Hz allows
		// 200 + 200 = 400 ms, so a head that stalls cannot hold the thread for ever.
		long deadline = System.currentTimeMillis() + 200 + 1000L * mTrack.getBufferSizeInFrames() / mSampleRate;
		while (isCurrent(generation) && mTrack.getPlaybackHeadPosition() < frames
				&& System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		synchronized (this) {
			// Only the current generation ends playback, and only once.
			if (isCurrent(generation) && !mFinished) {
				finish();
			}
		}
	}

	private synchronized void finish() {
		mFinished = true;
		if (mTrack != null) {
			mTrack.stop();
			mTrack.release();
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_PLAY_END);
		}
	}

	/**
	 * Reads the Ogg pages of the file: the first packet is the Speex header, the second the
	 * comments, every later one a packet of encoded frames.
	 */
	private void decode() throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(mFilePath));
		try {
			DataInputStream data = new DataInputStream(in);
			SpeexDecoder decoder = null;
			int framesPerPacket = 1;
			int packetNo = 0;
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			byte[] header = new byte[27];
			byte[] segments = new byte[255];
			byte[] body = new byte[255 * 255];
			byte[] out = new byte[4096];
			while (true) {
				try {
					data.readFully(header);
				} catch (EOFException e) {
					break;
				}
				// Every page must begin with the capture pattern "OggS".
				if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
					throw new IOException("not an Ogg page");
				}
				// Byte 26 holds the segment count (0 to 255). At most 255 bytes per segment means
				// the body fits the 255 * 255 buffer.
				int segmentCount = header[26] & 0xff;
				data.readFully(segments, 0, segmentCount);
				int bodySize = 0;
				for (int i = 0; i < segmentCount; i++) {
					bodySize += segments[i] & 0xff;
				}
				data.readFully(body, 0, bodySize);
				int offset = 0;
				// The packet buffer is not cleared between pages, so a packet that spans pages is
				// joined up.
				for (int i = 0; i < segmentCount; i++) {
					int lace = segments[i] & 0xff;
					packet.write(body, offset, lace);
					offset += lace;
					// A lacing value under 255 ends the packet; 255 means it goes on.
					if (lace == 255) {
						continue;
					}
					byte[] p = packet.toByteArray();
					packet.reset();
					if (packetNo == 0) {
						// At least 68 bytes, so the field at offset 64 can be read. The header
						// fields are little-endian.
						if (p.length < 68 || !new String(p, 0, 5, "US-ASCII").equals("Speex")) {
							throw new IOException("not a Speex stream");
						}
						mSampleRate = readInt(p, 36);
						int mode = readInt(p, 40);
						mChannels = readInt(p, 48);
						framesPerPacket = Math.max(1, readInt(p, 64));
						decoder = new SpeexDecoder();
						decoder.init(mode, mSampleRate, mChannels, true);
					} else if (packetNo > 1 && p.length > 0) {
						// Packet 1 (the comments) and empty packets are skipped. A packet carries
						// framesPerPacket frames, and their output is taken in one piece.
						decoder.processData(p, 0, p.length);
						for (int f = 1; f < framesPerPacket; f++) {
							decoder.processData(false);
						}
						int size = decoder.getProcessedDataByteSize();
						// The output buffer grows to fit the largest packet seen so far.
						if (size > out.length) {
							out = new byte[size];
						}
						decoder.getProcessedData(out, 0);
						pcm.write(out, 0, size);
					}
					packetNo++;
				}
			}
			// A file with no Speex header fails here instead of leaving mPcm null.
			if (decoder == null) {
				throw new IOException("no Speex header");
			}
			mPcm = pcm.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int readInt(byte[] b, int off) {
		// Reads 4 bytes as a little-endian int.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
