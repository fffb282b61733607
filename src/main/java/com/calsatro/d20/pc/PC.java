/*
 * Runs the player-side client of the d20 application: it connects to the Judge (DM) over a
 * transport client and mirrors the game state it receives. Player actions such as rolls, attacks,
 * saves, item pickups, marker edits and rotations are forwarded through the DMStubOnPC stub. Most
 * of those requests log a TransportException as a warning instead of rethrowing it. Incoming state
 * arrives through assignGame and updateCreature, which update the single local PublicGameModel in
 * place. initTransport is expected to run before init_PreContent, which passes _stubOnPC to the
 * RES client, and before init_PostContent, which dereferences _transportClient and _bridgeFromDM.
 */
package com.calsatro.d20.pc;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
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
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_FindCreature;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.console.Console_MapMarker_Player;
import com.calsatro.d20.pc.console.creature.Console_CreatureTemplate_PC;
import com.calsatro.d20.pc.creature.menu.PlayerMenu_Creature_Main;
import com.calsatro.d20.pc.gamelog.PCGameLogInputController;
import com.calsatro.d20.pc.map.PCMapConsoleView;
import com.calsatro.d20.pc.map.PCMapView;
import com.calsatro.d20.pc.map.instrument.MapInstrument_Default_PC;
import com.calsatro.d20.pc.options.Console_PCOptions;
import com.calsatro.d20.pc.options.D20OptionsControlPanel_PC;
import com.calsatro.d20.pc.options.D20PreferencesModel_PC;
import com.calsatro.d20.pc.options.MapTemplateCommands_PC;
import com.calsatro.d20.pc.portable.Console_UploadCreature;
import com.calsatro.d20.pc.transport.BridgeFromDM;
import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.d20.pc.transport.FileUploader;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.res.client.RESClientImpl;
import com.calsatro.transport.activity.ActivityAdapter;
import com.calsatro.transport.client.ConnectionListener;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.util.CryptPacket;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Player application bound to D20PreferencesModel_PC, whose default instance comes from
 * buildDefaultPreferences.
 */
public final class PC extends AbstractApp<D20PreferencesModel_PC>  {
	/**
	 * Built on top of _resClient in init_PreContent and null until then; the listener add and
	 * remove methods dereference it without a check.
	 */
	private PCImageProvider _imageProvider;
	/**
	 * Created once in init_PreContent and never reassigned; assignGame mirrors snapshots into this
	 * same instance, so references returned by accessGame stay current.
	 */
	private PublicGameModel _gameModel;
	private TransportClient _transportClient;
	private BridgeFromDM _bridgeFromDM;
	/**
	 * Taken from the transport client in initTransport; every request to the Judge in this class
	 * goes through this stub.
	 */
	private DMStubOnPC _stubOnPC;
	private RESClientImpl _resClient;
	private FileUploader _fileUploader;
	/**
	 * Set to "N/A" during init and not changed afterwards in this class.
	 */
	private String _chatHeader;
	/**
	 * Assigned by buildMVC_OptionsControlPanel; assignGame calls update on it, so that builder
	 * must have run before any game is assigned.
	 */
	private D20OptionsControlPanel_PC _panelOptions;
	private PlayerMenu_Creature_Main _playerMenu;
	/**
	 * Starts at the default unit mode and is replaced by assignUnits, which also writes the mode
	 * into the preferences.
	 */
	private String units = D20PreferenceModel_Units.defaultMode();
	/**
	 * True until a game model or assignCountDiagonalAsExtra supplies a value.
	 */
	private boolean countDiagonalAsExtra = true;
	/**
	 * Stays null until init_PreContent reaches the DLC key step; getDLCKey dereferences it.
	 */
	private CryptPacket cryptPacket = null;
	
	/**
	 * Relative path segment returned by getPath.
	 */
	public static final String PATH = "pc/";
	
	public PC() {
		super("d20Pro - PC");
	}
	
	/**
	 * Only the campaign ID is used; it is wrapped in a player bootstrap and handed to
	 * assignCampaign.
	 */
	public void consumeCampaign( final CampaignDefinition cd ) {
		CampaignBootstrap_PC cb = new CampaignBootstrap_PC(cd.getID());
		
		assignCampaign(cb);
	}
	
