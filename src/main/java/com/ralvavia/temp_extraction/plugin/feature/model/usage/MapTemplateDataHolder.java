package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.calsatro.d20.common.map.template.MapTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The map templates (burst, cone, line, box) a feature places, each with how many of it may be
 * placed.
 */
public class MapTemplateDataHolder implements Serializable {
	private static final long serialVersionUID = 3372630178834921514L;

	private final Map<MapTemplate, Integer> counts = new LinkedHashMap<MapTemplate, Integer>();

	public List<MapTemplate> getAllTemplates() {
		return new ArrayList<MapTemplate>(this.counts.keySet());
	}

	/**
	 * How many more of the template may be placed; 0 for a template not held.
	 */
	public int findCountFor(MapTemplate template) {
		Integer count = this.counts.get(template);
		return count == null ? 0 : count.intValue();
	}

	/**
	 * One fewer of the template may be placed, down to 0.
	 */
	public void decreaseCountFor(MapTemplate template) {
		int count = findCountFor(template);
		if (count > 0)
			this.counts.put(template, count - 1);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof MapTemplateDataHolder && this.counts.equals(((MapTemplateDataHolder) o).counts));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.counts);
	}
}
