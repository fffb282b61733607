/*
 * Runs the game-master side of a networked tabletop session. init_PreContent builds these in a
 * fixed order: the image resource server, the stored-object library, the game model, the item
 * catalog, the handout memory and the rule libraries. init_PostContent then starts the transport
 * server and wires the channel multicaster and connection listener to it. Rolls, attacks, spells,
 * initiative actions, item pickups and ability edits enter through the recognize and action
 * methods, which change the GameModel, add a game log entry and forward results to connected
 * clients through the ChannelBoxMulticaster. The list and add methods for stored maps, creatures,
 * handouts, plugins and rule entries wrap StoredObjectManager per category and refuse to run on
 * the event thread. Most collaborators are fields that stay null until the init step or UI builder
 * assigns them, and on shutdown the game state, item catalog and handout memory are written back,
 * with backups of the previous files.
 */
package com.calsatro.d20.dm;

import com.ralvavia.plugin.api.ImageImportService;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.Console_CreatureClassTemplateLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.feature.Console_SpellFeatureLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.Console_TraitLibrary;
import com.ralvavia.temp_extraction.plugin.feature.model.behavior.StoredFeatureBehaviorReference;
import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;
import com.ralvavia.temp_extraction.plugin.feature.service.library.behavior.FeatureBehaviorLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.CreatureClassTemplateLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.CommonDataSyncManager;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.FeatureTriggerLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.FeatureBehaviorManager_DM;
import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.GameTimeView;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.DecisionVC_EditSpecialAbility;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.dice.TouchAttackListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.lf.RelaxedButtonGroup;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_FindCreature;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.plugin.StoredPluginReference;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathConditionRule.DeathCondition;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.common.util.XMLUtil;
import com.calsatro.d20.dm.actioncard.ResolveAttackCard;
import com.calsatro.d20.dm.console.Console_Draw;
import com.calsatro.d20.dm.console.Console_MapMarker_Judge;
import com.calsatro.d20.dm.console.Console_Story;
import com.calsatro.d20.dm.console.MapPropertiesWRP;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.console.creature.Console_CreatureTemplate_GM;
import com.calsatro.d20.dm.console.creature.DecisionVC_ApplyEffect;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_ColorPainter;
import com.calsatro.d20.dm.console.mapeditor.Console_ImageScaler;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_TilePainter;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.creature.menu.JudgeMenu_Creature_Main;
import com.calsatro.d20.dm.decision.DecisionVC_CreaturePickupItem;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.dm.dlc.MarketplaceLoginWRP;
import com.calsatro.d20.dm.game.ActiveEffectsGump;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlayMonitor;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.game.event.SendGameTask;
import com.calsatro.d20.dm.gamelog.DMGameLogInputController;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.init.DMRosterInitControl;
import com.calsatro.d20.dm.init.DMRosterStandbyControl;
import com.calsatro.d20.dm.item.Console_ItemLibrary;
import com.calsatro.d20.dm.item.ItemCatalogModel;
import com.calsatro.d20.dm.map.BroadcastArea;
import com.calsatro.d20.dm.map.CombatToggleArea;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.map.ToggleFogOfWarArea;
import com.calsatro.d20.dm.map.ToggleRollVisibilityArea;
import com.calsatro.d20.dm.map.ToggleScaleArea;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.menu.map.SynchronizePlayerMapFocusTask;
import com.calsatro.d20.dm.options.Console_DMOptions;
import com.calsatro.d20.dm.options.CustomDefenseMVC;
import com.calsatro.d20.dm.options.D20OptionsControlPanel_DM;
import com.calsatro.d20.dm.options.D20PreferenceModel_AdditionalRules;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
import com.calsatro.d20.dm.options.MapTemplateCommands_DM;
import com.calsatro.d20.dm.options.ModifyTimeGump;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.calsatro.d20.dm.transport.BridgeFromPC;
import com.calsatro.d20.dm.transport.DMAuthenticator;
import com.calsatro.d20.dm.transport.MasterConnectionListener;
import com.calsatro.d20.dm.transport.PCStubOnDM;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESServer;
import com.calsatro.res.server.RESServerImpl;
import com.calsatro.storedobject.StoredObjectManager;
import com.calsatro.storedobject.UnknownReferenceException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.NameCollisionException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The class is final. It fills in the AbstractApp hooks for the game-master role and also serves
 * as the ImageImportService and as a resource-refresh receiver, passing each refresh on to every
 * menu gump that implements RecognizesResourceRefresh.
 */
public final class DM extends AbstractApp<D20PreferencesModel_DM> implements RecognizesResourceRefresh, ImageImportService {


	/**
	 * MASK_ALL, MASK_FOW and MASK_NONE hold three distinct ints, 0, -1 and Integer.MAX_VALUE, so
	 * plain equality tells them apart.
	 */
	public static int MASK_ALL = 0;

	public static int MASK_FOW = -1;

	public static int MASK_NONE = Integer.MAX_VALUE;


	/**
	 * Built in init_PreContent with the authenticator and bridge, but it only listens after
	 * init_PostContent calls startup. The client-key lookups below read its current connections.
	 */
	private TransportServer transportServer;
	/**
	 * Handed to the TransportServer constructor together with the authenticator and the PCStubOnDM
	 * stub class.
	 */
	private BridgeFromPC bridge;

	/**
	 * Created in initRES before the stored objects, because resolveDLCKey reads the judge's key
	 * from it through getDLCKey. It also holds the per-user crypt packets and the image cache that
	 * the clear methods empty.
	 */
	private RESServerImpl resServer;
	/**
	 * Wraps resServer, so it is built only after initRES has succeeded.
	 */
	private ImageProvider imageProvider;
	
	/**
	 * Stays null until the start of init_PostContent. Sound, game log and game sends reach clients
	 * only through it.
	 */
	private ChannelBoxMulticaster channelMulticaster;

	/**
	 * Package-visible. It is assigned in buildContent_Maps and read by most map, initiative and
	 * broadcast methods, which therefore need the content to be built first.
	 */
	DMManyMapView mapsView;
	/**
	 * Replaced as a whole by initGameModel and written to the game state file by saveGameState on
	 * shutdown.
	 */
	private GameModel gameModel;
	/**
	 * Final and built in the constructor, so it exists before any init step. init_PostContent
	 * bridges it to the MasterConnectionListener.
	 */
	private final DMAuthenticator authenticator;

	/**
	 * Created first in init_PreContent and registered as a game round listener once the game model
	 * exists.
	 */
	private Time time;
	
	/**
	 * Loaded by loadItems, which falls back to an empty catalog, and written back by saveItems on
	 * shutdown.
	 */
	private ItemCatalogModel itemCatalog;

	/**
	 * Read by init_PostContent as the listening port, so assignServerPort must run before that.
	 * Until then it holds the int default 0.
	 */
	private int serverPort;
	
	/**
	 * Set by initStoredObjects. Every stored-object list, add and refresh method below goes
	 * through it.
	 */
	private StoredObjectManager storedObjManager;

	/**
	 * Kept from buildMVC_OptionsControlPanel as well as returned to the caller.
	 */
	private D20OptionsControlPanel_DM optionsPanel;

	/**
	 * Built and initialised in init_PreContent. prepareForKeyEvent checks it for null before
	 * clearing its target.
	 */
	private JudgeMenu_Creature_Main creatureMenu;
	
	/**
	 * Built lazily by the synchronized accessBroadcast, so only one instance is ever created.
	 */
	private BroadcastArea broadcastArea;
	
	/**
	 * Read in init_PreContent and written back on shutdown.
	 */
	private HandoutMemory handoutMemory;
	
	/**
	 * Assigned in defineAdditionalGumps next to the active effects gump.
	 */
	private DownloadedContentGump myContentGump;

	/**
	 * Set only by preventPlayerConnections and never cleared. validateLicenseContent reads it when
	 * deciding whether to throw.
	 */
	private boolean playerConnectionsPrevented;

	/**
	 * The four rule-library services are created at the end of init_PreContent, after the
	 * stored-object manager exists.
	 */
	private FeatureTriggerLibraryService_DM featureTriggerLibrary;
	private FeatureBehaviorLibraryService_DM featureBehaviorLibrary;
	private CreatureClassTemplateLibraryService_DM creatureClassTemplateLibrary;
	private FeatureBehaviorManager_DM featureBehaviorManager;
	/**
	 * Created with the instance, so it is available before any init step runs.
	 */
	private final CommonDataSyncManager commonDataSyncManager = new CommonDataSyncManager();
	/**
	 * The library ids handed out in this session (see generateID).
	 */
	private final Set<Integer> libraryIDs = new HashSet<>();
	/**
	 * The string goes to AbstractApp unchanged. Only the authenticator is built here, and every
	 * other collaborator waits for its init step.
	 */
	public DM() {
		super("d20Pro.GM");
		authenticator = new DMAuthenticator();
	}
	
	public void preventPlayerConnections() {
		// One-way switch: no method in the class sets the flag back to false.
		this.playerConnectionsPrevented = true;
	}
	
	public boolean arePlayerConnectionsPrevented() {
		return this.playerConnectionsPrevented;
	}
	
	@Override
	public String accessRole() {
		// Fixed role name, the same for every session of this application.
		return "Judge";
	}
	
	/**
	 * This goes through accessStoredHandouts, so it must not be called on the event thread. It
	 * throws when no stored handout matches the identifier.
	 */
	public HandoutData provideHandoutData(HandoutIdentifier hi) throws UserVisibleException {
		// Linear scan over all stored handouts. The first reference whose id equals the
		// identifier's id wins.
		List<StoredHandoutReference> handouts = accessStoredHandouts();
		for (StoredHandoutReference shRef : handouts) {
			if (shRef.accessID() == hi.getID())
				return new HandoutData(shRef.accessTemplate());
		}
		
		// Thrown when the scan finds no match, including when the handout list is empty.
		throw new UserVisibleException("Handout not found: " + hi);
	}
	
	/**
	 * This assumes every client ID is a LogonID; anything else throws ClassCastException.
	 */
	public static String resolveUsername(ClientKey ck) {
		// Static so it can be used without an instance. resolveAllPlayerUsernames and
		// accessClientKey both rely on it.
		return ((LogonID)ck.getClientID()).getUsername();
	}
	
	public List<String> resolveAllPlayerUsernames() {
		// One username per connected client, in the order getClientKeys returns them. The list is
		// presized, duplicates are kept as they come, and an empty client list yields an empty
		// list.
		List<ClientKey> clients = this.transportServer.getClientKeys();
		ArrayList<String> ret = new ArrayList<>( clients.size() );
		for (ClientKey ck : clients) {
			ret.add( resolveUsername(ck) );
		}
		
		return ret;
	}
	
	@Override
	public final String getPath() {
		// Returns the constant "dm/" defined below.
		return PATH;
	}