	/**
	 * Unlike most requests in this class, a TransportException here propagates to the caller.
	 */
	public HandoutData provideHandoutData( HandoutIdentifier hi ) throws TransportException {
		DMStubOnPC stub = accessStub();
		return stub.requestHandout(hi);
	}
	
	public void initDMHandouts() {
		// Player does not create Handouts
	}

	@Override
	public String accessRole() {
		return "Player";
	}
	
	/**
	 * Approval needs the PRODUCT entry to pass both consistency checks below and then to match one
	 * of the accepted product names; any other outcome ends with InitializationException.
	 */
	@Override
	protected final void validateLicenseContent() throws InitializationException {
		//Confirm Product
		boolean approved = false;
		LicenseVerifier lv = LicenseVerifier.getInstance();
		LicenseVerifier.KeyValueVerification productPair = lv.verify( "PRODUCT" );
		// The first check compares the verification's truth flag with whether the key length is
		// even; the second check, after re-verifying the pair, compares it with whether the value
		// length is not a multiple of three.
		if( productPair.truth==(0==(productPair.key.length() % 2) )) {
			lv.verify(productPair);
			if( null!=productPair.value && productPair.truth==(0!=(productPair.value.length() % 3) ) ) {
				String value = productPair.value;
				// These four names are approved directly; the two trial names below need the extra
				// property check.
				if(value.equals("d20Pro_Player") 
						|| value.equals("d20Pro_Full")
						|| value.equals("D20_PC")
						|| value.equals("D20_DM_AND_PC") )
					approved = true;
				else if( value.equals("d20Pro_Trial") 
						|| value.equals("D20_DM_AND_PC_TRIAL") ) {
					String ts = System.getProperty("TrialSuccessTS");
					System.getProperty("TrialSuccessTS2");
					boolean trialSuccessTS3 = Boolean.valueOf(System.getProperty("TrialSuccessTS3")).booleanValue();
					// If the TrialSuccessTS property is absent or not numeric, parseLong throws
					// NumberFormatException out of this method.
					long trialTS3 = Long.parseLong(ts);
					// With TS3 true the timestamp must be divisible by 4 (12 passes, 13 throws);
					// with TS3 false it must not be, since Math.abs(x % 4) <= 0 only holds when x
					// % 4 is 0 (12 throws, 13 passes).
					if( 
							(trialSuccessTS3 && (trialTS3 % 4) != 0)
							||   
							(!trialSuccessTS3 && Math.abs(trialTS3 % 4) <= 0)
							) 
						throw new InitializationException("Trial license could not be verified.");
					approved = true;
				}
			}
		}

		// Reached with approved still false for a failed check or an unlisted product value.
		if (!approved)
			throw new InitializationException("Invalid PRODUCT specified in license file.");
	}
	
	public void initTransport(final TransportClient client, BridgeFromDM bridgeFromDM) {
		
		_transportClient = client;
		_bridgeFromDM = bridgeFromDM;
		// Throws ClassCastException if the client's stub is not a DMStubOnPC.
		_stubOnPC = (DMStubOnPC) _transportClient.accessStub();
		
		// This listener blocks the UI on disconnect and refreshes RES manifests on reconnect.
		client.addConnectionListener( new ConnectionToDMAdapter() );
	}
	
