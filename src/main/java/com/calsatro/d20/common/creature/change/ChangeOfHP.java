/*
 * Carries a creature's current, maximum and temporary hit points as a change for one target and
 * writes them into a creature template, always zeroing the temporary hit points.
 */
package com.calsatro.d20.common.creature.change;

import com.calsatro.d20.common.creature.CreatureTemplate;

public class ChangeOfHP extends CreatureTemplateChange<HPBundle>{

	public ChangeOfHP(long uin, HPBundle hp) {
		super(uin, hp);
	}

	@Override
	protected String formatConfirmation(HPBundle bundle) {
		return "HP = "+bundle.peekHP()+"; Max HP = "+bundle.peekMax();
	}

	@Override
	protected void apply(HPBundle bundle, CreatureTemplate template) {
		template.setHP(bundle.peekHP());
		// If the template rejects the bundle's maximum, the maximum falls back to 1 so the change
		// still completes.
		try{
			template.setHPMax(bundle.peekMax());
		}catch(Exception e){
			template.setHPMax((short)1);
		}
		// The bundle's temporary value is ignored here, even though acquireData captures it.
		template.setHPTemp((short)0);
	}

	@Override
	public HPBundle acquireData(CreatureTemplate template) {
		return new HPBundle(template.getHP(), template.getHPMax(), template.getHPTemp());
	}	
}