	@Override
	protected final void validateLicenseContent() throws InitializationException {
		// Starts false and becomes true only when the verified PRODUCT value matches one of the
		// accepted product names.
		boolean safeLicense = false;
		// Check:
		// - key.length is even if truth is true.
		LicenseVerifier verifier = LicenseVerifier.getInstance();

		final String productKey = "PRODUCT";
		final LicenseVerifier.KeyValueVerification productVerification = verifier.verify(productKey);
		if (productVerification.truth == (productVerification.key.length() % 2 == 0)) {
			verifier.verify(productVerification);

			// Check:
			// - value.length is a multiple of three if truth is false.
			if (productVerification.value != null && productVerification.truth == (productVerification.value.length() % 3 != 0)) {

				final String product = productVerification.value;
				// Three product values are accepted outright. The two trial values also depend on
				// the system properties read below.
				if (product.equals("d20Pro_Full")) {
					safeLicense = true;
				}
				else if (product.equals("D20_DM")) {
					safeLicense = true;
				}
				else if (product.equals("D20_DM_AND_PC")) {
					safeLicense = true;
				}
				else if (product.equals("d20Pro_Trial") || product.equals("D20_DM_AND_PC_TRIAL")) {
					// A missing or non-numeric TrialSuccessTS makes Long.parseLong throw
					// NumberFormatException. That exception leaves this method as it is, not as an
					// InitializationException.
					String sTimeStamp = System.getProperty("TrialSuccessTS");
					String sBogusNumber = System.getProperty("TrialSuccessTS2");
					boolean booleanValue = Boolean.valueOf(System.getProperty("TrialSuccessTS3"));
					boolean validTrialTime =
                            Long.parseLong(sTimeStamp) % 4 == 0 && booleanValue ||
                                    Math.abs(Long.parseLong(sTimeStamp) % 4) > 0 && !booleanValue;

					if (!validTrialTime) {

						throw new InitializationException("Trial license could not be verified.");
					}

					safeLicense = true;
				}
			}
		}

		// Throws only when no product was accepted and player connections have not been prevented.
		// Either condition alone is enough to return normally.
		if (!safeLicense && !this.playerConnectionsPrevented)
			throw new InitializationException("Invalid PRODUCT specified in license file.");
	}
	
	/**
	 * Root folder of the GM side, returned by getPath.
	 */
	public static final String PATH = "dm/";

	/**
	 * Category keys for StoredObjectManager. Each list, add and refresh method below passes
	 * exactly one of them, so a stored object is found only under the key it was added with.
	 */
	public static class StoredCategory {
		public static final String MAPS = "maps";
		public static final String CREATURE = "creature";
		public static final String HANDOUT = "handout";
		public static final String PLUGIN = "plugin";
		public static final String FEATURE_TRIGGER = "trigger";
		public static final String FEATURE_BEHAVIOR = "behavior";
		public static final String CREATURE_CLASS_TEMPLATE = "creatureclasstemplate";
	}

	/**
	 * Takes the raw HashMap as CampaignBootstrap_DM returns it. It needs resServer to be assigned,
	 * so initRES calls it right after construction.
	 */
	private void initResRules() throws IOException, UnknownEntityException {
		final HashMap lvByCategory = CampaignBootstrap_DM.defineResRulesCategory();
		resServer.initializeManuallySpecifiedCategory(lvByCategory);
	}

	private void initRES() throws InitializationException {
		// Runs before the RES server is built, so a corrected classes file is on disk before the
		// manually specified category is initialised.
		fixClassTypos();

		try {
			// Local subclass. Encoded names pass whatever their extension, and all other names
			// fall back to the base image filter.
			class RESImageFilenameFilter extends D20LF.ImageFilenameFilter {
				@Override
				public boolean accept(File dir, String filename) {
					if (CryptUtil.isEncoded(filename))
						return true;

					return super.accept(dir, filename);
				}
			}

			// The filter also accepts encoded file names regardless of extension. The image shaper
			// preference is applied only after the rules category is initialised.
			this.resServer = new RESServerImpl(accessCampaign().getRES(), (short) 512, false, new RESImageFilenameFilter(), accessUsername(), buildCryptPacket());
			// The rules category is initialised first, then the shaper preference is applied. A
			// failure in either step surfaces below as one InitializationException.
			initResRules();

			// Apply preference by poking RES with current shaper.
			this.resServer.pokeImageShaper(accessPreferences().peekImageShaper());
		} catch (Exception e) {
			// Wraps every exception, checked or not, so callers see only an
			// InitializationException with the cause attached.
			throw new InitializationException("Failed to initialize RES", e);
		}
	}

	/**
	 * Lines are rewritten in place. The file is written back only when the read succeeded and at
	 * least one line actually changed. A failed read leaves lines null and writes nothing.
	 */
	private void fixClassTypos() {
		// Relative path, resolved against the working directory of the process.
		File classFile = new File("dm/res/ManuallySpecified/classes.txt");
		String[] lines = null;
		boolean created = false;
		try {
			lines = FileLibrary.readLinesFromFile(classFile, '\uffff');

			// Walks the lines from last to first. Each line is fixed on its own, so the order does
			// not change the result, and an empty file means no iterations and no write.
			for (int i = lines.length; i > 0; ) {
				i--;

				final String key = "CreatureClass=";
				// The key contains no regex metacharacters, so replaceAll matches it literally.
				final String corrected = lines[i].replaceAll(key + "Sorceror", key + "Sorcerer");
				// Example: "CreatureClass=Sorceror" becomes "CreatureClass=Sorcerer", the strings
				// differ, so the change is logged and the flag is raised. A line already spelled
				// correctly is left untouched.
				if (!lines[i].equals(corrected)) {
					LoggingManager.info(DM.class, "Fixed Sorcerer typo in: " + lines[i]);
					// The flag only ever goes from false to true, so one fix anywhere in the file
					// is enough to trigger the write.
					created = true;
					lines[i] = corrected;
				}
			}
		} catch (IOException ioe) {
			// A read failure is only logged, and startup goes on with the file as it was.
			LoggingManager.warn(DM.class, "Failed to read lines from: " + classFile.getAbsolutePath());
		}
		if (created && null != lines) {
			try {
				FileLibrary.writeLinesToFile(lines, classFile);
			} catch (IOException ioe) {
				// A write failure is likewise only logged. The file keeps its old content, so the
				// next start finds the same lines and tries again.
				LoggingManager.warn(DM.class, "Failed to write lines to: " + classFile.getAbsolutePath());
			}
		}
	}

	/**
	 * The version is committed only after both upgrade steps succeed. If either one throws, the
	 * old version stays on disk and the upgrade runs again on the next start.
	 */
	private void upgradeCampaign(File storedRoot, String version, String previousVersion) throws Exception {
		CampaignBootstrap_DM dmCampaign = accessCampaignConcrete();

		// Handouts are upgraded before items, both against the same campaign object.
		UpgradeLegacyHandoutsLogic.process(dmCampaign);

		UpgradeLegacyItemsLogic.process(dmCampaign);

		StoredObjectManager.commitUpgradedVersion(storedRoot, version);
	}

	public final CampaignBootstrap_DM accessCampaignConcrete() {
		// Assumes the campaign built by AbstractApp is a CampaignBootstrap_DM. Any other type
		// throws ClassCastException here.
		return (CampaignBootstrap_DM) accessCampaign();
	}

	private void initStoredObjects(BlockerView appBlockerView) throws InitializationException {
		try {
			CampaignBootstrap_DM dmCampaign = accessCampaignConcrete();

			File storedRoot = dmCampaign.getStored();
			String version = D20.VERSION;
			// Read from the stored folder before any upgrade, so it reflects what the last run
			// committed.
			String previousVersion = StoredObjectManager.detectVersionOnFileSystem(storedRoot);
			// A null previous version means there is nothing stored yet, so no upgrade is
			// attempted. An upgrade runs only when the stored version differs from D20.VERSION.
			if (previousVersion != null && !previousVersion.equals(version))
				upgradeCampaign(storedRoot, version, previousVersion);

			// Initialised only after any upgrade has committed the new version. It receives
			// whatever resolveDLCKey returns, and that call may block on the login dialog.
			this.storedObjManager = StoredObjectManager.init(storedRoot, version, resolveDLCKey(appBlockerView));
		} catch (Exception e) {
			// Any failure, from version detection, upgrade, key resolution or init, becomes one
			// InitializationException.
			throw new InitializationException("Unable to initialize the Stored Object sub-system.", e);
		}
	}

	/**
	 * This keeps prompting for the Marketplace password until a key is found. A failed connection
	 * shows an error and asks again. Only cancelling breaks out, and then the method returns null,
	 * so the stored objects start without a DLC key.
	 */
	private String resolveDLCKey(BlockerView appBlockerView) {
		String key = getDLCKey();
		while (null == key) {
			MarketplaceLoginWRP loginWRP = MarketplaceLoginWRP.buildForStartup(this);
			loginWRP.showDialog(appBlockerView);
			try {
				ContentMarketplaceWRP.connectToWriteDLCKeyFile(this, loginWRP.extractPassword(), appBlockerView);
				// The key file was just written, so the crypt packet is rebuilt and registered
				// before getDLCKey looks again. Without this step the key stays null and the loop
				// asks once more.
				updateDecryptKey();
				key = getDLCKey();
			} catch (UserCancelledException uce) {
				D20LF.Dlg.showInfo(appBlockerView, "If you have never downloaded Marketplace content you may safely ignore this message.\n\nIf you have downloaded from the Marketplace and any of your images show as lock icons, please connect to the Internet, restart d20Pro, and supply your password.");
				return null;
			} catch (Exception e) {
				// After the error dialog the key is still null, so the loop shows the login dialog
				// again.
				D20LF.Dlg.showError(appBlockerView, "Failed to access Marketplace", e);
			}
		}
		return key;
	}

	public DMAuthenticator accessAuthenticator() {
		return this.authenticator;
	}

	@Override
	protected final void init_PreContent(BlockerView appBlockerView) throws InitializationException {
		super.init_PreContent(appBlockerView);
		// Time is created first. It is registered with the game model further down, once that
		// model exists.
		this.time = new Time(this);
		// RES comes before the stored objects, because resolveDLCKey reads the key through
		// resServer.
		initRES();
		
		// Any version upgrade of the campaign runs inside this step, before the manager is
		// initialised.
		initStoredObjects(appBlockerView);

		init_GameCategory(appBlockerView);

		// Copies the power attack and death condition preferences into the shared AdditionalRules,
		// which explainCreatureCondition later reads.
		applyAdditionalRules();

		// Read here and written back in shutdown.
		this.handoutMemory = HandoutMemory.read(this);

		bridge = new BridgeFromPC(this);
		// Built here but not started. init_PostContent adds the connection listener and calls
		// startup.
		this.transportServer = new TransportServer(authenticator, bridge, PCStubOnDM.class);

		// Needs resServer, so it follows initRES.
		this.imageProvider = new DMImageProvider(this.resServer);
		// The game model must exist before addGameRoundListener below and before any creature or
		// initiative method runs. loadItems follows it.
		initGameModel(appBlockerView);
		loadItems();
		this.gameModel.addGameRoundListener(time);

		// The creature menu is built and then initialised in a separate call. accessCreatureMenu
		// hands out its menus afterwards.
		this.creatureMenu = new JudgeMenu_Creature_Main(this);
		this.creatureMenu.initialize();

		// The rules libraries read their stored entries here, off the event thread.
		this.featureTriggerLibrary = new FeatureTriggerLibraryService_DM(this);
		this.featureBehaviorLibrary = new FeatureBehaviorLibraryService_DM(this);
		this.creatureClassTemplateLibrary = new CreatureClassTemplateLibraryService_DM(this);
		// Created last of the four rule services.
		this.featureBehaviorManager = new FeatureBehaviorManager_DM(this);
	}

