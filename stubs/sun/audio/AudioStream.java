/*
 * Stand-in for sun.audio.AudioStream, which the JDK dropped in Java 9: a sound file's bytes,
 * handed to AudioPlayer to play.
 */
package sun.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioStream extends FilterInputStream {

	public AudioStream(InputStream in) throws IOException {
		super(in);
	}
}
