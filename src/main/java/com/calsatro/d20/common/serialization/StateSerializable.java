package com.calsatro.d20.common.serialization;

import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

/**
 * An object that writes its state to a StateByteBuffer and reads it back, in the same order.
 */
public interface StateSerializable {
	public void encode(StateByteBuffer buffer);

	public void decode(StateByteBuffer buffer);

	/**
	 * @return the number of bytes encode writes
	 */
	public int getStateSize();

	/**
	 * @return the ID of the type on the wire, unique among the types
	 */
	public int getSerializableId();

	/**
	 * @return a new, empty object of the type, for decode to fill
	 */
	public StateSerializable getInstance();
}