	@Override
	public FeatureTriggerLibraryService_DM accessFeatureTriggerLibrary() {
		return this.featureTriggerLibrary;
	}

	@Override
	public FeatureBehaviorLibraryService_DM accessFeatureBehaviorLibrary() {
		return this.featureBehaviorLibrary;
	}

	@Override
	public CreatureClassTemplateLibraryService_DM accessCreatureClassTemplateLibrary() {
		return this.creatureClassTemplateLibrary;
	}

	@Override
	public FeatureBehaviorManager_DM accessFeatureBehaviorManager() {
		return this.featureBehaviorManager;
	}

	public CommonDataSyncManager accessCommonDataSyncManager() {
		return this.commonDataSyncManager;
	}

	/**
	 * The lowest library id not handed out in this session.
	 */
	public synchronized int generateID() {
		// Starts at 1 and climbs until Set.add succeeds. Example: with 1, 2 and 4 in use, 1 and 2
		// are rejected, and 3 is returned and recorded. Ids freed earlier are reused first.
		int id = 1;
		while (!this.libraryIDs.add(id))
			id++;
		return id;
	}

	public synchronized void freeID(int id) {
		// Removing an id that was never handed out is a no-op. A freed id is the next one
		// generateID returns if it is now the lowest free one.
		this.libraryIDs.remove(id);
	}

	@Override
	public FixedTabGumpSection[] defineRulesLibrary() {
		// Three rule consoles with one section name each, paired by index, in the same order that
		// refreshRulesConsoles and accessRulesConsoles use.
		return FixedTabGump.buildSections(
				new Console_Abstract[] {new Console_TraitLibrary(this), new Console_SpellFeatureLibrary(this), new Console_CreatureClassTemplateLibrary(this)},
				new String[] {"libraryItem", "libraryItem", "libraryItem"});
	}

	/**
	 * Reloads the tables of the rules library consoles.
	 */
	public void refreshRulesConsoles() {
		// Looks each console up by class in the rules library built from defineRulesLibrary.
		FixedTabGump rules = accessMenu().accessRulesLibrary();
		rules.accessConsole(Console_TraitLibrary.class).reloadTable();
		rules.accessConsole(Console_SpellFeatureLibrary.class).reloadTable();
		rules.accessConsole(Console_CreatureClassTemplateLibrary.class).reloadTable();
	}

	/**
	 * Blocks the rules library consoles while a long library change runs.
	 */
	public void blockRulesConsoles() {
		// Each call should be matched by removeBlockRulesConsoles. Both walk the same three
		// consoles from accessRulesConsoles.
		for (FxReplaceableSceneParent console : accessRulesConsoles())
			console.addBlocking();
	}

	public void removeBlockRulesConsoles() {
		for (FxReplaceableSceneParent console : accessRulesConsoles())
			console.removeBlocking();
	}

	private FxReplaceableSceneParent[] accessRulesConsoles() {
		FixedTabGump rules = accessMenu().accessRulesLibrary();
		// Builds a fresh array on each call, in trait, spell feature, class template order.
		return new FxReplaceableSceneParent[] {rules.accessConsole(Console_TraitLibrary.class), rules.accessConsole(Console_SpellFeatureLibrary.class),
				rules.accessConsole(Console_CreatureClassTemplateLibrary.class)};
	}

	/**
	 * This rebuilds the packet from the key file and registers it with RES under the current user.
	 * It is called after the Marketplace writes the key file, so getDLCKey can see the new key.
	 */
	public void updateDecryptKey() {
		// The packet is read again from the key file each time, so a key written since startup is
		// picked up.
		CryptPacket packet = buildCryptPacket();
		this.resServer.putClientKey(accessUsername(), packet);
	}

	/**
	 * This never throws. Any failure yields a packet with a null key, which still carries the
	 * username when it was resolved.
	 */
	private CryptPacket buildCryptPacket() {
		// Stays null until the license USERNAME value passes both checks. The catch below reuses
		// whatever it holds at the time of failure.
		String username = null;
		try {
			LicenseVerifier verifier = LicenseVerifier.getInstance();

			final String usernameKey = "USERNAME";
			final LicenseVerifier.KeyValueVerification usernameVerification = verifier.verify(usernameKey);
			// Check:
			// - key.length is even if truth is true.
			if (usernameVerification.truth == (usernameVerification.key.length() % 2 == 0)) {
				verifier.verify(usernameVerification);

				// Check:
				// - value.length is a multiple of three if truth is false.
				if (usernameVerification.value != null && usernameVerification.truth == (usernameVerification.value.length() % 3 != 0)) {
					username = usernameVerification.value;
				}
			}

			// The throw is caught by the handler below, so a missing username ends in a packet
			// where both key and username are null.
			if (username == null)
				throw new VerificationException("Invalid USERNAME specified in license file.");

			// The key file location depends on the username.
			File keyFile = D20.getDLCKeyFile(username);
			if (keyFile.isFile()) {
				// Decodes the bytes with the platform default charset.
				String keyFromFile = new String(FileLibrary.getBytesFromSmallFile(keyFile));
				return new CryptPacket(keyFromFile, username);
			}
			LoggingManager.warn(DM.class, "No key found for: " + keyFile);
			// A missing key file only logs a warning. The packet keeps the username with a null
			// key.
			return new CryptPacket(null, username);
		} catch (Exception e) {
			LoggingManager.severe(DM.class, "Failed to obtain decryptKey", e);
			return new CryptPacket(null, username);
		}
	}

	@Override
	public JPopupMenu accessCreatureMenu(AbstractCreatureInPlay creature) {
		// Delegates to the menu built in init_PreContent, for the given creature.
		return this.creatureMenu.accessMenu(creature);
	}

	/**
	 * Any existing model is disposed before it is replaced. A failure in decoding, sanityCheck or
	 * the JPG repair falls back to an empty model after an error dialog. The effect monitor is
	 * attached on every path.
	 */
	private void initGameModel(BlockerView appBlockerView) {
		// When this runs on an instance that already has a model, the old model is disposed before
		// the new one replaces it.
		if (this.gameModel != null)
			this.gameModel.dispose();

		final File managedFile = accessCampaignConcrete().getGameState();
		final boolean loadFromFile = managedFile.exists();
		// The try statement itself is the body of the if, and the else below pairs with the if, so
		// the catch covers only the load path.
		if (loadFromFile) try {
			// Decoded from XML and cast. A file holding another type fails the cast and takes the
			// fallback below.
			this.gameModel = (GameModel) XMLUtil.decode(managedFile);

			GameModel model = this.gameModel;
			// Checks run against the freshly decoded model before anything else uses it.
			model.sanityCheck(this, appBlockerView);

			// The JPG repair runs only when the model reports that it needs one.
			if (JPGRepair.requiresRepair(model)) {
				JPGRepair.repair(this, model, appBlockerView);
			}
		} catch (Exception e) {
			String msg = "Failed to load GameModel";
			LoggingManager.severe(DM.class, msg, e);
			D20LF.Dlg.showError(appBlockerView, msg, e);
			// The fallback also replaces a model that decoded but then failed sanityCheck or
			// repair, because gameModel was already assigned by then.
			this.gameModel = new GameModel(D20.VERSION);
		}
		else { // !loadFromFile
			LoggingManager.info(DM.class, "Creating new GameModel");
			this.gameModel = new GameModel(D20.VERSION);
		}
		// Attached after the if and else, so it reaches a loaded, fallback or new model alike.
		this.gameModel.addEffectChangedListener(new EffectInPlayMonitor(this));
	}

	/**
	 * If the catalog fails to load, it is replaced by an empty one. On shutdown saveItems writes
	 * this catalog over the file, after first copying the existing file to the backup folder.
	 */
	public final void loadItems() {
		try {
			// Only UserVisibleException is caught here, so any other exception from load leaves
			// this method.
			this.itemCatalog = ItemCatalogModel.load(accessCampaignConcrete().getItemCatalogFile());
		} catch (UserVisibleException uve) {
			this.itemCatalog = new ItemCatalogModel();
			D20LF.Dlg.showError(accessFrame(), uve);
		}
	}

	@Override
	protected final void init_PostContent() throws InitializationException {
		// The connection listener and the authenticator bridge are set up before startup, so the
		// first incoming connection is already observed.
		this.channelMulticaster = new ChannelBoxMulticaster(this);

		MasterConnectionListener mcl = new MasterConnectionListener(this);

		this.transportServer.addConnectionListener(mcl);
		// The authenticator is bridged to the same listener that watches connections.
		authenticator.bridgeMCP(mcl);

		// The port set earlier through assignServerPort.
		int port = accessServerPort();
		
		try {
			LoggingManager.info(DM.class, "Starting server listening on port: " + port);
			// Logged first, so the port appears in the log even when startup fails.
			this.transportServer.startup(port);
		}
		catch (IOException ioe) {
			// Any IOException from startup, such as the port being in use, aborts init with a
			// message that lists causes to check.
			throw new InitializationException("Failed to start GM Server on port: " + port + ". Check: \r\n" + "1) That the GM is not already running, \r\n" + "2) If another application is using this port, or \r\n" + "3) That the server is not being blocked by firewall or anti-virus software.", ioe);
		}

		// Reached only after startup has returned normally.
		transportServer.addActivityListener(channelMulticaster);

		// This is deferred to the event thread once content exists. The FoW and scale instruments
		// are read here, so pokeFowInstrument and pokeScaleInstrument must have run before this
		// executes.
		SwingUtilities.invokeLater(new Runnable() {
			// Deferred so that the main view, map views and frame already exist when these UI
			// calls run.
			public void run() {
				// Keyboard shortcuts are applied once the content exists.
				JudgeKeyboardShortcuts.apply(DM.this);
				// Tells population listeners about the creatures of the model loaded in
				// init_PreContent.
				gameModel.notifyPopulationChanged();
				// Wires the game time view to ChangeTimeAction and shows the current time.
				refreshGameTime();

				// mapsView was assigned by buildContent_Maps, so it is in place by now.
				mapsView.applyMapMemory();

				// Both instrument key binders are added as focus listeners of the main frame.
				JFrame frame = accessFrame();
		        frame.addWindowFocusListener(peekFowInstrument().getBinderKeyTriggers());
		        frame.addWindowFocusListener(peekScaleInstrument().getBinderKeyTriggers());
			}
		});

		// Runs on the calling thread without waiting for the deferred task above.
		JudgeTempDir.cleanTempDirs();
	}

