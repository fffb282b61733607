/*
 * Every method here has the same shape: it turns one DMRemote call into a RemoteStatement, waits
 * on the inherited invokeServerMethod with a per-call timeout and two flags, and casts any reply
 * to the declared return type. The class declares no fields, so calls share nothing beyond the
 * client given to the superclass. The methods above addDialogToGameLog pass true for both flags,
 * and those from it to the end pass false. Server-side failures are handled method by method. Most
 * are logged and turned into null, -1, false or a plain return, some rethrow an unwrapped
 * IOException or UnknownEntityException, and accessCampaign escalates.
 */
package com.calsatro.d20.pc.transport;

import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.transport.DMRemote;
import com.calsatro.res.ManifestData;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.client.ClientToServerStub;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Client-side proxy for DMRemote. Each method packs its arguments into a RemoteStatement named
 * after the method and passes it to invokeServerMethod. A TransportException from the transport
 * goes straight to the caller. An InvocationTargetException carries whatever the server-side
 * method threw.
 */
public class DMStubOnPC extends ClientToServerStub implements DMRemote {
   /**
    * Only forwards the transport client to ClientToServerStub. No call here can work without it,
    * because every method routes through the inherited invokeServerMethod.
    */
   public DMStubOnPC(TransportClient client) {
      super(client);
   }

   public HandoutData requestHandout(HandoutIdentifier id) throws TransportException {
      try {
         // The method-name string and the Class array must match the server-side signature
         // exactly, or the call cannot be resolved remotely. Renaming a DMRemote method means
         // changing this string too.
         RemoteStatement stmt = new RemoteStatement("requestHandout", new Class[]{HandoutIdentifier.class}, new Object[]{id});
         // The reply is cast to HandoutData with no check. A reply of another type would raise
         // ClassCastException, which the catch below does not handle, because it only catches
         // InvocationTargetException.
         return (HandoutData) this.invokeServerMethod(stmt, 20000L, true, true);
      } catch (InvocationTargetException ex) {
         // getCause unwraps the wrapper, so the log records the exception the remote method itself
         // threw.
         Throwable e = ex.getCause();
         // The server-side exception is logged and swallowed, and the caller receives null in
         // place of the handout.
         LoggingManager.severe(DMStubOnPC.class, "Threw an impossible exception", e);
         return null;
      }
   }