	@Override
	protected final void init_PreContent(BlockerView blocker) throws InitializationException {
		super.init_PreContent(blocker);
		
		// A failure in the RES or game category steps is reported in a dialog and followed by
		// attemptExit instead of being rethrown. The InitializationException built inside
		// therefore never leaves this method.
		try {
			_chatHeader = "N/A";

			try {
			_resClient = new RESClientImpl(accessCampaign().getRES(), _stubOnPC);
			// The RES client receives the campaign's RES and the DM stub, so initTransport must
			// already have set _stubOnPC; the image shaper comes from the preferences.
			_resClient.pokeImageShaper(accessPreferences().peekImageShaper());
				_imageProvider = new PCImageProvider(_resClient);				
			} catch(Exception e) {
				throw new InitializationException("Error initializing RES system",e);
			}

			init_GameCategory(blocker);
			
			// Only reached when RES setup and the game category init both succeeded.
			_fileUploader = new FileUploader(this);

		} catch (Exception e) {
			D20LF.Dlg.showError(blocker, 
					"Failed to initialize.\n"+ObjectLibrary.buildCollapsedExceptionMessage(e));
			
			this.attemptExit();
		}
		
		// Created outside the try block, so the model exists even when the earlier setup failed.
		_gameModel = new PublicGameModel();
		
		_playerMenu = new PlayerMenu_Creature_Main(this);
		_playerMenu.initialize();		
		
		// Resolves the licensed user name that selects the DLC key file; the USERNAME checks
		// mirror the PRODUCT checks above.
		String keyAlias = null;
		try{
			final LicenseVerifier lv = LicenseVerifier.getInstance();
			LicenseVerifier.KeyValueVerification userNamePair = lv.verify( "USERNAME" );

			if( userNamePair.truth==(0==(userNamePair.key.length() % 2) ) ) {
				lv.verify(userNamePair);
				if(null!= userNamePair.value && userNamePair.truth==(0!=(userNamePair.value.length() % 3)))
					keyAlias = userNamePair.value;
			}

			// This exception is caught below, which yields a CryptPacket with both key and alias
			// null.
			if(null==keyAlias) 
				throw new VerificationException("Invalid USERNAME specified in license file.");

			final File decryptKeyFile = D20.getDLCKeyFile(keyAlias);
			if(decryptKeyFile.isFile()) {
				// The file's bytes become the key string using the platform default charset.
				final String decryptKey = new String(FileLibrary.getBytesFromSmallFile(decryptKeyFile));
				cryptPacket = new CryptPacket(decryptKey, keyAlias);
			}
			else {
				LoggingManager.info(PC.class, "No key found for: "+decryptKeyFile);
				// Without a key file the packet carries only the alias; getDLCKey then logs a
				// warning on each call.
				cryptPacket = new CryptPacket(null, keyAlias);
			}
		}
		catch(Exception e) {
			// Every path through this block leaves cryptPacket non-null.
			cryptPacket = new CryptPacket(null, keyAlias);
			LoggingManager.severe(PC.class, "Failed to obtain decryptKey", e);
		}
	}
	
	@Override
	protected final void init_PostContent() throws InitializationException {
		// Casts the generic map view to PCMapView so that RES image updates repaint the map.
		_imageProvider.addListener((PCMapView) accessMapConsoleViewNative().accessGenericMapView());
		
		// Busy and idle transport activity toggles the main view's busy state through
		// NetworkActivityMonitor.
		_transportClient.addActivityListener(new NetworkActivityMonitor());
		// Registered last, after the image listener and activity monitor are in place.
		_bridgeFromDM.attachPC(this);
	}
	
	@Override
	protected final void shutdown() {
		super.shutdown();
		// Runs after the base shutdown, so the connection closes only after the application's own
		// teardown.
		_transportClient.shutdown();
	}
	
	@Override
	protected final JComponent buildContent_Maps() {
		PCMapConsoleView mapConsoleView = new PCMapConsoleView(this);
		
		// Registers the view so that accessMapConsoleViewNative can later cast it back to
		// PCMapConsoleView.
		assignMapConsoleView(mapConsoleView);
		
		return mapConsoleView;
	}

	@Override
	protected D20OptionsControlPanel buildMVC_OptionsControlPanel() {
		// Kept in a field because assignGame refreshes this panel.
		D20OptionsControlPanel panel = _panelOptions = new D20OptionsControlPanel_PC(this);
		
		return panel;
	}
	
	public final Console_CreatureTemplate buildConsole_CreatureTemplate(GenericCreatureModel cim) {
		return new Console_CreatureTemplate_PC(this, cim);
	}
	
	@Override
	public final String getPath() {
		return PATH;
	}
	
