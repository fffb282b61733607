package com.ralvavia.temp_extraction.plugin.feature.model;

import com.calsatro.util.CryptUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entry of a rules library (a trait, an item, a feature behavior, a creature class template,
 * a pool): its name, the source and product it comes from, its ids, and whether it is enabled,
 * editable (not locked), encrypted and changed since it was stored.
 */
public abstract class LibraryObject implements Serializable, CryptUtil.Encryptable {
	private static final long serialVersionUID = 2117652204170716405L;

	private String name;
	private String id;
	private int idInLib;
	private String source = "";
	private String product = "";
	private boolean enabled = true;
	private boolean editable = true;
	private boolean encrypted;
	private transient boolean dirty;

	/**
	 * Called when an object stored before its class was a library entry is read: it gets the
	 * defaults a new entry has.
	 */
	private void readObjectNoData() {
		this.source = "";
		this.product = "";
		this.enabled = true;
		this.editable = true;
	}

	/**
	 * The kind of entry, by which a library keeps its entries apart; by default the class's name.
	 */
	public String getType() {
		return getClass().getSimpleName();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The id in the library's storage; 0 while none is assigned.
	 */
	public int getIdInLib() {
		return this.idInLib;
	}

	public void setIdInLib(int idInLib) {
		this.idInLib = idInLib;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getProduct() {
		return this.product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * A locked entry is not editable.
	 */
	public boolean isEditable() {
		return this.editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public boolean isEncrypted() {
		return this.encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void isDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Whether the other entry stands for the same library entry: another object of the same type,
	 * name and source, names and sources compared ignoring case.
	 */
	public boolean same(LibraryObject other) {
		if (other == null || other == this || !getType().equals(other.getType()))
			return false;
		return equalsIgnoreCase(getName(), other.getName()) && equalsIgnoreCase(getSource(), other.getSource());
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * The enabled, editable, encrypted and dirty flags and the ids are left out.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		LibraryObject other = (LibraryObject) o;
		return Objects.equals(getName(), other.getName()) && Objects.equals(this.source, other.source)
				&& Objects.equals(this.product, other.product);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName(), this.source, this.product);
	}
}
