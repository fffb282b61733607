/*
 * Base for serializable changes to a creature template, each holding the target's identifier and a
 * data payload. Subclasses say how to read that payload from a template, how to write it into one,
 * and how to describe it as text. The final public methods call the protected ones with either the
 * stored payload or one freshly read from a given template. A confirmation can therefore show
 * either the change being applied or a template's current state.
 */
package com.calsatro.d20.common.creature.change;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

/**
 * D is bounded to Serializable so the whole change, payload included, can be serialized.
 */
public abstract class CreatureTemplateChange<D extends Serializable> implements Serializable{
	
	private final long targetUIN;
	public long getTargetUIN() {
		return this.targetUIN;
	}
	
	private final D data;
	
	public CreatureTemplateChange(long uin, D data) {
		this.targetUIN = uin;		
		this.data = data;
	}
	
	public abstract D acquireData(CreatureTemplate ct);
	
	public final void apply(CreatureTemplate template) {
		apply(this.data, template);
	}
	
	protected abstract void apply(D data, CreatureTemplate template);
	
	public final String formatConfirmation() {
		return formatConfirmation(this.data);
	}
	
	/**
	 * The template is read through acquireData, so the text reflects the template's state rather
	 * than this change's data.
	 */
	public final String formatConfirmation(CreatureTemplate template) {
		return formatConfirmation(acquireData(template));
	}
	
	protected abstract String formatConfirmation(D data);
}