	public final String accessChatHeader() {
		return _chatHeader;
	}
	
	public final PCMapConsoleView accessMapConsoleViewNative() {
		// The cast holds only because buildContent_Maps assigned a PCMapConsoleView.
		return (PCMapConsoleView) accessMapConsoleView();
	}
	
	@Override
	public final ImageProvider accessImageProvider() {
		return _imageProvider;
	}
	
	@Override
	public File accessGameFile(short category) throws Exception {
		// Every category is looked up under the "ManuallySpecified" entity name.
		return _resClient.getEntityFile("ManuallySpecified", category);
	}
	
	
	/**
	 * Must run on the Swing event thread; throwIfNotEventThread enforces this before any state
	 * changes.
	 */
	public final void assignGame(PublicGameModel model) {
		D20LF.throwIfNotEventThread();
		
		// Actives and passives are merged so that every creature template, including those on
		// standby, gets its transient references restored.
		List<Object> allCreatures = new ArrayList<>(model.getActives());
		allCreatures.addAll(model.getPassives());
		CreatureClassBinder binder = accessBinder_CreatureClass();
		for( final Object perceived : allCreatures ) {
			if( perceived instanceof PublicCreatureInPlay ) {
				CreatureTemplate template = ((PublicCreatureInPlay) perceived).getTemplate();
				// Restored with the local class binder before the model is mirrored, so the copied
				// templates already hold the restored references.
				template.restoreTransientReferences(binder);
			}
		}
		
		_gameModel.mimic( model );
		
		final PCMapConsoleView view = accessMapConsoleViewNative();
		// Only the default instrument is asked to carry creature instances over to the new model;
		// any other active instrument is left as it is.
		if( view.isCurrentInstrumentDefault() ) {
			final MapInstrument_Default_PC defaultBrush = (MapInstrument_Default_PC) view.accessCurrentInstrument();
			
			defaultBrush.transitionCreatureInstances( model );
		}		
			
		
		view.repaint();
		
		// Rules settings are taken from the incoming model after the repaint; assignUnits also
		// pushes the units into the preferences.
		_panelOptions.update();
		String units = model.accessUnits();
		assignUnits(units);
		this.countDiagonalAsExtra = model.accessCountExtra();
		this.pokeAdditionalRules(model.getAdditionalRules());
	}
	
	/**
	 * Replaces one creature's template by matching its UIN in the local model.
	 */
	public final void updateCreature( final PublicCreatureInPlay creatureInPlay ) {
		final long uin = creatureInPlay.getUIN();
		
		GenericCreatureModel cim = _gameModel.accessCreatureByUIN(uin);
		// An unknown UIN skips the template update, but the population change notice and the frame
		// repaint below still run.
		if(null!=cim) {
			CreatureTemplate ct = creatureInPlay.getTemplate();
			cim.getTemplate().mimic( ct, accessBinder_CreatureClass() );
	
			accessManager_CreatureView().refresh( uin, cim);
		}
				
		_gameModel.notifyPopulationChanged();
		accessFrame().repaint();
	}
	
	@Override
	public final GenericInitModel accessGame() {
		return _gameModel;
	}
	
	public final PublicGameModel accessGameNative() {
		return _gameModel;
	}
	
	
	public final DMStubOnPC accessStub() {
		return _stubOnPC;
	}
	
	public final FileUploader accessFileUploader() {
		return _fileUploader;
	}
	
	/**
	 * If the map view finds the creature, a find animation plays for 1500; otherwise a system
	 * message says it is not on this map.
	 */
	public void recognizeDemand( final AbstractCreatureInPlay creatureInPlay ) {
		final PCMapConsoleView view = accessMapConsoleViewNative();
		
		if( view.recognizeDemand( (PublicCreatureInPlay) creatureInPlay ) ) {
			MapAnimation_FindCreature animation = new MapAnimation_FindCreature( creatureInPlay );
			
			playMapAnimation( animation, 1500 );
		} else {
			String sysMessage = creatureInPlay.getName()+" is not on this map.";
			displaySystemMessage( sysMessage );
		}
	}
	