   /**
    * The result is a plain int, so the two failure modes differ. A server-side exception becomes
    * -1, while a null reply escapes as NullPointerException.
    */
   public int rollRequested(Dice dice) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("rollRequested", new Class[]{Dice.class}, new Object[]{dice});
         Integer sum = (Integer) this.invokeServerMethod(stmt, 20000L, true, true);
         // If the server replies with null, unboxing here throws NullPointerException instead of
         // returning.
         return sum;
      } catch (InvocationTargetException ex) {
         Throwable e = ex.getCause();
         LoggingManager.severe(DMStubOnPC.class, "Threw an impossible exception", e);
         // -1 marks a server-side failure, which is only logged and never rethrown. Callers see it
         // as an ordinary return value.
         return -1;
      }
   }

   /**
    * The timeout is -1 here and in most calls that return nothing. The reply of invokeServerMethod
    * is discarded.
    */
   public void initActionRequested(String action, long id) throws TransportException {
      try {
         // The Class array declares Long.TYPE, the primitive long, so it matches a long parameter.
         // The value itself is boxed because an Object array cannot hold primitives.
         RemoteStatement stmt = new RemoteStatement("initActionRequested", new Class[]{String.class, Long.TYPE}, new Object[]{action, new Long(id)});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         // The InvocationTargetException itself is logged, not its cause. The server-side
         // exception therefore appears nested under the wrapper in the trace.
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   public void attackRequested(DeclaredCreatureAttack dca) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("attackRequested", new Class[]{DeclaredCreatureAttack.class}, new Object[]{dca});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * The Class array and the Object array are positional pairs. Long.TYPE goes with the boxed
    * rootID and GenericSkill goes with skill, so reordering one array without the other breaks the
    * match.
    */
   public void skillRequested(long rootID, GenericSkill skill) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("skillRequested", new Class[]{Long.TYPE, GenericSkill.class}, new Object[]{new Long(rootID), skill});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This has the same shape as skillRequested, with the rootID first and then the roll
    * description. Only the method-name string selects a different server method.
    */
   public void savingThrowRequested(long rootID, SavingThrow save) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("savingThrowRequested", new Class[]{Long.TYPE, SavingThrow.class}, new Object[]{new Long(rootID), save});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This follows the rootID-then-object pattern of the two calls above. Failures are logged as
    * the wrapper and then swallowed.
    */
   public void abilityRollRequested(long rootID, AbilityRoll ability) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("abilityRollRequested", new Class[]{Long.TYPE, AbilityRoll.class}, new Object[]{new Long(rootID), ability});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This is the same two-argument layout again. TouchAttack.class must name the declared
    * parameter type, not a subclass's runtime type.
    */
   public void touchAttackRequested(long rootID, TouchAttack attack) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("touchAttackRequested", new Class[]{Long.TYPE, TouchAttack.class}, new Object[]{new Long(rootID), attack});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This is the only call with a single primitive argument. It still needs a one-element Class
    * array holding Long.TYPE.
    */
   public void grappleRequested(long rootID) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("grappleRequested", new Class[]{Long.TYPE}, new Object[]{new Long(rootID)});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * The timeout is 45000, more than twice the 20000 used for handouts and rolls. Unlike the
    * neighbouring void calls, this catch logs the unwrapped cause.
    */
   public void spellRequested(SpellBeingCast spellSummary) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("spellRequested", new Class[]{SpellBeingCast.class}, new Object[]{spellSummary});
         this.invokeServerMethod(stmt, 45000L, true, true);
      } catch (InvocationTargetException ex) {
         Throwable e = ex.getCause();
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", e);
      }

   }

   /**
    * List.class is written literally. The declared parameter type stays List whatever concrete
    * list the caller passes, and the raw type carries no element type.
    */
   public boolean makeMove(List path) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("makeMove", new Class[]{List.class}, new Object[]{path});
         Boolean accepted = (Boolean) this.invokeServerMethod(stmt, 45000L, true, true);
         // A null reply throws NullPointerException on unboxing. A server-side exception returns
         // false, the same value as a refused move.
         return accepted;
      } catch (InvocationTargetException ex) {
         Throwable e = ex.getCause();
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", e);
         return false;
      }
   }

   /**
    * Two Long.TYPE entries are sent, source first and then target. Swapping the arguments would
    * still match the signature and would go unnoticed here.
    */
   public void takeItem(long source, long target) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("takeItem", new Class[]{Long.TYPE, Long.TYPE}, new Object[]{new Long(source), new Long(target)});
         this.invokeServerMethod(stmt, -1L, true, true);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * The date parts travel as four separate Strings in the order title, year, month, day, and each
    * is declared as String.class.
    */
   public ManifestData fetchManifest(String title, String year, String month, String day) throws IOException, TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("fetchManifest", new Class[]{String.class, String.class, String.class, String.class}, new Object[]{title, year, month, day});
         // A successful call returns whatever the server replied, cast to ManifestData. A null
         // reply therefore passes straight through to the caller as null.
         return (ManifestData) this.invokeServerMethod(stmt, 20000L, true, true);
      } catch (InvocationTargetException ex) {
         Throwable e = ex.getCause();
         // Only an IOException from the server reaches the caller. Any other cause is logged and
         // null is returned, so callers must handle null.
         if (e instanceof IOException) {
            throw (IOException) e;
         } else {
            LoggingManager.severe(DMStubOnPC.class, "Threw an impossible exception", e);
            return null;
         }
      }
   }

   /**
    * Short.TYPE declares a primitive short parameter, and new Short boxes the value to fit the
    * Object array.
    */
   public byte[] fetchEntityData(String title, short entityType) throws IOException, UnknownEntityException, TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("fetchEntityData", new Class[]{String.class, Short.TYPE}, new Object[]{title, new Short(entityType)});
         // This waits 600000, thirty times the 20000 given to the handout, roll and manifest
         // requests.
         return (byte[]) this.invokeServerMethod(stmt, 600000L, true, true);
      } catch (InvocationTargetException ex) {
         // The cause is tested against each declared checked type in turn, so an exception that is
         // neither falls through to the log.
         Throwable e = ex.getCause();
         // IOException and UnknownEntityException are unwrapped and rethrown as the declared
         // types. Any other cause is logged and null comes back.
         if (e instanceof IOException) {
            throw (IOException) e;
         } else if (e instanceof UnknownEntityException) {
            throw (UnknownEntityException) e;
         } else {
            LoggingManager.severe(DMStubOnPC.class, "Threw an impossible exception", e);
            return null;
         }
      }
   }

   /**
    * Both flags are false from here to the end of the class. Every call above passes true for
    * both.
    */
   public void addDialogToGameLog(GameLogEntry gle) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("addDialogToGameLog", new Class[]{GameLogEntry.class}, new Object[]{gle});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * Unlike the other void calls, this one declares IOException, so a server-side I/O failure is
    * the one outcome the caller must handle.
    */
   public void uploadFileToGM(String destPath, String fileName, byte[] bytes, String md5, boolean isOverwrite) throws TransportException, IOException {
      try {
         // bytes.getClass() yields byte[].class for the signature. A null array throws
         // NullPointerException here, before anything is sent.
         RemoteStatement stmt = new RemoteStatement("uploadFileToGM", new Class[]{String.class, String.class, bytes.getClass(), String.class, Boolean.TYPE}, new Object[]{destPath, fileName, bytes, md5, Boolean.valueOf(isOverwrite)});
         // The timeout of 120000 is the second longest in the class, after 600000 for
         // fetchEntityData.
         this.invokeServerMethod(stmt, 120000L, false, false);
      } catch (InvocationTargetException ex) {
         Throwable e = ex.getCause();
         // The server's IOException is rethrown with its original type, which satisfies the throws
         // clause without wrapping.
         if (e instanceof IOException) {
            throw (IOException) e;
         }

         // Causes other than IOException are logged only, and the method then returns normally to
         // the caller.
         LoggingManager.severe(DMStubOnPC.class, "Threw an impossible exception", e);
      }

   }

   /**
    * The argument order here is template first, then rootID. This is the reverse of the
    * rootID-first calls above, so both arrays list MapTemplate before Long.TYPE.
    */
   public void createTemplate(MapTemplate template, long rootID) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("createTemplate", new Class[]{MapTemplate.class, Long.TYPE}, new Object[]{template, new Long(rootID)});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This is a single object argument, typed by SpecialAbilityInProgress.class. Failures are
    * logged as the wrapper and then swallowed.
    */
   public void useSpecialAbility(SpecialAbilityInProgress sawl) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("useSpecialAbility", new Class[]{SpecialAbilityInProgress.class}, new Object[]{sawl});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * MapMarker.MarkerKey.class names the nested type, and it must match the nested type the server
    * method declares for its first parameter.
    */
   public void modifyMapMarker(MapMarker.MarkerKey key, MapMarker newMarker) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("modifyMapMarker", new Class[]{MapMarker.MarkerKey.class, MapMarker.class}, new Object[]{key, newMarker});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This call and submitPlayerBroadcastMessage below differ only in the method-name string. Both
    * send one String and discard any reply.
    */
   public void submitPlayerToPlayerTell(String line) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("submitPlayerToPlayerTell", new Class[]{String.class}, new Object[]{line});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * This is the same single-String layout as the tell above, so a typo in either name string
    * would send the line to the wrong server method or to none.
    */
   public void submitPlayerBroadcastMessage(String line) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("submitPlayerBroadcastMessage", new Class[]{String.class}, new Object[]{line});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * Zero-length arrays describe a method with no parameters. Both arrays must stay empty and of
    * equal length.
    */
   public CampaignDefinition accessCampaign() throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("accessCampaign", new Class[0], new Object[0]);
         return (CampaignDefinition) this.invokeServerMethod(stmt, 20000L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
         // Unlike the other calls, a server-side failure here is rethrown as an unchecked
         // exception. This method never returns after such a failure.
         throw new RuntimeException("Failed to accessCampaign", ex);
      }
   }

   /**
    * Because of erasure, List<Long> is declared as plain List.class. Integer.TYPE matches the
    * primitive int for degrees.
    */
   public void rotateCreatures(List<Long> charIDList, int degrees) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("rotateCreatures", new Class[]{List.class, Integer.TYPE}, new Object[]{charIDList, new Integer(degrees)});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * The parameter types match rotateCreatures exactly, so the name string is the only thing that
    * selects this server method over that one.
    */
   public void setCreatureRotation(List<Long> creatureIDList, int newDegrees) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("setCreatureRotation", new Class[]{List.class, Integer.TYPE}, new Object[]{creatureIDList, new Integer(newDegrees)});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }

   /**
    * The wildcard disappears at runtime, so the raw CreatureTemplateChange.class literal is the
    * only form that can describe this parameter.
    */
   public void requestCreatureChange(CreatureTemplateChange<?> change) throws TransportException {
      try {
         RemoteStatement stmt = new RemoteStatement("requestCreatureChange", new Class[]{CreatureTemplateChange.class}, new Object[]{change});
         this.invokeServerMethod(stmt, -1L, false, false);
      } catch (InvocationTargetException ex) {
         LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", ex);
      }

   }
}
