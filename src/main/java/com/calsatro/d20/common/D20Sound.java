/*
 * Plays short sound effects for game events, each chosen by a byte id from ID. The constructor
 * maps every id to one WAV base name, or to several names from which one is picked at random on
 * each play. The files are looked up as res/wav/<name>.wav relative to the working directory. play
 * only enqueues the id on a SoundQueue while sounds are enabled. The queue's dispatch then
 * resolves the file and plays it through a JMF Player when the altSound preference is set, or
 * otherwise by streaming it into a Java Sound line.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.dice.Dice;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.media.Manager;
import javax.media.Player;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

public final class D20Sound {
	
	/**
	 * Ids are plain bytes that are boxed into Byte keys. MISS has the same value as CANCEL, so it
	 * plays CANCEL's sound.
	 */
	public static class ID {
		
		public static final byte CANCEL = 0;
		
		public static final byte DICE = 10;
		
		public static final byte CHAT = 18;
		
		public static final byte NEXT_IN_INIT = 20;
		
		public static final byte NEW_IN_INIT = 21;
		
		public static final byte MOVEMENT = 30;
		
		public static final byte INIT_MODE = 35;
		
		public static final byte FREE_MODE = 36;
		
		public static final byte ATTACK = 40;
		
		public static final byte POSSIBLE_CRIT = 41;
		
		public static final byte CONFIRMED_CRIT = 42;
		
		public static final byte MISS = CANCEL;
		
		public static final byte CAST_SPELL = 60;
		
		public static final byte DEAL_DAMAGE = 61;
		
		public static final byte HEAL_DAMAGE = 62;
		
		public static final byte DESTROY_CREATURE = 75;
		
		public static final byte KILL_CREATURE = 77;
		
		public static final byte LOG_ON = 90;
		
		public static final byte LOG_OFF = 91;
	}

	/**
	 * Checked only in play, so ids that are already queued still play after sounds are switched
	 * off.
	 */
	private boolean enabled;
	
	/**
	 * Raw map from a boxed id to either a String name or a String[] of alternatives. resolveFile
	 * handles only these two value types.
	 */
	private final Map sounds;
	
	private final ThreadedQueue queue;
	
	private final AbstractApp<?> app;

	public D20Sound(AbstractApp<?> app){
		this.app = app;
		this.enabled = true;
		this.sounds = new HashMap();
		
		addSound(ID.CANCEL, "cancel");
		
		addSound(ID.DICE, new String[]{"dice1", "dice2", "dice3"});
		
		addSound(ID.CHAT, "chat");
		
		addSound(ID.NEXT_IN_INIT, "nextInit");
		addSound(ID.NEW_IN_INIT, "newInit");
		
		addSound(ID.MOVEMENT, "movement");
		addSound(ID.INIT_MODE, "initMode");
		addSound(ID.FREE_MODE, "freeMode");
		
		addSound(ID.ATTACK, "attack");
		addSound(ID.POSSIBLE_CRIT, "possibleCrit");
		// Confirmed crits use the same possibleCrit file as possible crits.
		addSound(ID.CONFIRMED_CRIT, "possibleCrit");
		
		addSound(ID.CAST_SPELL, "castSpell");
		addSound(ID.DEAL_DAMAGE, "takeDamage");
		addSound(ID.HEAL_DAMAGE, "healDamage");
		addSound(ID.DESTROY_CREATURE, "dieCreature");
		addSound(ID.KILL_CREATURE, "killCreature");
		
		addSound(ID.LOG_ON, "logOn");
		addSound(ID.LOG_OFF, "logOff");
		
		this.queue = new SoundQueue();
	}

	public void setOn(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isOn() {
		return this.enabled;
	}
	
	private void addSound(byte id, String name) {
		// Ids are stored boxed, and resolveFile boxes the same way, so equal byte values find the
		// same entry. A second add for the same id replaces the first.
		this.sounds.put(new Byte(id), name);
	}
	
	private void addSound(byte id, String[] names) {
		this.sounds.put(new Byte(id), names);
	}
	
	private class SoundQueue extends ThreadedQueue{
		
		private SoundQueue(){
			super("SoundQueue");
		}

		@Override
		protected void dispatch(Object obj) {
			byte id = ((Byte)obj).byteValue();
			
			// The preference is read on every dispatch, so a change takes effect from the next
			// sound without rebuilding this object.
			if ( D20Sound.this.app.accessPreferences().accessBoolean("altSound") ) {
				File file = resolveFile(id);
				// A missing file is logged and skipped instead of throwing, so one absent sound
				// does not stop later ones.
				if ( !file.isFile() ) {
					LoggingManager.warn(D20Sound.class, "Missing sound: " + file.getAbsolutePath());
					return;
				}
				
				try {
					playPlayer(file);
				}catch(Exception e) {
					LoggingManager.warn(D20Sound.class, "Failed to play sound: " + file.getAbsolutePath(), e);
				}
			}
			else{
				playLine(id);
			}
		}

		private void playPlayer(File file) throws Exception {
			// Player.start only begins playback and does not wait for it to finish.
			Player player = Manager.createPlayer(new URL("file://" + file.getAbsolutePath()));
			player.start();
		}
		
		@SuppressWarnings("unused")
		private void playAudioStream(File file) {
			try {
				AudioStream audioStream = new AudioStream(new FileInputStream(file));
				AudioPlayer.player.start(audioStream);
			}
			catch (Exception e) {
				LoggingManager.warn(D20Sound.class, "Failed to play sound: " + file.getAbsolutePath(), e);
			}
		}

		private File resolveFile(byte id) {
			Object entry = D20Sound.this.sounds.get(new Byte(id));
			String sound;
			if ( entry instanceof String )
				sound = (String)entry;
			else if ( entry instanceof String[] ) {
				String[] selection = (String[])entry;
				// The roll is used as a 1-based pick. With the three dice names, a roll of 2
				// selects index 1, which is dice2.
				int diceRoll = Dice.roll(1, selection.length);
				sound = selection[diceRoll - 1];
			}
			else
				throw new IllegalArgumentException("Unexpected reference class: " + entry.getClass().getName());
				
			
			// The path is relative, so it resolves against the process's working directory.
			String soundFilePath = "res/wav/" + sound + ".wav";

			return new File(soundFilePath);
		}

		private void playLine(byte id) {
			File file = resolveFile(id);

			if ( file.isFile() ) {
				SourceDataLine line = null;
				AudioInputStream audioInputStream = null;
				
				try {
					audioInputStream = AudioSystem.getAudioInputStream(file);
					AudioFormat format = audioInputStream.getFormat();
					// The line is requested and opened with the stream's own format, so no
					// conversion takes place.
					DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
					line = (SourceDataLine) AudioSystem.getLine(info);

					line.open(format);
					line.start();

					int nBytesRead = 0;
					// Each pass reads up to BUFFER_SIZE bytes. SourceDataLine.write blocks until
					// all of the bytes are accepted, so the loop keeps pace with playback.
					byte[] abData = new byte[BUFFER_SIZE];
					while (nBytesRead != -1) {
						try {
							nBytesRead = audioInputStream.read(abData, 0, abData.length);
						} catch (IOException e) {
							LoggingManager.warn(D20Sound.class, "Error reading stream", e);
							// A read error is treated as end of stream. This ends the loop, and
							// the audio already written is still drained.
							nBytesRead = -1;
						}
						// A read that returns zero bytes writes nothing, and the loop goes on.
						if (nBytesRead >= 0) {
							line.write(abData, 0, nBytesRead);
						}
					}

					// drain waits until the buffered audio has played, so close does not cut the
					// sound short.
					line.drain();
					line.close();
				} catch (Exception e) {
					LoggingManager.severe(D20Sound.class, "Failed to play sound", e);
				} finally {
					if (audioInputStream != null) {
						try {
							audioInputStream.close();
						} catch (IOException e) {
							LoggingManager.warn(D20Sound.class, "Error closing stream", e);
						}
					}
				}
			}else{
				LoggingManager.severe(D20Sound.class,"Sound file not found: " + file);
			}
		}
		

		@Override
		protected void handleThreadException(Throwable thread) {
			LoggingManager.severe(SoundQueue.class, "Unexpected exception", thread);
		}
	}

	public void play(byte id) {
		// When sounds are disabled the id is dropped here and never reaches the queue.
		if (this.enabled)
			this.queue.addForDispatching(new Byte(id));
	}
	
	/**
	 * Chunk size, in bytes, for each read in playLine.
	 */
	private static final int BUFFER_SIZE = 128000;
	
	public static void beep(){
		Toolkit.getDefaultToolkit().beep();
	}
}
