package com.ralvavia.temp_extraction.plugin.feature.model.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.common.ObjectLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Something a creature has that gives it features to use: a trait, an item. Its pools hold the
 * features and the charges they draw on; equipping it applies the features of its on-equip pools.
 * Its type ("Trait", "Item") says which library list it belongs to.
 */
public class FeatureTrigger extends LibraryObject implements Comparable<FeatureTrigger> {
	private static final long serialVersionUID = -3105627311436617812L;

	public static final String TYPE_TRAIT = "Trait";
	public static final String TYPE_ITEM = "Item";

	private String type;
	private String tab = "";
	private byte level;
	private String description = "";
	private String longDescription = "";
	private String shortDescription = "";
	private String useType;
	private boolean equipped;
	private boolean synchronizedWithLibrary;
	private boolean modified;
	private List<Pool> pools = new ArrayList<Pool>();

	/**
	 * A trigger made without a type is a trait.
	 */
	public FeatureTrigger() {
		this(TYPE_TRAIT);
	}

	protected FeatureTrigger(String type) {
		this.type = type;
	}

	/**
	 * Called when an object stored before its class was a feature trigger is read: it gets the
	 * defaults a new trigger has.
	 */
	private void readObjectNoData() {
		this.type = TYPE_TRAIT;
		this.tab = "";
		this.description = "";
		this.longDescription = "";
		this.shortDescription = "";
		this.pools = new ArrayList<Pool>();
	}

	/**
	 * A trigger read from a file written before it had a type is a trait.
	 */
	@Override
	public String getType() {
		return null == this.type ? TYPE_TRAIT : this.type;
	}

	/**
	 * The category it is listed under.
	 */
	public String getTab() {
		return this.tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public byte getLevel() {
		return this.level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLongDescription() {
		return this.longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/**
	 * The name of the pool usage type it is used by, when it has one use type.
	 */
	public String getUseType() {
		return this.useType;
	}

	public void setUseType(String useType) {
		this.useType = useType;
	}

	public boolean isEquipped() {
		return this.equipped;
	}

	public void setEquipped(boolean equipped) {
		this.equipped = equipped;
	}

	/**
	 * The live list; a trigger read from a file written before it had pools gets an empty one.
	 */
	public List<Pool> getPools() {
		if (null == this.pools)
			this.pools = new ArrayList<Pool>();
		return this.pools;
	}

	/**
	 * Changing the pools marks the trigger modified.
	 */
	public void setPools(List<Pool> pools) {
		this.pools = pools;
		poolsChanged();
	}

	public void addPool(Pool pool) {
		getPools().add(pool);
		poolsChanged();
	}

	private void poolsChanged() {
		this.modified = true;
		this.synchronizedWithLibrary = false;
	}

	/**
	 * Whether it was brought up to date with a library entry and its pools were not changed since.
	 */
	public boolean isSynchronized() {
		return this.synchronizedWithLibrary;
	}

	/**
	 * Whether its pools were changed since it was made or last brought up to date.
	 */
	public boolean isModified() {
		return this.modified;
	}

	/**
	 * Takes the library entry's properties and pools. A pool of the same name and usage type that
	 * this one has keeps its remaining charges (see Pool.syncProperties); the others are copies.
	 */
	public void syncPropertiesFrom(FeatureTrigger from) {
		setSource(from.getSource());
		setProduct(from.getProduct());
		setEnabled(from.isEnabled());
		setEditable(from.isEditable());
		setEncrypted(from.isEncrypted());
		this.tab = from.tab;
		this.level = from.level;
		this.description = from.description;
		this.longDescription = from.longDescription;
		this.shortDescription = from.shortDescription;
		this.useType = from.useType;
		List<Pool> synced = new ArrayList<Pool>();
		for (Pool pool : from.getPools()) {
			Pool own = null;
			for (Pool candidate : getPools())
				if (candidate.compareNameAndType(pool))
					own = candidate;
			if (own == null)
				own = (Pool) ObjectLibrary.deepCloneUsingSerialization(pool);
			else
				own.syncProperties(pool);
			synced.add(own);
		}
		this.pools = synced;
		this.synchronizedWithLibrary = true;
		this.modified = false;
	}

	/**
	 * By level, then by name ignoring case.
	 */
	@Override
	public int compareTo(FeatureTrigger other) {
		if (this.level != other.level)
			return this.level < other.level ? -1 : 1;
		return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getName()), String.valueOf(other.getName()));
	}

	/**
	 * Equipped state and pools' charges are left out; type, tab, level and texts count.
	 */
	@Override
	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		FeatureTrigger other = (FeatureTrigger) o;
		return Objects.equals(this.type, other.type) && Objects.equals(this.tab, other.tab) && this.level == other.level
				&& Objects.equals(this.description, other.description) && Objects.equals(this.longDescription, other.longDescription);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(this.type, this.tab, this.level);
	}

	@Override
	public String toString() {
		return getName();
	}
}