	@Override
	public AttackRollListener useAsAttackRollListener() {
		// Each listener factory below adapts a roll callback to the matching recognize method of
		// this class, capturing the creature it was built for.
		return new AttackRollListener() {
			@Override
			public void recognizeAttack(final DeclaredCreatureAttack declaredAttack) {
				PC.this.recognizeAttack(declaredAttack);
			}
		};
	};

	@Override
	public SkillRollListener useAsSkillRollListener(GenericCreatureModel cim) {
		final GenericCreatureModel creature = cim;
		return new SkillRollListener() {
			@Override
			public void recognizeSkillRoll(GenericSkill skill) {
				PC.this.recognizeSkillRoll(creature, skill);
			}
		};
	}

	@Override
	public SpellBeingCastListener useAsSpellBeingCastListener(GenericCreatureModel cim) {
		final GenericCreatureModel creature = cim;
		return new SpellBeingCastListener() {
			@Override
			public void recognizeSpellBeingCast(SpellBeingCast spellBeingCast) {
				PC.this.recognizeSpellBeingCast(creature, spellBeingCast);
			}
		};
	}

	@Override
	public SavingThrowRollListener useAsSavingThrowListener(GenericCreatureModel cim) {
		final GenericCreatureModel creature = cim;
		return new SavingThrowRollListener() {
			@Override
			public void recognizeSavingThrow(SavingThrow savingThrow) {
				PC.this.recognizeSave(creature, savingThrow);
			}
		};
	}

	@Override
	public TouchAttackListener useAsTouchAttackListener(AbstractCreatureInPlay cip) {
		// The returned listener's callback does nothing; touch attacks reach the Judge through
		// recognizeTouchAttack.
		return new TouchAttackListener() {
			@Override
			public void recognizeTouchAttack(TouchAttack touchAttack) {}
		};
	}

	@Override
	public void recognizeSkillRoll(GenericCreatureModel cim, final GenericSkill skill) {
		try {
			DMStubOnPC stub = accessStub();
			// Only the creature UIN and the skill are sent; a failure is logged and nothing is
			// shown to the player.
			stub.skillRequested( cim.getUIN(), skill);
		} catch (TransportException te) {
			LoggingManager.warn(PC.class, "Failed to request skill", te);
		}
	}

	@Override
	public void recognizeAttack(final DeclaredCreatureAttack declaredAttack) {
		boolean success = false;
		// A missing target is rejected before any network call is made.
		if(null==declaredAttack.getTarget())
			throw new IllegalArgumentException("attack must have a target");
		
		try{
			_stubOnPC.attackRequested(declaredAttack);
			success = true;
		} catch (TransportException te){
			LoggingManager.warn(PC.class, "Failed to recognizeAttack", te);
		}
		
    	// The confirmation is shown only when the stub returned without a TransportException.
    	if(success) {
    		String message = "Attack submitted.";
    		
    		displaySystemMessage(message);
    	}
	}

	@Override
	public void recognizeSpellBeingCast(GenericCreatureModel cim, SpellBeingCast spellBeingCast) {
		// Sets the caster to this creature, then opens a decision dialog; nothing is sent to the
		// Judge directly from here.
		spellBeingCast.assignCaster(cim.getUIN());
		spellBeingCast.assignCreatureProvider_Caster();
		demandDecision(DecisionVC_UseSpecialAbility.buildSpellCast(this, spellBeingCast));
	}

	@Override
	public void recognizeSave(GenericCreatureModel cim, SavingThrow savingThrow) {
		try {
			DMStubOnPC stub = accessStub();
			stub.savingThrowRequested( cim.getUIN(), savingThrow );
		} catch(TransportException te) {
			LoggingManager.warn(PC.class, "Failed to request saving throw", te);
		}		
	}

	@Override
	public void recognizeTouchAttack(AbstractCreatureInPlay cip, TouchAttack touchAttack) {
		try {
			DMStubOnPC stub = accessStub();
			stub.touchAttackRequested( cip.getUIN(), touchAttack );
		} catch(TransportException te) {
			LoggingManager.warn(PC.class, "Failed to request touch attack", te);
		}
	}