	private void applyAdditionalRules() {
		D20PreferenceModel_AdditionalRules aRulesPrefs = accessPreferences().peekAdditonalRules();
		AdditionalRules aRules = getAdditionalRules();
		// Only these two settings are copied, and only once during init.
		aRules.setPowerAttack(aRulesPrefs.getPowerAttack());
		aRules.pokeDeathCondition(aRulesPrefs.getDeathCondition());
	}

	private void refreshGameTime() {
		GameTimeView timeView = accessMainView().accessGameTime();
		// The adapter makes the time view act like a button that runs ChangeTimeAction. The
		// adapter object itself is not kept.
		new ButtonMimicAdapter(timeView, new ChangeTimeAction());
		timeView.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The tooltip is set only when tooltips are enabled.
		if (showTooltips())
			timeView.setToolTipText("Click here to modify the game time");
		// Shows the current game time as Time formats it.
		timeView.refresh(accessTime().formatTime());
	}

	@Override
	protected final JComponent buildContent_Maps() {
		// The concrete console view is registered with the app and returned as the maps content.
		DMMapConsoleView concreteView = new DMMapConsoleView(this);

		assignMapConsoleView(concreteView);

		// mapsView is assigned here, so buildContent_MainMenu, which returns it, works only after
		// this method.
		mapsView = new DMManyMapView(this);
		return concreteView;
	}

	@Override
	public JComponent buildContent_MainMenu() {
		return this.mapsView;
	}

	@Override
	protected D20OptionsControlPanel buildMVC_OptionsControlPanel() {
		// The panel is kept in a field as well as returned.
		this.optionsPanel = new D20OptionsControlPanel_DM(this);
		return this.optionsPanel;
	}

	@Override
	protected final void shutdown() {

		// The base shutdown runs first. The game state, items and handout memory are saved next,
		// and Live is disconnected last.
		super.shutdown();
		
		saveGameState();

		saveItems();
		
		this.handoutMemory.write(this);
		
		// Static call that acts on whichever GMLive was last poked, if any.
		disconnectLive();
	}
	
	/**
	 * This is shared by all instances and guarded by the class lock. It is not cleared after
	 * disconnecting.
	 */
	private static GMLive live = null;
	
	public static synchronized void pokeLive(GMLive live) {
		// A later call replaces any earlier instance, and null is accepted.
		DM.live = live;
	}
	
	private static synchronized void disconnectLive() {
		// Nothing happens when no Live instance was poked.
		if (null != DM.live) {
			LoggingManager.info(DM.class, "Disconnecting Live in progress...");
			live.disconnect();
		}
	}

	/**
	 * Creates missing parent folders, then copies. Any IOException is logged with the file type,
	 * and the save that follows still runs.
	 */
	private void backupFile(String typeOfFile, File original, File backupFile) {
		try {
			FileLibrary.ensurePathExists(backupFile);
			FileLibrary.copyFile(original, backupFile);
		} catch (IOException ioe) {
			LoggingManager.warn(DM.class, "Failed to backup " + typeOfFile + " file", ioe);
		}
	}
	
	/**
	 * The current file is copied to the backup folder under the same name before it is
	 * overwritten. A failed backup is logged and the save still goes ahead.
	 */
	private void saveGameState() {
		File gameStateFile = accessCampaignConcrete().getGameState();
		if (gameStateFile.exists()) {
			File backupFile = new File(accessCampaignConcrete().getGameStateBackupFolder(), gameStateFile.getName());
			try {
				FileLibrary.ensurePathExists(backupFile);
				FileLibrary.copyFile(gameStateFile, backupFile);
			} catch (IOException ioe) {
				LoggingManager.warn(DM.class, "Failed to backup game file", ioe);
			}
		}
		// Saves whether or not the backup succeeded, and also when there was no old file to back
		// up.
		gameModel.saveGame(gameStateFile);
	}

	public final void saveItems() {
		CampaignBootstrap_DM campaign = accessCampaignConcrete();
		
		File itemsFile = campaign.getItemCatalogFile();
		// A first save has no old file, so no backup is attempted.
		if (itemsFile.exists()) {
			File backupFile = new File(campaign.getGameStateBackupFolder(), itemsFile.getName());
			backupFile("Items", itemsFile, backupFile);
		}

		try {
			// A save failure is logged without its cause and not passed on, so shutdown continues.
			ItemCatalogModel.save(this.itemCatalog, itemsFile);
		} catch (UserVisibleException uve) {
			LoggingManager.warn(DM.class, "Failed to save items");
		}
	}
	
	public final Time accessTime() {
		return this.time;
	}

	/**
	 * This is a linear scan over the connected clients. It returns null when no client has that
	 * username, and username must not be null.
	 */
	public final ClientKey accessClientKey(String username) {
		List<ClientKey> clientKeys = this.transportServer.getClientKeys();
		for (ClientKey ck : clientKeys) {
			if (username.equals(resolveUsername(ck)))
				return ck;
		}
		
		return null;
	}

	public final TransportServer accessTransport() {
		return transportServer;
	}

	public final ChannelBoxMulticaster accessChannels() {
		return this.channelMulticaster;
	}

	public final RESServer accessRES() {
		return this.resServer;
	}
	
	public final StoredObjectManager accessStoredObjManager() {
		return this.storedObjManager;
	}

	@Override
	public File accessGameFile(short rid) throws Exception {
		// Looks the rid up in the ManuallySpecified category of RES. Lookup failures pass straight
		// to the caller.
		return resServer.getEntityFile("ManuallySpecified", rid);
	}

	@Override
	public final ImageProvider accessImageProvider() {
		return this.imageProvider;
	}

	public final DMManyMapView accessMaps() {
		return this.mapsView;
	}

	@Override
	public final GenericInitModel accessGame() {
		return gameModel;
	}

	public final GameModel accessGameNative() {
		return this.gameModel;
	}

	public DMMapView accessMapViewNative() {
		// Assumes the app's map view is a DMMapView. Any other type throws ClassCastException.
		return (DMMapView) accessMapView();
	}

	public final ItemCatalogModel accessItems() {
		return this.itemCatalog;
	}

	public final int accessServerPort() {
		return this.serverPort;
	}

	public final void assignServerPort(int port) {
		// Takes effect only if set before init_PostContent starts the server.
		serverPort = port;
	}

    public void playSoundOnGMandPCs(byte soundEnum) {
        // The sound plays locally first, then the multicaster is asked to play it on clients with
        // a null owner.
        accessSound().play(soundEnum);
        channelMulticaster.playSound(soundEnum, null);
    }

    public void playSoundOnGMandPCs(byte soundEnum, ClientKey owner) {
        // Same as above, except that the owner key is passed to the multicaster.
        accessSound().play(soundEnum);
        channelMulticaster.playSound(soundEnum, owner);
    }

	/**
	 * The two-argument playMapAnimation is used here, not the overload below that can also send
	 * the animation through the channel multicaster.
	 */
	public void recognizeDemand(AbstractCreatureInPlay creature) {
		// Casts to CreatureInPlay. The maps view reports whether it could locate the creature.
		boolean couldFind = this.mapsView.recognizeDemand((CreatureInPlay)creature);

		// When the creature is found, the find animation runs with a gap of 1500 on the GM side.
		// Otherwise a system message reports it as in Limbo.
		if (couldFind) {
			MapAnimation_FindCreature animation = new MapAnimation_FindCreature(creature);
			playMapAnimation(animation, 1500);
		}
		else 
			displaySystemMessage(creature.getName() + " is in Limbo.");
	}

	@Override
	public AttackRollListener useAsAttackRollListener() {
		// Each listener factory returns a fresh anonymous adapter that forwards to the matching
		// recognize method of this DM.
		return new AttackRollListener() {
			@Override
			public void recognizeAttack(DeclaredCreatureAttack dca) {
				DM.this.recognizeAttack(dca);
			}
		};
	}

	@Override
	public SkillRollListener useAsSkillRollListener(final GenericCreatureModel owner) {
		// The owner is captured when the listener is built and passed along with every skill roll.
		return new SkillRollListener() {
			@Override
			public void recognizeSkillRoll(GenericSkill skill) {
				DM.this.recognizeSkillRoll(owner, skill);
			}
		};
	}

	@Override
	public SpellBeingCastListener useAsSpellBeingCastListener(final GenericCreatureModel owner) {
		return new SpellBeingCastListener() {
			@Override
			public void recognizeSpellBeingCast(SpellBeingCast sbc) {
				DM.this.recognizeSpellBeingCast(owner, sbc);
			}
		};
	}

	@Override
	public SavingThrowRollListener useAsSavingThrowListener(final GenericCreatureModel owner) {
		return new SavingThrowRollListener() {
			@Override
			public void recognizeSavingThrow(SavingThrow st) {
				DM.this.recognizeSave(owner, st);
			}
		};
	}

	@Override
	public TouchAttackListener useAsTouchAttackListener(final AbstractCreatureInPlay owner) {
		return new TouchAttackListener() {
			@Override
			public void recognizeTouchAttack(TouchAttack ta) {
				DM.this.recognizeTouchAttack(owner, ta);
			}
		};
	}
	
	/**
	 * A player-marked attack is supplied as a card. Any other attack is demanded. An attack with
	 * no target is rejected before any card is built.
	 */
	@Override
	public void recognizeAttack(DeclaredCreatureAttack attack) {
		// Checked before the card is built, so an attack without a target never reaches supplyCard
		// or demandCard.
		if (attack.getTarget() == null)
			throw new IllegalArgumentException("attack must have a target");
		
		ResolveAttackCard resolveCard = new ResolveAttackCard(this, attack);
		boolean isPlayerAction = attack.isMarkedPlayer();
		if (isPlayerAction) {
			supplyCard(resolveCard);
		} else {
			demandCard(resolveCard);
		}
	}

	/**
	 * A creature the players cannot see plays the sound only on the GM side, so its roll is not
	 * announced to them.
	 */
	private void playRecognitionSound(CreatureInPlay ctr) {
		boolean isVisible = ctr.determineIfCreatureIsVisible(this);
		if (isVisible) {
			// The byte 10 sound is also the one recognizeRoll plays.
			playSoundOnGMandPCs((byte) 10);
		} else {
			accessSound().play((byte) 10);
		}
	}

	@Override
	public void recognizeSkillRoll(GenericCreatureModel gcm, GenericSkill skill) {
		// The short overloads take the shown or hidden choice from the showRolls preference. The
		// long forms let the caller decide.
		recognizeSkillRoll(gcm, skill, showRolls());
	}
	
