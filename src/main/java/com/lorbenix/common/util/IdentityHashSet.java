package com.lorbenix.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.map.IdentityMap;

/**
 * A set that compares elements by reference, not equals, backed by a commons-collections
 * IdentityMap. Two equal but distinct objects are both kept. Nothing here is synchronized apart
 * from serialization.
 */
public class IdentityHashSet extends AbstractSet implements Set, Cloneable, Serializable {

	/**
	 * The backing map.
	 */
	private transient IdentityMap _map;

	// Dummy value to associate with an Object in the backing Map
	private static final Object PRESENT = new Object();

	/**
	 * Constructs a new, empty set; the backing <tt>IdentityMap</tt> instance has
	 * default capacity and load factor, which is sufficient for small sets.
	 */
	public IdentityHashSet() {
		_map = new IdentityMap();
	}

	/**
	 * Constructs a new set containing the elements in the specified collection.
	 * The <tt>IdentityMap</tt> is created with default load factor and an initial
	 * capacity sufficient to contain the elements in the specified collection.
	 * 
	 * @param c the collection whose elements are to be placed into this set.
	 * @throws NullPointerException if the specified collection is null.
	 */
	public IdentityHashSet(Collection c) {
		// Capacity never goes below 16: 3 elements give 16, and 100 give 100.
		_map = new IdentityMap(Math.max(c.size(), 16));
		addAll(c);
	}

	/**
	 * Constructs a new, empty set; the backing <tt>IdentityMap</tt> instance has
	 * the specified initial capacity (at least 16) and default load factor.
	 * 
	 * @param initialCapacity the initial capacity of the hash map.
	 */
	public IdentityHashSet(int initialCapacity) {
		// Zero or negative requests are raised to 16 as well.
		_map = new IdentityMap(Math.max(initialCapacity, 16));
	}

	/**
	 * Returns an iterator over the elements in this set. The elements are returned
	 * in no particular order.
	 * 
	 * @return an Iterator over the elements in this set.
	 */
	public Iterator iterator() {
		return _map.keySet().iterator();
	}

	/**
	 * Returns the number of elements in this set (its cardinality).
	 * 
	 * @return the number of elements in this set (its cardinality).
	 */
	public int size() {
		return _map.size();
	}

	/**
	 * Returns <tt>true</tt> if this set contains no elements.
	 * 
	 * @return <tt>true</tt> if this set contains no elements.
	 */
	public boolean isEmpty() {
		return _map.isEmpty();
	}

	/**
	 * Returns <tt>true</tt> if this set contains the specified element. More
	 * formally, returns <tt>true</tt> if and only if this set contains an element
	 * <tt>e</tt> such that <tt>o == e</tt>.
	 * 
	 * @param o element whose presence in this collection is to be tested.
	 * @return <tt>true</tt> if this set contains the specified element.
	 */
	public boolean contains(Object o) {
		return _map.containsKey(o);
	}

	/**
	 * Adds the specified element to this set if it is not already present. More
	 * formally, adds the specified element <tt>o</tt> to this set if this set
	 * contains no element <tt>e</tt> such that <tt>o == e</tt>. If this set
	 * already contains the specified element, the call leaves this set unchanged
	 * and returns <tt>false</tt>.
	 * 
	 * @param o element to be added to this set.
	 * @return <tt>true</tt> if the set did not already contain the specified
	 *         element.
	 */
	public boolean add(Object o) {
		// Every stored value is PRESENT, so a null return from put means the element was new.
		return _map.put(o, PRESENT) == null;
	}

	/**
	 * Removes the given element from this set if it is present. More formally,
	 * removes an element <tt>e</tt> such that <tt>o == e</tt>, if the set
	 * contains such an element. Returns <tt>true</tt> if the set contained the
	 * specified element (or equivalently, if the set changed as a result of the
	 * call). (The set will not contain the specified element once the call
	 * returns.)
	 * 
	 * @param o object to be removed from this set, if present.
	 * @return <tt>true</tt> if the set contained the specified element.
	 */
	public boolean remove(Object o) {
		// Only a key that was present maps to PRESENT, so any other return means nothing was
		// removed.
		return (_map.remove(o) == PRESENT);
	}

	/**
	 * Removes all of the elements from this set. The set will be empty after this
	 * call returns.
	 */
	public void clear() {
		_map.clear();
	}

	/**
	 * Returns a shallow copy of this set: the set itself (the elements themselves
	 * are not cloned).
	 * 
	 * @return a shallow copy of this set.
	 */
	public Object clone() {
		try {
			IdentityHashSet newSet = (IdentityHashSet) super.clone();
			// The backing map is cloned too; otherwise adding to the copy would change the
			// original.
			newSet._map = (IdentityMap) _map.clone();
			return newSet;
		} catch (CloneNotSupportedException e) {
			// Unreachable, since this class implements Cloneable.
			throw new InternalError();
		}
	}

	/**
	 * Save the state of this <tt>IdentityHashSet</tt> instance to a stream (that
	 * is, serialize it).
	 * 
	 * @serialData The size of the set (the number of elements it contains) (int),
	 *             followed by all of its elements (each an Object) in no
	 *             particular order.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		// Write out any hidden stuff
		s.defaultWriteObject();

		// Write out size
		s.writeInt(_map.size());

		// Write out all elements
		for (Iterator i = _map.keySet().iterator(); i.hasNext();)
			s.writeObject(i.next());
	}

	/**
	 * Reconstitute the <tt>IdentityHashSet</tt> instance from a stream (that is,
	 * deserialize it).
	 */
	private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// Read in any hidden stuff
		s.defaultReadObject();

		// Read in size
		int size = s.readInt();

		// Create backing map with a minimum capacity of 16
		_map = new IdentityMap(Math.max(size, 16));

		// Read in all elements
		for (int i = 0; i < size; i++) {
			// The map is transient, so it is rebuilt here from the count and elements written by
			// writeObject. A reference repeated within the stream still becomes one element.
			Object e = s.readObject();
			_map.put(e, PRESENT);
		}
	}

	/**
	 * Test code to insure that this set behaves as expected.
	 */
	public static void main(String[] args) {
		IdentityHashSet set = new IdentityHashSet();
		for (int i = 0; i < 5; i++) {
			set.add(new Integer(i));
		}

		Integer testInt = new Integer(25);
		Integer testInt2 = new Integer(25);
		// testInt and testInt2 are equal but distinct objects, so both are added. The repeated add
		// of testInt2 changes nothing, and seven items print.
		set.add(testInt);
		set.add(testInt2);
		set.add(testInt2);

		for (Iterator i = set.iterator(); i.hasNext();) {
			System.out.println("item: " + i.next().toString());
		}
	}

}
