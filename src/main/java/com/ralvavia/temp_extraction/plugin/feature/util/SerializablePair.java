/*
 * A mutable, serializable pair whose equals and hashCode are both built from its two values,
 * either of which may be null.
 */
package com.ralvavia.temp_extraction.plugin.feature.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together, for instance a feature and its cost in a pool.
 */
public class SerializablePair<F, S> implements Serializable {
	private static final long serialVersionUID = 1L;

	private F fst;
	private S snd;

	public SerializablePair(F fst, S snd) {
		this.fst = fst;
		this.snd = snd;
	}

	public F getFst() {
		return this.fst;
	}

	public void setFst(F fst) {
		this.fst = fst;
	}

	public S getSnd() {
		return this.snd;
	}

	public void setSnd(S snd) {
		this.snd = snd;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Type arguments are erased, so pairs with any type parameters are equal when their values
		// are equal.
		if (!(o instanceof SerializablePair))
			return false;
		SerializablePair<?, ?> other = (SerializablePair<?, ?>) o;
		return Objects.equals(this.fst, other.fst) && Objects.equals(this.snd, other.snd);
	}

	@Override
	public int hashCode() {
		// Changing a value through setFst or setSnd changes this hash, so a pair must not be
		// changed while it is a hash key.
		return Objects.hash(this.fst, this.snd);
	}
}