	public void recognizeSkillRoll(GenericCreatureModel gcm, GenericSkill skill, boolean showResult) {
		// Only CreatureInPlay models are handled. Any other GenericCreatureModel throws
		// ClassCastException here.
		CreatureInPlay actor = (CreatureInPlay)gcm;
		
		// The log entry goes first. addToGameLog swallows its own failures, so the sound still
		// plays.
		this.addToGameLog(GameLogTokenFactory.buildSkill(actor, skill, showResult));

		playRecognitionSound(actor);
	}

	@Override
	public void recognizeSave(GenericCreatureModel owner, SavingThrow st) {
		recognizeSave(owner, st, showRolls());
	}
	
	public void recognizeSave(GenericCreatureModel owner, SavingThrow st, boolean showResult) {
		CreatureInPlay actor = (CreatureInPlay)owner;
		this.addToGameLog(GameLogTokenFactory.buildSave(actor, st, showResult));
		playRecognitionSound(actor);
	}

	@Override
	public void recognizeAbilityRoll(AbstractCreatureInPlay owner, AbilityRoll ab) {
		// The cast happens before delegating, so the three-argument form already receives a
		// CreatureInPlay.
		recognizeAbilityRoll((CreatureInPlay)owner, ab, showRolls());
	}
	
	public void recognizeAbilityRoll(CreatureInPlay owner, AbilityRoll ab, boolean showResult) {
		CreatureInPlay actor = owner;

		this.addToGameLog(GameLogTokenFactory.buildAbilityRoll(actor, ab, showResult));

		playRecognitionSound(actor);
	}

	@Override
	public void recognizeTouchAttack(AbstractCreatureInPlay owner, TouchAttack ta) {
		recognizeTouchAttack(owner, ta, showRolls());
	}
	
	public void recognizeTouchAttack(AbstractCreatureInPlay owner, TouchAttack ta, boolean showResult) {
		CreatureInPlay actor = (CreatureInPlay) owner;

		// The touch attack token also receives this DM when its entry is built.
		this.addToGameLog(GameLogTokenFactory.buildTouchAttack(this, actor, ta, showResult));

		playRecognitionSound(actor);
	}

	@Override
	public void recognizeGrapple(AbstractCreatureInPlay owner) {
		recognizeGrapple(owner, showRolls());
	}
	
	public void recognizeGrapple(AbstractCreatureInPlay owner, boolean showResult) {
		CreatureInPlay actor = (CreatureInPlay) owner;

		// Grapple entries are built from the actor alone, with no roll object.
		this.addToGameLog(GameLogTokenFactory.buildGrapple(this, actor, showResult));

		playRecognitionSound(actor);
	}

	/**
	 * The caster must be assigned before accessSpellcasting is queried. When no spellcasting is
	 * found, no decision is shown and the cast is only logged.
	 */
	@Override
	public void recognizeSpellBeingCast(GenericCreatureModel owner, SpellBeingCast sbc) {
		try {
			sbc.assignCaster(owner.getUIN());
			sbc.assignCreatureProvider_Caster();
			if (null != sbc.accessSpellcasting(gameModel))
				demandDecision(DecisionVC_UseSpecialAbility.buildSpellCast(this, sbc));
			else 
				LoggingManager.severe(DM.class, "Spell " + sbc + " mistakenly cast for " + owner);
		} catch (ObjectNotFoundException nfe) {
			// A creature class that cannot be found is logged, and no decision is shown.
			LoggingManager.warn(DM.class, "Failed to find creature class: " + sbc.accessCreatureClass() + " for creature: " + owner.getName());
		}
	}

	/**
	 * The animation always plays locally. It reaches clients only when sendToMulticaster is true.
	 */
	public final void playMapAnimation(MapAnimation_Abstract animation, int gapDuration, boolean sendToMulticaster) {
		// The base class plays the animation on the GM side.
		super.playMapAnimation(animation, gapDuration);

		if (sendToMulticaster) {
			this.channelMulticaster.playMapAnimation(animation, gapDuration);
		}
	}

	/**
	 * The entry is added locally before it is multicast, so a local failure means nothing is sent.
	 * Errors are logged and never reach the caller.
	 */
	@Override
	public void addToGameLog(GameLogEntry entry) {
		try {
			accessGameLog().addEntry(entry);
			this.channelMulticaster.sendGameLogEntry(entry);
		} catch (Exception e) {
			LoggingManager.severe(DM.class, "Failed to add to game log", e);
		}
	}

	public void addToGameLogFastHeal(AbstractCreatureInPlay fastHealer) {
		// Fixed text after the creature token. Sending goes through addToGameLog like any other
		// entry.
		addToGameLog(GameLogTokenFactory.buildCtr(fastHealer, " fast heals."));
	}

	public void addToGameLogDOT(AbstractCreatureInPlay dotReceiver) {
		addToGameLog(GameLogTokenFactory.buildCtr(dotReceiver, " takes Damage Over Time."));
	}

	public void addToGameLog(String entry) {
		// Plain text is wrapped as a "System" entry and then takes the same path as any other
		// entry.
		addToGameLog(new GameLogEntry(GameLogTokenFactory.buildMultiple_Text(entry), "System"));
	}

	public void addBoxedTextToGameLog(String entry) {
		// Story entries carry a white outline, which the system entries from the method above do
		// not.
		GameLogEntry logEntry = new GameLogEntry(GameLogTokenFactory.buildMultiple_Text(entry), "Story");
		logEntry.setOutline(Color.WHITE);
		addToGameLog(logEntry);
	}

	public void recognizeDialog_Speech(GameLogEntry entry) {
		addToGameLog(entry);
		// The speech sound goes to every client and also plays locally.
		accessChannels().playSoundOnAll((byte) 18);
		accessSound().play((byte) 18);
	}

	public void initActionRequested(final String action, final long uin) {
		// Throws unless called on the event thread.
		D20LF.throwIfNotEventThread();
		
		// This must run on the event thread; the call below throws otherwise.
		final CreatureInPlay cip = (CreatureInPlay)gameModel.accessCreatureByUIN(uin);
		
		// "Done" clears any delay or ready state and advances. It then applies the start-of-turn
		// effects to the creature that is now current. Fast healing counts when it returns more
		// than 0, and damage over time counts when it returns less than 0.
		if ("Done".equals(action)) {
			cip.initReleaseDelayAndReady(gameModel);
			
			addToGameLog(GameLogTokenFactory.buildCtr(cip, " is done."));

			advanceInitiative();
			
			CreatureInPlay ctr = (CreatureInPlay) gameModel.accessCurrentCreature();
			if (ctr != null) {
				boolean requiresGameRefresh = false;
				
				// The new current creature becomes the selection, at index 0.
				accessSelectedCreatures().select(ctr, 0);

				if (ctr.applyFastHealing(1, this) > 0) {
					addToGameLogFastHeal(ctr);
					requiresGameRefresh = true;
				}

				if (ctr.applyDamageOverTime(1) < 0) {
					addToGameLogDOT(ctr);
					// The condition is explained after the damage-over-time is applied, so the
					// HP-prior comparison sees the damage from this turn.
					explainCreatureCondition(ctr);
					requiresGameRefresh = true;
				}

				// One notifyActivesChanged call covers both effects, even when both applied.
				if (requiresGameRefresh)
					accessGameNative().notifyActivesChanged();
			}
		}
		else if ("Ready".equals(action)) {
			// Ready and Delay both log and then advance initiative like Done, but without the
			// start-of-turn effects.
			cip.initReady(gameModel);

			addToGameLog(GameLogTokenFactory.buildCtr(cip, " readies."));

			advanceInitiative();
		}
		else if ("Delay".equals(action)) {
			cip.initDelay(gameModel);

			addToGameLog(GameLogTokenFactory.buildCtr(cip, " delays."));

			advanceInitiative();
		}
		else if ("Charge".equals(action)) {
			// Charge does not advance initiative. It only sends the updated game to clients.
			cip.initCharge(gameModel);

			addToGameLog(GameLogTokenFactory.buildCtr(cip, " charges."));

			broadcastGame();
		}
		else
			LoggingManager.severe(DM.class, "Failed to recognize init action: " + action);
		
		// Runs after every branch, including an unknown action, which is only logged and changes
		// no creature state.
		mapsView.accessConsoleView().accessGenericMapView().refreshInstrumentDropBar();
	}
	
	/**
	 * The creature is raised only when it is on a map that is currently open.
	 */
	private void bringCreatureToFront(CreatureInPlay ctr) {
		// A null map UIN means the creature is on no map. A map that is not open is skipped as
		// well.
		Long mapUIN = ctr.getMapUIN();
		if (null != mapUIN) {
			DMMapModel map = mapsView.accessOpenMap(mapUIN);
			if (null != map) {
				map.creatureToFront(ctr);
			}
		}
	}
	
	public void advanceInitiative() {
		// The round is read before advancing, so a rollover can be seen. Example: round 3 before
		// and round 4 after logs a new round 4.
		short orig_round = gameModel.accessCurrentRound();
		
		CreatureInPlay newCreature = gameModel.advanceInitiative(true);

		if (null != newCreature) {
			// The new current creature is raised on its map before the view repaints.
			bringCreatureToFront(newCreature);
		}

		mapsView.accessConsoleView().accessGenericMapView().repaint();
		// The game is sent with the current map after the local repaint, whether or not a creature
		// came up.
		channelMulticaster.sendGame(gameModel, mapsView.accessCurrentMap());
		
		short updated_round = gameModel.accessCurrentRound();

		if (updated_round > orig_round) {
			addToGameLog(GameLogTokenFactory.buildNewRound(updated_round));
		}

		// The next-up entry and sound 20 follow only when advancing produced a creature.
		if (newCreature != null) {
			addToGameLog(GameLogTokenFactory.buildNextUpInInitiative(newCreature));
			playSoundOnGMandPCs((byte) 20);
		}
	}
	
	public void broadcastGame() {
		// The task object is not kept. broadcastGame returns as soon as it is constructed.
		new SendGameTask(this);
	}

	public void broadcastGameAndMap() {
		// Passes a null set of requesters to the maps view.
		broadcastGameAndMap(null);
	}

	public void broadcastGameAndMap(Set<Long> requesterUINs) {
		this.mapsView.broadcast(requesterUINs);
	}
	
