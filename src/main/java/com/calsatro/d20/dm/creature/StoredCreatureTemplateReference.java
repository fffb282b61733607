/*
 * Stored reference to a creature template that also keeps the template's name, module name, image
 * ID and team beside it, and takes its encryption setting from the template. assignTemplate both
 * sets the referenced object and refreshes these values, and syncWithTemplate repeats this from
 * the stored object so the values match the template again after it changes. The setters change
 * only the kept values, not the template.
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

   public StoredCreatureTemplateReference(CreatureTemplate obj) {
      assignTemplate(obj);
   }

   public void setImageID(short imageID) {
      this.imageID = imageID;
   }

   public short getImageID() {
      return imageID;
   }

   public void setCreatureName(String creatureName) {
      this.creatureName = creatureName;
   }

   public String getCreatureName() {
      return creatureName;
   }

   public void setCreatureModuleName(String creatureModuleName) {
      this.creatureModuleName = creatureModuleName;
   }

   public String getCreatureModuleName() {
      return creatureModuleName;
   }

   public void setTeam(byte team) {
      this.team = team;
   }

   public byte getTeam() {
      return team;
   }

   public void assignTemplate(CreatureTemplate obj) {
      assignObject(obj);
      this.creatureName = obj.getName();
      this.creatureModuleName = obj.getModuleName();
      this.imageID = obj.getImageID();
      this.team = obj.getTeam();
      // The encryption setting follows the template's own shouldBeEncrypted answer at the time of
      // assignment.
      setEncrypted(obj.shouldBeEncrypted());
   }

   public void syncWithTemplate() throws IOException, XMLException {
      // IOException and XMLException from the declared throws propagate to the caller, and in that
      // case the kept values are not refreshed.
      assignTemplate(accessObject());
   }

   /**
    * Leaves the kept name, module name, image ID and team at null or zero until assignTemplate is
    * called.
    */
   @Deprecated
   public StoredCreatureTemplateReference() {
   }
}