	@Override
	public void recognizeGrapple(AbstractCreatureInPlay cip) {
		try {
			DMStubOnPC stub = accessStub();
			stub.grappleRequested( cip.getUIN() );
		} catch(TransportException te) {
			LoggingManager.warn(PC.class, "Failed to request grapple", te);
		}
	}

	public void recognizeDialog_Speech(GameLogEntry entry) {
		try{
			// addToGameLog routes game log entries through this method as well.
			accessStub().addDialogToGameLog(entry);
		} catch(TransportException te){
			LoggingManager.warn(PC.class, "Failed to add to game log", te);
		}		
	}

	@Override
	protected D20PreferencesModel_PC buildDefaultPreferences() {
		return new D20PreferencesModel_PC();
	}

	@Override
	public void declareItemForCreatureToTake(AbstractCreatureInPlay cip, PublicItemInPlay pip) {
		try{
			long iUIN = pip.getUIN();
			long cUIN = cip.getUIN(); 	

			DMStubOnPC stub = accessStub(); 
			// Creature UIN comes first and item UIN second in the request.
			stub.takeItem( cUIN, iUIN);
		} catch(TransportException te){
			LoggingManager.warn(PC.class, "Failed to takeItem", te);
		}
	}

	
	
	public JPopupMenu accessCreatureMenu(AbstractCreatureInPlay creature) {
		return _playerMenu.accessMenu(creature);
	}

	@Override
	protected void prepareForKeyEvent() {
		// Copied into a local before the null check; the menu is null until init_PreContent builds
		// it.
		PlayerMenu_Creature_Main menu = _playerMenu;
		if (null != menu)
			menu.assignTarget((AbstractCreatureInPlay) null);
	}

	@Override
	protected void addPluginsToLifecycle(PluginLifecycle plf) {
		
	}

//	#############################################################################
//	##		PUBLICATION
//	#############################################################################
	public void addSpecialAbility(long cUIN, SpecialAbility sa) {
		displaySystemMessage("Coming soon...");
	}
	public void deleteSpecialAbility(long cUIN, String saName) {
		displaySystemMessage("Coming soon...");
	}
	public void modifySpecialAbility(long cUIN, String saName, SpecialAbility newSA) {
		displaySystemMessage("Coming soon...");
	}
	/**
	 * Failures are logged with the ability in progress and are not shown to the player.
	 */
	public void useSpecialAbility(SpecialAbilityInProgress saip) {
		DMStubOnPC stubOnPC = accessStub();
		
		try{
			stubOnPC.useSpecialAbility(saip);
		} catch(TransportException te){
			LoggingManager.warn(PC.class, "Failed to useSpecialAbility:"+saip, te);
		}
	}
	
	public void modifyMapMarker(final MapMarker.MarkerKey key, final MapMarker marker){
		try{
			DMStubOnPC stubOnPC = accessStub();
			stubOnPC.modifyMapMarker(key, marker);
			// Shown only after the stub call returned without a TransportException.
			displaySystemMessage("Marker command sent to Judge.");
		} catch(TransportException te){
			LoggingManager.warn(PC.class, "Failed to modifyMapMarker:"+key, te);
		}
		
	}

	/**
	 * The array reference is stored as given, so later changes by the caller show through
	 * accessCustomDefense.
	 */
	private String[] customDefense;
	
	public String[] accessCustomDefense() {
		return this.customDefense;
	}
	
	public void assignCustomDefense( final String[] names ) {
		this.customDefense = names;
	}
	
	public void recognizeRoll(Dice dice) {
		try{
			DMStubOnPC stubOnPC = accessStub();
			
			stubOnPC.rollRequested(dice);
		} catch(TransportException te){
			LoggingManager.warn(PC.class, "Failed to recognizeRoll for dice: "+dice, te);
		}
	}