	/**
	 * Only the Disabled state is logged on every call. Dead and the other non-Alive states are
	 * announced only on the transition, judged against the HP before the last change, so repeated
	 * damage to a creature that is already down is not announced again.
	 */
	public void explainCreatureCondition(AbstractCreatureInPlay creature) {
		CreatureTemplate ctr = creature.getTemplate();

		// The rule is resolved from the shared AdditionalRules that init copied from preferences.
		DeathConditionRule rule = getAdditionalRules().getDeathCondition();

		int hp = ctr.getHP();
		// The current condition comes from the creature's present HP.
		DeathCondition current = rule.resolve(this, hp, ctr);

		if (current == DeathCondition.Disabled) {
			addToGameLog(GameLogTokenFactory.buildCtr(creature, " is staggered."));
		} else if (current != DeathCondition.Alive) {
			// The prior HP is needed only for non-Alive states other than Disabled.
			hp = ctr.getHPPrior();
			DeathCondition prior = rule.resolve(this, hp, ctr);

			// A creature whose prior HP already resolved to Dead gets no second "dies instantly"
			// entry. Any other prior state, even Alive, counts as a fresh death.
			if (current == DeathCondition.Dead) {
				if (prior != DeathCondition.Dead) {
					addToGameLog(GameLogTokenFactory.buildCtr(creature, " dies instantly."));
					playSoundOnGMandPCs((byte) 77);
					// The creature is moved behind others on its map only when its death is new.
					sendCreatureToBack((CreatureInPlay) creature);
				}
			} else if (prior != DeathCondition.Dying && prior != DeathCondition.Dead) {
				addToGameLog(GameLogTokenFactory.buildCtr(creature, " drops."));
				playSoundOnGMandPCs((byte) 75);
				sendCreatureToBack((CreatureInPlay) creature);
			}
		}
	}

	/**
	 * A creature in limbo has no map, so it is skipped.
	 */
	private void sendCreatureToBack(CreatureInPlay creature) {
		if (!creature.inLimbo()) {
			// Looks the map up by the creature's map UIN. The limbo check above keeps a creature
			// without a map out of this lookup.
			DMMapModel mapModel = mapsView.getMapByUIN(creature.getMapUIN());
			mapModel.creatureToBack(creature);
		}
	}

