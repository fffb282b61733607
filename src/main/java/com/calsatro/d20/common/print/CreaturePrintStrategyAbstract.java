package com.calsatro.d20.common.print;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.lf.HTMLBuilder;

/**
 * A strategy named by its bare key ("ER"), whose placeholder is that key in "${...}", and which
 * appends its value as HTML.
 */
public abstract class CreaturePrintStrategyAbstract implements CreaturePrintStrategy {

	protected abstract String key();

	protected abstract void parse(HTMLBuilder appender, CreatureTemplate template);

	public final String defineKey() {
		return "${" + key() + "}";
	}

	public final String parseValue(CreatureTemplate template) {
		HTMLBuilder appender = new HTMLBuilder();
		parse(appender, template);
		return appender.conclude();
	}
}
