/*
 * Stand-in for sun.audio.AudioPlayer, which the JDK dropped in Java 9: plays a sound stream on a
 * background thread through javax.sound.sampled. A stream that cannot be played is reported on
 * standard error and skipped.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer {

	public static final AudioPlayer player = new AudioPlayer();

	private AudioPlayer() {
	}

	public void start(final InputStream in) {
		Thread thread = new Thread(() -> play(in), "AudioPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	private static void play(InputStream in) {
		try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, audio.getFormat());
			try (SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info)) {
				line.open(audio.getFormat());
				line.start();
				byte[] buffer = new byte[4096];
				for (int read; (read = audio.read(buffer, 0, buffer.length)) != -1;)
					line.write(buffer, 0, read);
				line.drain();
			}
		} catch (Exception e) {
			System.err.println("AudioPlayer: cannot play sound: " + e);
		}
	}
}
