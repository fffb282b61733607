package com.calsatro.d20.common.creature;

/**
 * Makes new creature templates.
 */
public final class CreatureTemplateFactory {

	private CreatureTemplateFactory() {
	}

	/**
	 * A template with the defaults of a new creature (abilities 10, 1 hit point, medium size)
	 * under the given name.
	 */
	public static CreatureTemplate create(String name) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		return template;
	}
}