	/**
	 * Consoles and titles are paired by index, so both arrays must keep the same order and length.
	 */
	public Map<String, FixedTabGumpSection[]> defineTools() {
		PC app = this;
		Console_Abstract consoles[] = {
				new Console_MapTemplate(app, new MapTemplateCommands_PC(app)),
				new Console_MapMarker_Player(app),
				new Console_UploadCreature(app)
				};
		String titles[]=
			{"gameToolTemplate","gameToolMarker","libraryCreature"};
		
		// A LinkedHashMap keeps the insertion order of tool groups; here it holds the single "Game
		// Tools" group.
		Map<String, FixedTabGumpSection[]> map = new LinkedHashMap<String, FixedTabGumpSection[]>();
		map.put("Game Tools", FixedTabGump.buildSections(consoles, titles));
		
		return map;
	}

	@Override
	public Console_Abstract buildOptionsConsole() {
		return new Console_PCOptions(this);
	}

	@Override
	public Console_CreatureTemplate buildContentForCreatureGump( GenericCreatureModel cim) {
		return new Console_CreatureTemplate_PC(this, cim);
	}

	@Override
	public boolean accessCountDiagonalAsExtra() {
		return this.countDiagonalAsExtra;
	}

	@Override
	public void assignCountDiagonalAsExtra(boolean v) {
		this.countDiagonalAsExtra = v;
	}
	
	@Override
	public String accessUnits() {
		return this.units;
	}
	
	@Override
	public void assignUnits(final String mode) {
		this.units = mode;
		D20PreferencesModel_PC preferences = accessPreferences();
		D20PreferenceModel_Units units = preferences.accessUnits();
		units.assignMode(mode);
	}

	@Override
	protected EnhancedGameLogInputPanel.Controller buildGameLogInputController() {
		return new PCGameLogInputController(this);
	}

	@Override
	public void addRESImageUpdateListener(RESImageUpdateListener listener) {
		this._imageProvider.addListener(listener);
	}

	@Override
	public void removeRESImageUpdateListener(RESImageUpdateListener listener) {
		this._imageProvider.removeListener(listener);
	}

	
	@Override
	protected MainMenu.Extensions buildMainMenuExt() {
		return null;
	}

	@Override
	public RosterGump.Control[] buildRosterControls() {
		// Players get only the init and standby roster controls.
		return new RosterGump.Control[]{new RosterGump.InitControl(), new RosterGump.StandbyControl()};
	}

	@Override
	public File getFixedPrefParentFolder() {
		// A relative path, resolved by java.io.File against the working directory.
		return new File("player");
	}
	
	@Override
	public void rotateCreatures(AbstractCreatureInPlay[] creatures, int absoluteDeg) {
		try {
			List<Long>list = new ArrayList<Long>(creatures.length);
			for( final AbstractCreatureInPlay creature : creatures ) {
				list.add( new Long(creature.getUIN()) );
			}
			
			DMStubOnPC stubOnPC = accessStub();
			stubOnPC.rotateCreatures( list, absoluteDeg );
		} catch(Exception te){
			LoggingManager.warn(PC.class, "Failed to issue rotate request", te);
		}
	}

	@Override
	public void setCreatureRotation(AbstractCreatureInPlay[] creatures, int absoluteDeg) {
		try {
			List<Long>list = new ArrayList<Long>(creatures.length);
			for( final AbstractCreatureInPlay creature : creatures ) {
				list.add( new Long(creature.getUIN()) );
			}
			
			DMStubOnPC stubOnPC = accessStub();
			stubOnPC.setCreatureRotation( list, absoluteDeg );
		} catch(Exception te){
			LoggingManager.warn(PC.class, "Failed to issue rotate request", te);
		}
	}

	/**
	 * Each rotation flag below reads false until init_PreContent has created the game model.
	 */
	@Override
	public boolean isRotateArrow() {
		boolean value = false;
		if(null != _gameModel)
			value = _gameModel.isShowRotatedArrow();
		return value;
	}

	@Override
	public boolean isRotatePic() {
		boolean value = false;
		if(null != _gameModel)
			value = _gameModel.isShowRotatedPic();
		return value;
	}

	@Override
	public boolean isRotateInverted() {
		boolean value = false;
		if(null != _gameModel)
			value = _gameModel.isRotateInverted();
		return value;
	}

