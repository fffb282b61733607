package com.calsatro.d20.common.serialization.buffer;

import com.calsatro.d20.common.serialization.StateSerializable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads the state of StateSerializables: ints and booleans as they are, strings as
 * their UTF-8 length (-1 for null) and bytes, lists as their size and then each element's
 * serializable ID and state. The types that lists can be read back into are registered by a
 * prototype.
 */
public class StateByteBuffer {
	private static final Map<Integer, StateSerializable> prototypes = new HashMap<Integer, StateSerializable>();

	private final ByteBuffer buffer;

	public StateByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public static void register(StateSerializable prototype) {
		synchronized (prototypes) {
			prototypes.put(prototype.getSerializableId(), prototype);
		}
	}

	public static int getIntSize() {
		return 4;
	}

	public static int getBooleanSize() {
		return 1;
	}

	public static int getStringSize(String value) {
		return 4 + (value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length);
	}

	public static int getSerializableListSize(List<? extends StateSerializable> list) {
		int size = getIntSize();
		for (StateSerializable element : list)
			size += getIntSize() + element.getStateSize();
		return size;
	}

	public void writeInt(int value) {
		buffer.putInt(value);
	}

	public int readInt() {
		return buffer.getInt();
	}

	public void writeBoolean(boolean value) {
		buffer.put((byte) (value ? 1 : 0));
	}

	public boolean readBoolean() {
		return buffer.get() != 0;
	}

	public void writeString(String value) {
		if (value == null) {
			buffer.putInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	public String readString() {
		int length = buffer.getInt();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public void writeSerializableList(List<? extends StateSerializable> list) {
		buffer.putInt(list.size());
		for (StateSerializable element : list) {
			buffer.putInt(element.getSerializableId());
			element.encode(this);
		}
	}

	/**
	 * @throws IllegalStateException for an element of a type that isn't registered
	 */
	@SuppressWarnings("unchecked")
	public <T extends StateSerializable> List<T> readSerializableList() {
		int size = buffer.getInt();
		List<T> list = new ArrayList<T>(size);
		for (int i = 0; i < size; i++) {
			int id = buffer.getInt();
			StateSerializable prototype;
			synchronized (prototypes) {
				prototype = prototypes.get(id);
			}
			if (prototype == null)
				throw new IllegalStateException("No serializable type registered for ID " + id);
			StateSerializable element = prototype.getInstance();
			element.decode(this);
			list.add((T) element);
		}
		return list;
	}
}
