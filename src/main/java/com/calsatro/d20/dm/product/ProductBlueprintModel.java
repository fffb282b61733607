/*
 * Holds everything a product is published from: its ProductHandle, upload state, image and
 * thumbnail paths, a Base64-encoded description, lists of map, creature and handout ids, lists of
 * file paths, the selected rule keys and a teaser. A new blueprint starts with localChanges set,
 * lastUploaded at -1 and every list and set empty. The getters and setters hand over and keep the
 * collections themselves, so a change to a returned list changes the blueprint. Rule keys come
 * from KEYS, and generateRulesMapping pairs each key with the file name at the same index in
 * FILE_NAMES.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.lf.LastUpdatedCellRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProductBlueprintModel {

	static final String CLASSES = "Classes";
	static final String FEATS = "Feats";
	static final String SKILLS = "Skills";
	static final String SPELLS = "Spells";
	static final String MARKERS = "Markers";
	static final String STATS = "Stats";
	static final String STATUS = "Status";

	/**
	 * KEYS and FILE_NAMES are parallel arrays: index i of one belongs with index i of the other,
	 * so both must keep the same length and order.
	 */
	static final String[] KEYS = new String[] { CLASSES, FEATS, SKILLS, SPELLS, MARKERS, STATS, STATUS };
	private static final String[] FILE_NAMES = new String[] { "classes.txt", "feats.txt", "skills.txt", "spells.txt", "markers.zip", "stats.zip", "status.zip" };

	private ProductHandle handle;

	private boolean localChanges;
	private long lastUploaded;

	private String imagePath;

	private String thumbPath;

	private String description;
	private List<String> optionalPaths;

	private List<Short> maps;
	private List<Short> creatures;
	private List<Short> handouts;
	private List<String> flrPaths, ctrPaths, itemPaths;

	private Set<String> rules;
	private ProductTeaserModel teaser;

	@Deprecated
	public ProductBlueprintModel() {
		// Builds a blueprint around a default ProductHandle, whose id is -1 and whose name is "?".
		this(new ProductHandle());
	}

	ProductBlueprintModel(ProductHandle handle) {
		this.handle = handle;
		// A fresh blueprint counts as having changes not yet uploaded.
		this.localChanges = true;

		// -1 marks a blueprint that was never uploaded; isUploaded passes this value to
		// LastUpdatedCellRenderer to decide.
		this.lastUploaded = -1;
		this.imagePath = "";
		this.thumbPath = "";
		this.description = "";
		this.optionalPaths = new ArrayList<>();
		this.maps = new ArrayList<>();
		this.creatures = new ArrayList<>();
		this.handouts = new ArrayList<>();
		this.flrPaths = new ArrayList<>();
		this.ctrPaths = new ArrayList<>();
		this.itemPaths = new ArrayList<>();
		this.rules = new HashSet<>();
		this.teaser = new ProductTeaserModel();
	}

	public ProductHandle getHandle() {
		return this.handle;
	}

	public void setHandle(ProductHandle handle) {
		this.handle = handle;
	}

	public boolean isLocalChanges() {
		return this.localChanges;
	}

	public void setLocalChanges(boolean localChanges) {
		this.localChanges = localChanges;
	}

	boolean isUploaded() {
		return LastUpdatedCellRenderer.isUploaded(this.lastUploaded);
	}

	public long getLastUploaded() {
		return this.lastUploaded;
	}

	public void setLastUploaded(long lastUploaded) {
		this.lastUploaded = lastUploaded;
	}

	public String getImagePath() {
		return this.imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getThumbPath() {
		return this.thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	void pokeDescription(String value) {
		// Stores the text as ObjectLibrary's Base64 encoding of its bytes in the platform default
		// charset, which peekDescription decodes back.
		this.description = ObjectLibrary.base64EncodeBytes(value.getBytes());
	}

	String peekDescription() {
		return new String(ObjectLibrary.base64DecodeString(this.description));
	}

	@Deprecated
	public String getDescription() {
		// Returns the stored encoded form, not the readable text that peekDescription gives.
		return this.description;
	}

	@Deprecated
	public void setDescription(String description) {
		// Takes an already encoded value as is; peekDescription will decode whatever is stored
		// here as Base64.
		this.description = description;
	}

	public List<String> getOptionalPaths() {
		return this.optionalPaths;
	}

	public void setOptionalPaths(List<String> optionalPaths) {
		this.optionalPaths = optionalPaths;
	}

	public List<Short> getMaps() {
		return this.maps;
	}

	public void setMaps(List<Short> maps) {
		this.maps = maps;
	}

	public List<Short> getCreatures() {
		return this.creatures;
	}

	public void setCreatures(List<Short> creatures) {
		this.creatures = creatures;
	}

	public List<Short> getHandouts() {
		return this.handouts;
	}

	public void setHandouts(List<Short> handouts) {
		this.handouts = handouts;
	}

	public List<String> getFlrPaths() {
		return this.flrPaths;
	}

	public void setFlrPaths(List<String> flrPaths) {
		this.flrPaths = flrPaths;
	}

	public List<String> getCtrPaths() {
		return this.ctrPaths;
	}

	public void setCtrPaths(List<String> ctrPaths) {
		this.ctrPaths = ctrPaths;
	}

	public List<String> getItemPaths() {
		return this.itemPaths;
	}

	public void setItemPaths(List<String> itemPaths) {
		this.itemPaths = itemPaths;
	}

	public Set<String> getRules() {
		return this.rules;
	}

	public void setRules(Set<String> rules) {
		this.rules = rules;
	}

	boolean isRuleSelected(String key) {
		return this.rules.contains(key);
	}

	boolean areRulesEmpty() {
		return this.rules.isEmpty();
	}

	static Map<String, String> generateRulesMapping() {
		Map<String, String> mapping;

		mapping = new LinkedHashMap<>();
		// The LinkedHashMap keeps KEYS order, so iteration yields Classes first and Status last;
		// for example Classes maps to classes.txt and Markers to markers.zip.
		for (int i = 0; i < KEYS.length; i++) {
			mapping.put(KEYS[i], FILE_NAMES[i]);
		}

		return mapping;
	}

	public ProductTeaserModel getTeaser() {
		return this.teaser;
	}

	public void setTeaser(ProductTeaserModel teaser) {
		this.teaser = teaser;
	}

	@Override
	public String toString() {
		// Shows the product's name, since ProductHandle.toString returns the name.
		return this.handle.toString();
	}
}