	@Override
	public String getDLCKey() {
		// The warning is only logged; the key from the packet is returned either way.
		if(!cryptPacket.hasKey())
			LoggingManager.warn(PC.class, "Player does not have DLC key");
		return cryptPacket.getKey();
	}

	@Override
	public CryptPacket getCryptPacket() {
		return cryptPacket;
	}

	@Override
	public void clearImageCache() {		
		// The retainers from buildRetainers are passed so the RES client can keep those images
		// while clearing the rest.
		_resClient.clearImageCache(buildRetainers());
	}

	@Override
	public void addToGameLog(GameLogEntry entry) {
		recognizeDialog_Speech(entry);
	}
	
	@Override
	public void recognizeCreatureTemplateChange( final CreatureTemplateChange<?> change ) {
		// The hint is shown before the request is sent, whether or not the send succeeds.
		triggerHint( "creature_template_change", accessFrame() );

		try {
			DMStubOnPC dmStub = accessStub();
			dmStub.requestCreatureChange(change);
		} catch (TransportException te) {
			LoggingManager.warn(PC.class, "Failed to request creature change", te);
		}
	}

	@Override
	public void recognizeAbilityRoll(AbstractCreatureInPlay cip, AbilityRoll abilityRoll) {
		try{
			DMStubOnPC stubOnPC = accessStub();
			
			// Sends the creature UIN with the ability roll; a failure is only logged.
			stubOnPC.abilityRollRequested(cip.getUIN(), abilityRoll);
		} catch(TransportException te){
			LoggingManager.warn(PC.class, "Failed to request ability roll", te);
		}
	}
	
	/**
	 * Posts each busy flag change to the Swing event thread with invokeLater, so the main view is
	 * touched only there.
	 */
	private class NetworkActivityMonitor extends ActivityAdapter{
	
		public void recognizeIdle() {
			SwingUtilities.invokeLater(new SafeRunnable("recognizeIdle") {				
				@Override
				public void safeRun() {
					accessMainView().assignBusy(false);
				}
			});			
		}
	

		public void recognizeBusy() {
			SwingUtilities.invokeLater(new SafeRunnable("recognizeBusy") {				
				@Override
				public void safeRun() {
					accessMainView().assignBusy(true);
				}
			});		
		}

		@Override
		public void observedActivityStateChanged(Object source, boolean busy) {
			// Busy true maps to recognizeBusy and false to recognizeIdle.
			if(busy)
				recognizeBusy();
			else
				recognizeIdle();
		}
	}

	
	private class ConnectionToDMAdapter implements ConnectionListener {
		/**
		 * Volatile because the refresh thread reads _connected while connection callbacks write
		 * it.
		 */
		private volatile boolean _connected,_blocking;
		
		@Override
		public void updateConnectionStatus( final boolean connected ) {
			_connected = connected;
			final PC app = PC.this;
			final BlockerView blocker = app.accessAppBlockerView();
			// On connect, any disconnect block is lifted and a background thread refreshes the RES
			// manifests.
			if (connected) {
				if (_blocking) {
					blocker.stopBlocking();
					_blocking = false;
				}
				// Polls up to 20 times at 250 ms (5 s in all) for _resClient to exist, refreshes
				// all category manifests once, then stops.
				new SafeThread("RESRefreshTask") {
					public void safeRun() {
						try {
							/* Holding for 5s (if necessary) */
							for( int i=0;i<20;i++) {
								// A disconnect during the wait ends the thread without refreshing.
								if(!_connected) return;
								
								if(null==_resClient)
									Thread.currentThread().sleep(250);
								else {
									_resClient.refreshAllCategoryManifests();
									break;
								}
							}
						} catch (Exception e) {
							LoggingManager.warn(ConnectionToDMAdapter.class, "Unable to refresh RES manifest for Manually Specified category.", e);
						}
					};
				}.start();

			} else {
				// The UI stays blocked until a later connected callback finds _blocking set.
				blocker.setBanner("Connection lost, please wait...");
				blocker.startBlocking();
				_blocking = true;
			}
		}
	}
	
}