	/**
	 * Stored-object access reads from disk and throws if called on the event thread. Every failure
	 * is logged and turned into a UserVisibleException without its cause.
	 */
	public final ArrayList<StoredMapReference> accessStoredMaps() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			// Returns the manager's typed list for the MAPS category.
			return this.storedObjManager.getReferencesForCategory(StoredCategory.MAPS);
		} catch (Exception e) {
			String msg = "Failed to accessStoredMaps";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredMap(StoredMapReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			// Adds under MAPS. The user message names the folder to clear when this fails.
			this.storedObjManager.addStoredObject(StoredCategory.MAPS, reference, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredMap.  Your map files appear to be corrupt or from a prior version.  Please delete your dm/stored/maps directory and restart.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final ArrayList<StoredPluginReference> peekStoredPlugins() throws UserVisibleException {
		// Same guarded pattern as the map list, under the PLUGIN category. addPluginsToLifecycle
		// loads plugins from this list.
		D20LF.throwIfEventThread();
		try {
			return this.storedObjManager.getReferencesForCategory(StoredCategory.PLUGIN);
		} catch (Exception e) {
			String msg = "Failed to accessStoredPlugins";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredPlugin(StoredPluginReference reference) throws UserVisibleException {
		// The message asks for the plugin to be reinstalled rather than for a folder to be
		// cleared.
		D20LF.throwIfEventThread();
		try {
			this.storedObjManager.addStoredObject(StoredCategory.PLUGIN, reference, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredPlugin.  Your Plugin appear to be corrupt or from a prior version.  Please remove and reinstall this Plugin.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	/**
	 * Returns the reference as held by the {@link StoredObjectManager}.
	 */
	public final StoredMapReference refreshStoredMapReference(Short id) throws UserVisibleException {
		try {
			// Unlike the list and add methods, this one has no event-thread check.
			// UnknownReferenceException is caught first and rethrown unchanged. The method
			// declares only UserVisibleException, so that exception is unchecked or a
			// UserVisibleException, and the general catch below would otherwise swallow it.
			return (StoredMapReference) this.storedObjManager.getReference(StoredCategory.MAPS, id);
		} catch (UnknownReferenceException ure) {
			throw ure;
		} catch (Exception e) {
			String msg = "Failed to refreshStoredMapReference";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final ArrayList<StoredCreatureTemplateReference> accessStoredCreatures() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			// Creature references are listed under CREATURE, with the same thread and failure
			// rules as maps.
			return this.storedObjManager.getReferencesForCategory(StoredCategory.CREATURE);
		} catch (Exception e) {
			String msg = "Failed to accessStoredCreatures";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredCreature(StoredCreatureTemplateReference scr) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			this.storedObjManager.addStoredObject(StoredCategory.CREATURE, scr, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredCreature.  Your creature files appear to be corrupt or from a prior version.  Please delete your dm/stored/creature directory and restart.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final StoredCreatureTemplateReference refreshStoredCreatureReference(Short id) throws UserVisibleException {
		try {
			// Same catch order as refreshStoredMapReference, so a missing creature id reaches the
			// caller unchanged.
			return (StoredCreatureTemplateReference) this.storedObjManager.getReference(StoredCategory.CREATURE, id);
		} catch (UnknownReferenceException ure) {
			throw ure;
		} catch (Exception e) {
			String msg = "Failed to refreshStoredCreatureReference";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}
	
	public final List<StoredHandoutReference> accessStoredHandouts() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			// Returns a List rather than an ArrayList, unlike the other list methods.
			// provideHandoutData scans the result.
			return this.storedObjManager.getReferencesForCategory(StoredCategory.HANDOUT);
		} catch (Exception e) {
			String msg = "Failed to accessStoredHandouts";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredHandout(StoredHandoutReference shr) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			this.storedObjManager.addStoredObject(StoredCategory.HANDOUT, shr, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredHandout.  Your handout files appear to be corrupt or from a prior version.  Please delete your dm/stored/handout directory and restart.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final ArrayList<StoredFeatureTriggerReference> accessStoredFeatureTriggers() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			// Trigger references under the trigger category. Failures reach the caller without a
			// cause.
			return this.storedObjManager.getReferencesForCategory(StoredCategory.FEATURE_TRIGGER);
		} catch (Exception e) {
			String msg = "Failed to accessStoredFeatureTriggers";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredFeatureTrigger(StoredFeatureTriggerReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			this.storedObjManager.addStoredObject(StoredCategory.FEATURE_TRIGGER, reference, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredFeatureTrigger.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final ArrayList<StoredFeatureBehaviorReference> accessStoredFeatureBehaviors() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			return this.storedObjManager.getReferencesForCategory(StoredCategory.FEATURE_BEHAVIOR);
		} catch (Exception e) {
			String msg = "Failed to accessStoredFeatureBehaviors";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredFeatureBehavior(StoredFeatureBehaviorReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			this.storedObjManager.addStoredObject(StoredCategory.FEATURE_BEHAVIOR, reference, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredFeatureBehavior.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final ArrayList<StoredCreatureClassTemplateReference> accessStoredCreatureClassTemplates() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			return this.storedObjManager.getReferencesForCategory(StoredCategory.CREATURE_CLASS_TEMPLATE);
		} catch (Exception e) {
			String msg = "Failed to accessStoredCreatureClassTemplates";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final void addStoredCreatureClassTemplate(StoredCreatureClassTemplateReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try {
			this.storedObjManager.addStoredObject(StoredCategory.CREATURE_CLASS_TEMPLATE, reference, true);
		} catch (Exception e) {
			String msg = "Failed to addStoredCreatureClassTemplate.";
			LoggingManager.warn(DM.class, msg, e);
			throw new UserVisibleException(msg);
		}
	}

	public final StoredHandoutReference refreshHandoutReference(Short id) throws UserVisibleException {
		try {
			// Same catch order as the other refresh methods, applied to HANDOUT ids.
			return (StoredHandoutReference) this.storedObjManager.getReference(StoredCategory.HANDOUT, id);
		} catch (UnknownReferenceException ure) {
			throw ure;
		} catch (Exception ex) {
			String msg = "Failed to refreshStoredHandoutReference";
			LoggingManager.warn(DM.class, msg, ex);
			throw new UserVisibleException(msg);
		}
	}

	@Override
	protected D20PreferencesModel_DM buildDefaultPreferences() {
		// Fresh default preferences for the GM side.
		return new D20PreferencesModel_DM();
	}

	@Override
	public void declareItemForCreatureToTake(AbstractCreatureInPlay creature, PublicItemInPlay item) {
		// Picking up goes through a decision instead of happening at once. Both arguments are cast
		// to their GM types.
		demandDecision(new DecisionVC_CreaturePickupItem(this, (CreatureInPlay) creature, (ItemInPlay) item));
	}

	/**
	 * An item with no map UIN passes this check. Only an item on a different map from the creature
	 * is refused.
	 */
	public void takeItem(AbstractCreatureInPlay ctr, PublicItemInPlay item, boolean showInGameLog) {
		Long underFoot = ctr.getMapUIN();
		Long locatedAt = item.getMapUIN();
		if (locatedAt != null && !underFoot.equals(locatedAt)) {
			LoggingManager.warn(DM.class, "aborted takeItem because item not on same map as creature");
			return;
		}
		
		GenericMapView mapView = this.accessMapView();
		DMMapModel map = this.mapsView.accessCurrentMap();
		
		CreatureInPlay icip = (CreatureInPlay) ctr;
		if (null == icip) {
			LoggingManager.warn(DM.class, "Item not taken because creature does not exist");
			return;
		}
		ItemInPlay cip2 = (ItemInPlay) item;
		
		if (null == item) {
			LoggingManager.info(DM.class, "Item not taken because it no longer exists");
			return;
		}

		// Leaving this block when the footprints do not intersect skips the removal, the log entry
		// and the broadcast, so an item out of reach is silently left in place.
		inRangeCheck: {

			// The creature's pickup footprint must intersect the item's footprint.
			final boolean endIsCloseEnough = mapView.resolveCreatureFootprintForTakingItems(icip).intersects(item.getFootprint());
			if (!endIsCloseEnough)
				break inRangeCheck;

			// The item is removed from the current map. It is added to the creature's template
			// only when showInGameLog is false, while the log entry, repaint and broadcast happen
			// in both cases.
			map.removeItem(cip2);
			CreatureTemplate ctr_c = icip.getTemplate();

			if (!showInGameLog) {
				ctr_c.getItems().addItem(item.accessItem());
				gameModel.notifyPopulationChanged();
			}
			this.addToGameLog(GameLogTokenFactory.Item.buildTakeItem(icip, cip2));
			mapView.repaint();
			// Players receive both the game and the map once the item has moved.
			broadcastGameAndMap();
		}
	}

	/**
	 * Whether the object's open map has fog of war completely covering it.
	 */
	public boolean isHiddenByFogOfWar(GenericMapObject gmo) {
		Long mapUIN = gmo.getMapUIN();
		// An object with no map UIN is never hidden.
		if (null == mapUIN)
			return false;

		DMMapModel map = this.mapsView.accessOpenMap(mapUIN);
		// Objects on maps that are not open are not treated as hidden.
		if (null != map) {
			// Coverage is tested against the GM map view.
			return map.doesFogOfWarCompleteCoverUnit(gmo, accessMapViewNative());
		}
		else {
			return false;
		}
	}

	@Override
	protected void prepareForKeyEvent() {
		// The cast picks the creature overload of assignTarget for the null target.
		if (null != this.creatureMenu)
			this.creatureMenu.assignTarget((AbstractCreatureInPlay) null);
	}
	
	/**
	 * This refuses to run and tells the GM when no map is open.
	 */
	public void synchronizePlayerMapFocus() {
		final boolean emptyMap = !this.accessMapView().hasMap();
		if (emptyMap) {
			displaySystemMessage("Open a map before synchronizing view.");
			return;
		}
		
		// The task object is not kept. The open-map check above is its only guard.
		new SynchronizePlayerMapFocusTask(this);
	}

	@Override
	public void recognizeResourceRefresh() {
		// Passes null for retainers, unlike clearImageCache below, which passes buildRetainers().
		accessRES().clearImageCache(null);
		// Each gump the menu returns for the interface gets the refresh in turn.
		for (TabletopGump gump : accessMenu().retrieveGumps(RecognizesResourceRefresh.class)) {
			((RecognizesResourceRefresh) gump).recognizeResourceRefresh();
		}
	}
	
	/**
	 * A name collision does not fail silently. It opens the edit dialog so the ability can be
	 * renamed and added again.
	 */
	public void addSpecialAbility(long uin, SpecialAbility abstractSA) {
		// An unknown uin is only logged, and nothing is added.
		AbstractCreatureInPlay ctr = accessCreature(uin);
		if (null != ctr) {
			CreatureTemplate_Abilities abilities = ctr.getTemplate().getSpecialAbilities();
			try {
				abilities.addAbility(abstractSA);
				// Population listeners are told before the game goes to clients.
				accessGameNative().notifyPopulationChanged();
				broadcastGame();
			} catch (NameCollisionException nce) {
				demandDecision(DecisionVC_EditSpecialAbility.add(this, uin, abstractSA, nce.getMessage()));
			}
		} else {
			LoggingManager.warn(DM.class, "createSpecialAbility called on unknown ctrUIN: " + uin);
		}
	}

	public void deleteSpecialAbility(long uin, String existingName) {
		AbstractCreatureInPlay acip = accessCreature(uin);
		if (null != acip) {
			// Deleting cannot raise a name collision, so there is no decision fallback here.
			acip.getTemplate().getSpecialAbilities().deleteAbility(existingName);
			accessGameNative().notifyPopulationChanged();
			broadcastGame();
		} else {
			LoggingManager.warn(DM.class, "createSpecialAbility called on unknown ctrUIN: " + uin);
		}
	}

	public void modifySpecialAbility(long uin, String existingName, SpecialAbility specialAbilityData) {
		AbstractCreatureInPlay ctr = accessCreature(uin);
		if (null != ctr) {
			CreatureTemplate_Abilities abilities = ctr.getTemplate().getSpecialAbilities();
			try {
				abilities.modifyAbility(existingName, specialAbilityData);
				accessGameNative().notifyPopulationChanged();
				broadcastGame();
			} catch (NameCollisionException nce) {
				// The existing name is restored before the edit dialog reopens, so the retry still
				// targets the ability that is already stored.
				specialAbilityData.setName(existingName);
				demandDecision(DecisionVC_EditSpecialAbility.edit(this, uin, specialAbilityData, nce.getMessage()));
			}
		} else {
			LoggingManager.warn(DM.class, "modifySpecialAbility called on unknown ctrUIN: " + uin);
		}
	}
	
	public void useSpecialAbility(SpecialAbilityInProgress cap) {
		// The effect is applied through a decision rather than directly.
		demandDecision(new DecisionVC_ApplyEffect(this, cap));
	}

	@Override
	public void modifyMapMarker(MapMarker.MarkerKey key, MapMarker marker) throws UserVisibleException {
		// If modifyMapMarker throws, nothing is broadcast.
		MapMarkerControl.modifyMapMarker(this, key, marker);
		broadcastGameAndMap();
	}
	
	@Override
	public String[] accessCustomDefense() {
		// Names of the custom defenses held by CustomDefenseMVC.
		return CustomDefenseMVC.access(this).accessNames();
	}

	public boolean showRolls() {
		// Read fresh from the preferences on each call, so a change takes effect on the next roll.
		return accessPreferences().accessBoolean("showRolls");
	}

	public void recognizeRoll(Dice dice) {
		// The dice are rolled once, the result is credited to the judge's username and shown or
		// hidden by showRolls, and then sound 10 plays everywhere.
		this.addToGameLog(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildJudge(accessUsername()), dice.roll(), showRolls()));
		playSoundOnGMandPCs((byte) 10);
	}

	

	/**
	 * The section names are matched to the consoles by index, so both arrays must keep the same
	 * order and length.
	 */
	@Override
	public FixedTabGumpSection[] defineLibrary() {
		return FixedTabGump.buildSections(
				new Console_Abstract[] {new Console_MapLibrary(this), new Console_CreatureLibrary(this), new Console_ItemLibrary(this), new Console_HandoutLibrary(this)}, 
				new String[] {"libraryMap", "libraryCreature", "libraryItem", "libraryHandout"});
	}

	/**
	 * LinkedHashMap keeps "Game Tools" ahead of "Draw Tools". Each heads array is matched to its
	 * console array by index. fowConsole and scaleConsole are first assigned here, so
	 * peekFowConsole and peekScaleConsole depend on this having run.
	 */
	@Override
	public Map<String, FixedTabGumpSection[]> defineTools() {

		// Kept in a field so that peekFowConsole can reach it.
		this.fowConsole = new Console_FogOfWar(this);
		Console_Abstract[] gameToolConsoles = new Console_Abstract[] {
			this.fowConsole,
			new Console_MapTemplate(this, new MapTemplateCommands_DM(this)),
			new Console_MapMarker_Judge(this),
			new Console_Story(this)
		};
		// Four heads for four consoles, paired by index.
		String[] gameHeads = {"gameToolFoW", "gameToolTemplate", "gameToolMarker", "gameToolStory"};
		
	
		this.scaleConsole = new Console_ImageScaler(this);
		Console_Abstract[] drawToolConsoles = new Console_Abstract[] {
			this.scaleConsole,
			new Console_Draw(this),
			new Console_TilePainter(this),
			new Console_ColorPainter(this)
		};
		
		// Four draw heads for four draw consoles.
		String[] drawHeads = {"drawToolScale", "drawToolDraw", "drawToolTile", "drawToolPaint"};
		
		Map<String, FixedTabGumpSection[]> categories = new LinkedHashMap<>();
		categories.put("Game Tools", FixedTabGump.buildSections(gameToolConsoles, gameHeads));
		categories.put("Draw Tools", FixedTabGump.buildSections(drawToolConsoles, drawHeads));
		
		return categories;
	}
	
	public final Console_FogOfWar demandFogOfWarConsole() {
		// Returns null when the menu does not exist yet.
		if (null == accessMenu())
			return null;
		Console_FogOfWar fowConsole = demandToolConsole(Console_FogOfWar.class);
		// The console is refreshed only when it was found.
		if (null != fowConsole)
			fowConsole.refresh();
		
		return fowConsole;
	}
	
	public final <C extends Console_Abstract> C demandLibraryConsole(Class<C> clazz) {
		// Searches the library sections that defineLibrary built.
		return demandSection(accessMenu().accessLibrary(), clazz);
	}
	
	@Override
	public AbstractTabletopGump[] defineAdditionalGumps() {
		// Assigned here, so updateDueToTimeChange must run only after this method.
		this.activeEffectsGump = new ActiveEffectsGump(this);
		this.myContentGump = new DownloadedContentGump(this);
		
		// The two gumps are returned in this order.
		return new AbstractTabletopGump[] {activeEffectsGump, myContentGump};
	}

	public DownloadedContentGump accessMyContent() {
		return myContentGump;
	}

	@Override
	public Console_Abstract buildOptionsConsole() {
		return new Console_DMOptions(this);
	}
	
	@Override
	public Console_CreatureTemplate buildContentForCreatureGump(GenericCreatureModel model) {
		return new Console_CreatureTemplate_GM(this, model);
	}

	/**
	 * The fog-of-war and scale toggles share one button group. The broadcast, combat and
	 * roll-visibility controls stay outside it.
	 */
	@Override
	public JComponent[] buildAdditionalTopNorthControls() {
		ToggleFogOfWarArea toggleFogOfWarArea = new ToggleFogOfWarArea(this);
		ToggleScaleArea toggleScaleArea = new ToggleScaleArea(this);

		RelaxedButtonGroup modesGroup = new RelaxedButtonGroup();
		toggleFogOfWarArea.add(modesGroup);
		toggleScaleArea.add(modesGroup);

		// Order of the controls: broadcast, fog of war, scale, combat, roll visibility.
		return new JComponent[] { accessBroadcast(), toggleFogOfWarArea, toggleScaleArea, new CombatToggleArea(this), new ToggleRollVisibilityArea(this) };
	}
	
	/**
	 * This is created lazily on first use. Synchronizing it means only one BroadcastArea is ever
	 * built.
	 */
	public synchronized BroadcastArea accessBroadcast() {
		if (null == this.broadcastArea) {
			this.broadcastArea = new BroadcastArea(this);
		}
		return this.broadcastArea;
	}
	
	@Override
	public boolean accessCountDiagonalAsExtra() {
		// Read from the "countExtra" preference on each call.
		return accessPreferences().accessBoolean("countExtra");
	}

	@Override
	public void assignCountDiagonalAsExtra(boolean count) {
		accessPreferences().assignBoolean("countExtra", count);
		// Saved right after the change.
		savePreferences();
	}

	@Override
	public String accessUnits() {
		return accessPreferences().accessUnits().accessMode();
	}

	@Override
	public void assignUnits(String desc) {
		accessPreferences().accessUnits().assignMode(desc);
		// The map view refreshes before the preferences are saved.
		accessMapView().refresh();
		savePreferences();
	}
	
	/**
	 * Set by defineAdditionalGumps.
	 */
	private ActiveEffectsGump activeEffectsGump;
	
	public void updateDueToTimeChange() {
		// Creature consoles are updated first, then the effects gump.
		accessMenu().updateCreatureConsoles();
		
		this.activeEffectsGump.refresh();
	}

	@Override
	protected EnhancedGameLogInputPanel.Controller buildGameLogInputController() {
		return new DMGameLogInputController(this);
	}

	@Override
	public void addRESImageUpdateListener(RESImageUpdateListener li) {
		// Registrations are accepted and ignored, so listeners never receive updates from here.
		;
	}

	@Override
	public void removeRESImageUpdateListener(RESImageUpdateListener li) {
		// Removal is likewise a no-op.
		;
	}
	
	public final CreatureInPlay accessCreatureNative(final Long uin) {
		// Casts the generic lookup, so callers get a CreatureInPlay.
		return (CreatureInPlay) accessCreature(uin);
	}

	@Override
	public RosterGump.Control[] buildRosterControls() {
		// The init control comes first, then the standby control.
		return new RosterGump.Control[] {
				new DMRosterInitControl(this), 
				new DMRosterStandbyControl(this)};
	}

	/**
	 * Each creature and each open map is reset independently, so one failure is logged and the
	 * rest are still processed.
	 */
	public void resetMissingImageIDs() {
		// Creatures are handled first, then open maps, and each iteration has its own try.
		for (AbstractCreatureInPlay aCIP : accessGameNative().getAllCreatures()) {
			try {
				DMImageProvider.resetMissingImageIDs(resServer, aCIP);
			} catch (Exception e) {
				LoggingManager.warn(DM.class, "Failed to resetMissingImageIDs for " + aCIP, e);
			}
		}

		for (DMMapModel map : this.mapsView.accessOpenMaps()) {
			try {
				DMImageProvider.resetMissingImageIDs(resServer, map);
			} catch (Exception e) {
				LoggingManager.warn(DM.class, "Failed to resetMissingImageIDs for " + map, e);
			}
		}
	}

	@Override
	public File getFixedPrefParentFolder() {
		// Relative folder, resolved against the working directory.
		return new File("judge");
	}

	public HandoutMemory accessHandoutMemory() {
		return this.handoutMemory;
	}

	/**
	 * This turns each creature by a relative amount. setCreatureRotation below sets an absolute
	 * facing instead.
	 */
	@Override
	public void rotateCreatures(AbstractCreatureInPlay[] ctrs, int degrees) {
		for (int i = 0; i < ctrs.length; i++) {
			CreatureInPlay ctr = (CreatureInPlay)ctrs[i];
			// Each template turns relative to its current facing. The map view refreshes once
			// after all of them.
			ctr.getTemplate().rotate(degrees);
		}

		this.accessMapView().refresh();
	}
	
	@Override
	public void setCreatureRotation(AbstractCreatureInPlay[] ctrs, int degrees) {
		for (int i = 0; i < ctrs.length; i++) {
			CreatureInPlay ctr = (CreatureInPlay)ctrs[i];
			// Absolute facing, so every creature gets the same value.
			ctr.getTemplate().setFacing(degrees);
		}

		this.accessMapView().refresh();
	}

	@Override
	public boolean isRotateArrow() {
		// The three rotation flags come straight from boolean preferences.
		return this.accessPreferences().accessBoolean("showRotatedArrow");
	}

	@Override
	public boolean isRotatePic() {
		return this.accessPreferences().accessBoolean("showRotatedPic");
	}

	@Override
	public boolean isRotateInverted() {
		return this.accessPreferences().accessBoolean("invertedRotate");
	}

	/**
	 * Any value other than "None", including a missing one, counts as revealed.
	 */
	@Override
	public boolean isDamageRevealedInRoster() {
		return !"None".equals(this.accessPreferences().accessObject("damageReveal"));
	}

	public File getRESLocation() {
		return this.accessCampaignConcrete().getRES();
	}

	@Override
	public String getDLCKey() {
		// Looked up under the current user. A null result is logged and returned as null, which
		// makes resolveDLCKey prompt again.
		String key = this.resServer.findClientKey(accessUsername());
		if (null == key)
			LoggingManager.warn(DM.class, "Judge does not have DLC key");

		return key;
	}

	@Override
	public CryptPacket getCryptPacket() {
		// Same lookup pattern as getDLCKey, but for the full crypt packet.
		CryptPacket key = this.resServer.findCryptPacket(accessUsername());
		if (null == key)
			LoggingManager.warn(DM.class, "Judge does not have CryptPacket");

		return key;
	}

	@Override
	public void clearImageCache() {
		// Keeps the images named by buildRetainers.
		this.resServer.clearImageCache(buildRetainers());
	}


	/**
	 * This is volatile because the flag can be written from outside the event thread that checks
	 * it on exit.
	 */
	private volatile boolean marketplaceOpen = false;

	public void setMarketplaceOpen(boolean open) {
		// Any thread may call this.
		this.marketplaceOpen = open;
	}

	/**
	 * Exit is refused while the Marketplace is open or Product Publishing is showing. For the
	 * latter, the publisher window is brought back up.
	 */
	@Override
	protected boolean allowExit() {
		if (this.marketplaceOpen) {
			D20LF.Dlg.showInfo(accessAppBlockerView(), "You must close the Marketplace before exiting d20Pro.");
			return false;
		}
		else if (ProductPublisherWRP.isCurrentlyShowing()) {
			D20LF.Dlg.showInfo(accessAppBlockerView(), "You must close the Product Publishing before exiting d20Pro.");
			// The publisher window is shown again while exit is refused.
			ProductPublisherWRP.demand(this);
			return false;
		}
		else {
			return true;
		}
	}

	public void sendDiscreetMessage(String username, String message) {
		// When no client has that username, nothing is sent and a warning is logged.
		ClientKey ck = accessClientKey(username);
		if (ck != null) {
			try {
				// The client's stub is cast to PCStubOnDM, the stub class given to the transport
				// server.
				PCStubOnDM stub = ((PCStubOnDM) accessTransport().accessStubForClient(ck));
				stub.discreteMessage(message);
			} catch (TransportException te) {
				// A transport failure is only logged.
				LoggingManager.warn(DM.class, "Failed to discreteMessage", te);
			}
		} else {
			LoggingManager.warn(DM.class, "There is no Player found named: " + username);
		}
	}

	/**
	 * Runs when the game time view is clicked, and each click builds a new ModifyTimeGump.
	 */
	private class ChangeTimeAction implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			new ModifyTimeGump(DM.this).showWindow(DM.this, accessMainView());
		}
	}

	/**
	 * Assigned in defineTools.
	 */
	private Console_FogOfWar fowConsole;
	
	public Console_FogOfWar peekFowConsole() {
		// The view is rebuilt when it is not valid, so callers receive a built view.
		if (!this.fowConsole.isViewValid()) {
			this.fowConsole.buildView();
		}
		return fowConsole;
	}

	/**
	 * Set through pokeFowInstrument and read by the deferred task in init_PostContent.
	 */
	private MapInstrument_FogOfWar fowInstrument;

	public MapInstrument_FogOfWar peekFowInstrument() {
		return this.fowInstrument;
	}

	public void pokeFowInstrument(MapInstrument_FogOfWar instrument) {
		this.fowInstrument = instrument;
	}

	/**
	 * Assigned in defineTools next to the fog-of-war console.
	 */
	private Console_ImageScaler scaleConsole;

	public Console_ImageScaler peekScaleConsole() {
		if (!this.scaleConsole.isViewValid()) {
			this.scaleConsole.buildView();
		}
		return scaleConsole;
	}

	/**
	 * Set through pokeScaleInstrument and read the same way as the fog-of-war instrument.
	 */
	private MapInstrument_ImageScaler scaleInstrument;

	public MapInstrument_ImageScaler peekScaleInstrument() {
		return scaleInstrument;
	}

	public void pokeScaleInstrument(MapInstrument_ImageScaler instrument) {
		this.scaleInstrument = instrument;
	}

	@Override
	protected MainMenu.Extensions buildMainMenuExt() {
		// Adds a save button and a map properties button beside the main button.
		return new MainMenu.Extensions() {
			@Override
			public JComponent buildContent_AgainstMainButton() {
				final JButton safeZone_saveButton = LAF.Button.png("save", new AbstractAction() {
					{
						putValue(SHORT_DESCRIPTION, "Save the current Map, overwriting what is in the Library (F12)");
					}

					@Override
					public void actionPerformed(ActionEvent e) {
						LoggingManager.info(this.getClass(), "Saving Map...");
						// Overwrites the library copy with the current map.
						DM.this.mapsView.saveCurrentMap();
					}
				});
				
				final JButton safeZone_propertiesButton = LAF.Button.png("properties", new AbstractAction() {
					{
						putValue(SHORT_DESCRIPTION, "Open the Edit Map Properties Dialog");
					}
					@Override
					public void actionPerformed(ActionEvent e) {
						// Opens the properties dialog for the map currently shown.
						MapPropertiesWRP.showModifyMapWRP(DM.this, DM.this.mapsView.accessCurrentMap(), accessAppBlockerView());
					}
				});
				
				final JComponent verticalGroup = LAF.Area.clear(new VerticalFlowLayout(0, 0, 4));
				verticalGroup.setBorder(D20LF.Brdr.padded(4));
				verticalGroup.add(safeZone_saveButton);
				verticalGroup.add(safeZone_propertiesButton);
				
				// Both buttons start disabled and are enabled only while the map listener reports
				// a non-null map.
				safeZone_saveButton.setEnabled(false);
				safeZone_propertiesButton.setEnabled(false);
				// The listener keeps both buttons in step with whether a map is open.
				DM.this.mapsView.addListener(new DMManyMapView.MapListener() {
					@Override
					public void mapUpdated(DMMapModel map) {
						boolean mapOpen = null != map;
						safeZone_saveButton.setEnabled(mapOpen);
						safeZone_propertiesButton.setEnabled(mapOpen);
					}
				});
				
				// The group floats vertically and hugs the right edge.
				return LAF.Area.Floating.vertical(LAF.Area.Hugging.right(verticalGroup));
			}
		};
	}

	/**
	 * A plugin that fails to load is logged and skipped, so the others still load. Only a failure
	 * to list the stored plugins reaches the user.
	 */
	@Override
	protected void addPluginsToLifecycle(PluginLifecycle lifecycle) {
		try {
			ArrayList<StoredPluginReference> references = peekStoredPlugins();
			// Each plugin loads inside its own try.
			for (StoredPluginReference spr : references) {
				LoggingManager.info(DM.class, "Adding plugin: " + spr);
				try {
					String byteKey = spr.peekByteKey();
					byte[] jar = spr.peekRawBytes(null);
					// The plugin is added by its byte key and jar bytes, with the app blocker view
					// passed along for any dialogs.
					peekPlugins().add(byteKey, jar, accessAppBlockerView());
				} catch (Exception e) {
					LoggingManager.severe(DM.class, "Failed to load plugin", e);
				}
			}
		} catch (UserVisibleException e) {
			// A failure to list plugins is shown to the user, and then no plugin is loaded.
			D20LF.Dlg.showError(accessFrame(), e);
		}
	}

	public String peekLicenseHolder() {
		// Returns the owner recorded by the RES server.
		return this.accessRES().getServerOwner();
	}

	/**
	 * The change is applied to the live template, then that creature is sent to the clients,
	 * before local listeners and the map view refresh.
	 */
	@Override
	public void recognizeCreatureTemplateChange(CreatureTemplateChange<?> change) {
		long targetUIN = change.getTargetUIN();
		GenericCreatureModel gcm = this.gameModel.accessCreatureByUIN(targetUIN);
		if (null != gcm) {
			change.apply(gcm.getTemplate());
			// Only the changed creature is sent, not the whole game.
			accessChannels().sendCreature((CreatureInPlay)gcm);
			this.gameModel.notifyPopulationChanged();
			this.accessMapView().refresh();
		}
		else {
			// An unknown target uin is only logged, and the change is dropped.
			LoggingManager.severe(DM.class, "Creature not present: " + targetUIN);
		}
	}
}
