/*
 * Reference to a stored creature template that keeps its own copy of the template's name, module
 * name, image ID and team, and mirrors the template's encryption flag. assignTemplate sets the
 * stored object and fills these fields, and syncWithTemplate reloads the template from storage and
 * refills them.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;

public class StoredCreatureTemplateReference extends StoredObjectRef<CreatureTemplate> {

	private short imageID;
	private String creatureName;
	private String creatureModuleName;
	private byte team;

	public StoredCreatureTemplateReference(CreatureTemplate template){
		assignTemplate(template);
	}

	public void setImageID(short imageID) {
		this.imageID = imageID;
	}

	public short getImageID() {
		return imageID;
	}

	public void setCreatureName(String name) {
		this.creatureName = name;
	}

	public String getCreatureName() {
		return this.creatureName;
	}

	public void setCreatureModuleName(String value) {
		this.creatureModuleName = value;
	}

	public String getCreatureModuleName() {
		return this.creatureModuleName;
	}

	public void setTeam(byte team) {
		this.team = team;
	}

	public byte getTeam() {
		return this.team;
	}
	
	/**
	 * The cached fields reflect the template only as of this call; the setters can change them
	 * independently afterwards.
	 */
	public void assignTemplate(CreatureTemplate template){
		this.assignObject(template);
		this.creatureName = template.getName();
		this.creatureModuleName = template.getModuleName();
		this.imageID = template.getImageID();
		this.team = template.getTeam();
		
		this.setEncrypted(template.shouldBeEncrypted());
	}
	
	/**
	 * Can fail with IO or XML errors while loading the stored template, before any field is
	 * reassigned.
	 */
	public void syncWithTemplate() throws IOException, XMLException{
		CreatureTemplate template = accessObject();
		assignTemplate(template);
	}
	
	/**
	 * No-argument constructor leaves every cached field at its default and assigns no template.
	 */
	@Deprecated
	public StoredCreatureTemplateReference(){}
}
