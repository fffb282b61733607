package com.calsatro.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;

/**
 * The archive of exported maps, creatures and handouts (.d20_map, .d20_ctr, .d20_handout) and of
 * packed content. It holds files under keys, their paths below the packed directory with '/'
 * between the parts. Layout: the 8 ASCII bytes "GLAVBALL" and the format version (int); then for
 * each file the byte 1, its key (modified UTF-8, as DataOutput writes it), the length of its
 * deflated content (long) and that content; then the byte 0. Unlike a zip archive it does not
 * start with "PK", so the two are told apart by their first bytes.
 */
public class GlavBall {

	private static final byte[] MAGIC = { 'G', 'L', 'A', 'V', 'B', 'A', 'L', 'L' };
	private static final int VERSION = 1;
	private static final int HEADER_LENGTH = MAGIC.length + 4;

	private final File file;
	private byte[] data;

	/**
	 * Key to the offset and length of the deflated content, in archive order.
	 */
	private final Map<String, long[]> entries = new LinkedHashMap<String, long[]>();

	/**
	 * Reads the archive in memory.
	 */
	public GlavBall(byte[] data) throws IOException {
		this.file = null;
		this.data = data;
		readIndex(new ByteArrayInputStream(data));
	}

	/**
	 * Reads the archive from the file as the entries are asked for.
	 * 
	 * @param version the format version the caller reads
	 * @throws IOException also if the file has another version
	 */
	public GlavBall(File file, int version) throws IOException {
		this.file = file;
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			final int found = readIndex(in);
			if (found != version) {
				throw new IOException("Archive version " + found + " where " + version + " was expected: " + file.getAbsolutePath());
			}
		} finally {
			in.close();
		}
	}

	private int readIndex(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		final byte[] magic = new byte[MAGIC.length];
		try {
			in.readFully(magic);
			if (!Arrays.equals(magic, MAGIC)) {
				throw new IOException("Not a GlavBall archive");
			}
			final int version = in.readInt();
			long offset = HEADER_LENGTH;
			while (in.readByte() == 1) {
				final String key = in.readUTF();
				final long length = in.readLong();
				offset += 1 + 2 + utfLength(key) + 8;
				entries.put(key, new long[] { offset, length });
				skipFully(in, length);
				offset += length;
			}
			return version;
		} catch (EOFException e) {
			throw new IOException("Truncated GlavBall archive", e);
		}
	}

	private static int utfLength(String key) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(key);
		return bytes.size() - 2;
	}

	private static void skipFully(InputStream in, long count) throws IOException {
		long left = count;
		while (left > 0) {
			final long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				left--;
			} else {
				left -= skipped;
			}
		}
	}

	/**
	 * The keys of the files, in archive order.
	 */
	public List<String> getFileKeys() {
		return new ArrayList<String>(entries.keySet());
	}

	public byte[] unpackToMemory(String key) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectLibrary.pipeStreams(open(key), bytes, 8192, true);
		return bytes.toByteArray();
	}

	/**
	 * Writes the file under key to target, creating its directory if missing.
	 */
	public void unpackToFile(String key, File target) throws IOException {
		final InputStream in = open(key);
		final OutputStream out;
		try {
			FileLibrary.ensurePathExists(target);
			out = new FileOutputStream(target);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		ObjectLibrary.pipeStreams(in, out, 8192, true);
	}

	/**
	 * Writes every file below dir, at its key's path, telling the listener (if any) the percentage
	 * done after each.
	 * 
	 * @throws Stoppable.DeathSignaledException when the stoppable dies in between
	 */
	public void unpackAllToDir(File dir, Stoppable stoppable, ProgressListener listener)
			throws IOException {
		final List<String> keys = getFileKeys();
		int done = 0;
		for (String key : keys) {
			stoppable.throwIfDead();
			unpackToFile(key, FileLibrary.resolveInside(dir, key));
			done++;
			if (listener != null) {
				listener.updateProgress(100f * done / keys.size());
			}
		}
	}

	/**
	 * Lets go of the archive; nothing can be unpacked afterwards.
	 */
	public void close() {
		data = null;
		entries.clear();
	}

	private InputStream open(String key) throws IOException {
		final long[] entry = entries.get(key);
		if (entry == null) {
			throw new IOException("No entry " + key + " in the archive");
		}
		final InputStream raw;
		if (file == null) {
			raw = new ByteArrayInputStream(data, (int) entry[0], (int) entry[1]);
		} else {
			final InputStream in = new FileInputStream(file);
			skipFully(in, entry[0]);
			raw = new LimitedInputStream(in, entry[1]);
		}
		return new InflaterInputStream(new BufferedInputStream(raw));
	}

	/**
	 * Packs the files below dir (at any depth) into a new archive at target, telling the listener
	 * (if any) the percentage done after each file. A failed or stopped pack leaves no target.
	 * 
	 * @throws Stoppable.DeathSignaledException when the stoppable dies in between
	 */
	public static void packDirToFile(File dir, File target, Stoppable stoppable, ProgressListener listener)
			throws IOException {
		final List<File> files = FileLibrary.getDirectoryContent(dir, true, null);
		final String root = dir.getAbsolutePath();
		FileLibrary.ensurePathExists(target);
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
		boolean packed = false;
		try {
			out.write(MAGIC);
			out.writeInt(VERSION);
			int done = 0;
			for (File child : files) {
				stoppable.throwIfDead();
				final String key = child.getAbsolutePath().substring(root.length() + 1).replace(File.separatorChar, '/');
				final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
				final OutputStream deflater = new DeflaterOutputStream(deflated);
				ObjectLibrary.pipeStreams(new FileInputStream(child), deflater, 8192, true);
				out.writeByte(1);
				out.writeUTF(key);
				out.writeLong(deflated.size());
				deflated.writeTo(out);
				done++;
				if (listener != null) {
					listener.updateProgress(100f * done / files.size());
				}
			}
			out.writeByte(0);
			packed = true;
		} finally {
			out.close();
			if (!packed) {
				target.delete();
			}
		}
	}

	/**
	 * Reads no more than a given number of bytes of the stream it wraps.
	 */
	private static final class LimitedInputStream extends FilterInputStream {

		private long left;

		LimitedInputStream(InputStream in, long limit) {
			super(in);
			this.left = limit;
		}

		public int read() throws IOException {
			if (left <= 0) {
				return -1;
			}
			final int b = super.read();
			if (b >= 0) {
				left--;
			}
			return b;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (left <= 0) {
				return -1;
			}
			final int read = super.read(buffer, offset, (int) Math.min(length, left));
			if (read > 0) {
				left -= read;
			}
			return read;
		}

		public long skip(long n) throws IOException {
			final long skipped = super.skip(Math.min(n, left));
			left -= skipped;
			return skipped;
		}

		public int available() throws IOException {
			return (int) Math.min(super.available(), left);
		}
	}
}
