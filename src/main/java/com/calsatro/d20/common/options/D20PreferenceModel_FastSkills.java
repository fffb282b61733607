/*
 * Holds a fixed number of fast-skill names, three by default, indexed from 0; the array given here
 * or by setSkills decides how many slots size reports.
 */
package com.calsatro.d20.common.options;

import com.lorbenix.common.logging.LoggingManager;

public class D20PreferenceModel_FastSkills {
	private String [] skills;
	
	private static String [] defaultSkills(){
		return new String []{ "Move Silently", "Hide", "Tumble" };
	}
	public D20PreferenceModel_FastSkills(){
		skills = defaultSkills();
	}
	
	public int size() {
		return skills.length;
	}

	public String accessSkill(int ii) {
		return skills[ii];
	}
	
	public void assignSkill(int index, String skillName){
		// An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
		skills[index] = skillName;
	}
	
	@Deprecated
	public String [] getSkills(){
		return skills;
	}
	
	@Deprecated
	public void setSkills(String [] skills){
		// A null array is not stored; the defaults replace it and the event is logged as severe.
		if(null!=skills)
			this.skills = skills;
		else{
			this.skills = defaultSkills();
			LoggingManager.severe(D20PreferenceModel_FastSkills.class, "Corrected unexpected null skills");
		}
	}
}
