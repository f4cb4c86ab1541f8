/*
 * Records a known tone with SpeexRecorder and plays the file back with SpeexPlayer. `feedTone`
 * gives the shadow microphone a 440 Hz sine sampled at 8000 per second. `record` runs the recorder
 * on its own thread until one second of samples has been read. The file is checked as Ogg Speex,
 * then played while a ShadowAudioTrack listener collects the PCM written to the speaker, and the
 * zero crossings and RMS of that PCM must match the tone. Messages sent to `handler` are kept in
 * `messages` and counted by their what.
 */
package cn.weldavo.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.weldavo.android.utils.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeexVoiceTest {

	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message after handleMessage returns, so a copy is kept instead
			// of the original.
			Message copy = Message.obtain(msg);
			messages.add(copy);
		}
	};
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
			// Audio is written from the player's thread while the test reads `played`, so both
			// sides lock it.
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		}
	};

	@After
	public void tearDown() {
		// Both the source and the listener are static shadow state; clearing them keeps one test's
		// audio out of another.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	/** The microphone hears a 440 Hz tone at half of full scale. */
	private AtomicInteger feedTone() {
		final AtomicInteger heard = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					// Sample n is 16000·sin(2π·440·n/8000): n = 0 gives 0, and the peak of 16000
					// is about half of 32767. `heard` also counts the samples read so far, which
					// `record` polls.
					int n = heard.getAndIncrement();
					audioData[offsetInShorts + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
				}
				return sizeInShorts;
			}
		});
		return heard;
	}

	private File record(String name, AtomicInteger heard) throws Exception {
		SpeexRecorder recorder = new SpeexRecorder(name, handler);
		Thread thread = new Thread(recorder);
		thread.start();
		// The thread waits until recording is switched on.
		Thread.sleep(50);
		// Nothing read after 50 ms shows the recorder does not touch the microphone before
		// recording is switched on.
		assertEquals(0, heard.get());
		recorder.setRecording(true);
		// 8000 samples at the tone's 8000 per second make one second of sound.
		while (heard.get() < 8000) {
			Thread.sleep(5);
		}
		recorder.setRecording(false);
		thread.join(10000);
		// Delivers the messages the recorder posted to the main looper, so `messages` is complete
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return new File(Paths.getVoiceCommentDirectoryPath() + name);
	}

	private void awaitMessage(int what) throws Exception {
		for (int i = 0; i < 1000 && count(what) == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int count(int what) {
		int n = 0;
		for (Message m : messages) {
			if (m.what == what) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void recordedVoiceIsSpeexEncodedAndPlaysBackToTheEnd() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = record("1000.spx", feedTone());

		// Volume reports while recording: a half-scale tone is loud enough to light all six bars.
		assertTrue(count(11) > 0);
		for (Message m : messages) {
			if (m.what == 11) {
				assertTrue(m.getData().getInt("PCM_VOLUME") >= 60);
			}
		}
		byte[] head = new byte[36];
		FileInputStream in = new FileInputStream(file);
		in.read(head);
		in.close();
		assertEquals("OggS", new String(head, 0, 4, "US-ASCII"));
		// Bytes 0 to 3 hold the Ogg capture pattern. The first packet starts at byte 28, after the
		// 27-byte page header and a one-byte segment table, and the Speex header begins there.
		assertEquals("Speex", new String(head, 28, 5, "US-ASCII"));
		// Speex at this quality takes far less room than the 16 kB of raw sound of one second.
		assertTrue(file.length() < 8000);

		ShadowAudioTrack.addAudioDataListener(speaker);
		SpeexPlayer player = new SpeexPlayer(file.getPath(), handler);
		player.startPlay();
		// Pausing and resuming at once must not stop playback from reaching its end.
		player.pausePlay();
		player.continuePlay();
		awaitMessage(12);
		// The extra wait and idle would let a second end message arrive, which the count of
		// exactly 1 rules out.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(12));

		// The speaker got at least the second recorded, once, and it is the 440 Hz tone again.
		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		int samples = pcm.length / 2;
		assertTrue(samples >= 8000);
		int crossings = 0;
		short last = 0;
		double energy = 0;
		for (int i = 0; i < samples; i++) {
			// Rebuilds little-endian 16-bit samples: the low byte is masked to 0..255 and the high
			// byte keeps its sign through the shift.
			short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			if ((s >= 0) != (last >= 0)) {
				crossings++;
			}
			last = s;
			energy += (double) s * s;
		}
		double seconds = samples / 8000.0;
		// A sine crosses zero twice per cycle, so 440 Hz gives about 880 crossings a second; Speex
		// coding is allowed 60 either way.
		assertEquals(880, crossings / seconds, 60);
		// The RMS of a sine with peak 16000 is 16000/√2, about 11314; more than 5000 shows the
		// tone was not lost or badly attenuated.
		assertTrue(Math.sqrt(energy / samples) > 5000);
	}

}
