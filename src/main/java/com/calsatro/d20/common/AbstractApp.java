/*
 * Base of the desktop tabletop application: one instance per process owns the main frame, the
 * preferences, the rules binders, the game log, key handling and the path from startup to exit.
 * doAppInit drives startup in a fixed order: core setup and license check off the event thread,
 * content built on the event thread by ShowFrameTask, then subclass content and hints. Subclasses
 * supply the role-specific parts through the abstract methods. A campaign, a hints manager and a
 * username must be assigned before startup, because the preference files, the gump layout, the
 * participant bundle and the title all read them. Shutdown writes back the gump layout and the
 * game log, then deletes the campaign's temp folder.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.ActionCardGump;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.console.creature.CreatureDialogListener;
import com.calsatro.d20.common.console.creature.SpecialAbilityAgent;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.creature.DemandCreatureListener;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_SpecificSkill;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.dice.TouchAttackListener;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.extensions.ExtensionsGump;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.Provider_CreatureByUIN;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.effect.EffectCatalogModel;
import com.calsatro.d20.common.game.feat.FeatBinder;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLog;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogStorageManager;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_FindMarker;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.common.options.dice.DiceLAF;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.psa.PublicServiceAnnouncementLauncher;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.target.DeclareTargetBroadcaster;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.common.transport.D20ParticipantBundle;
import com.calsatro.d20.common.trigger.GlobalEscapeKeyTrigger;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLBundleWithTextInjector;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpPersistModel;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.res.RESCommon;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.CanBeCancelled;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.lorbenix.common.util.FilePathMemory;
import com.lorbenix.jadvanced.graphics.ImageCache;
import com.lorbenix.jadvanced.window.UserExitListener;
import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.ralvavia.plugin.api.srd.SRDServices;
import com.ralvavia.temp_extraction.plugin.feature.service.library.behavior.AbstractFeatureBehaviorLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.AbstractCreatureClassTemplateLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.AbstractFeatureTriggerLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.AbstractFeatureBehaviorManager;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * Also acts as the global KeyEventDispatcher and as the target of many creature, dice and handout
 * callbacks, so other parts reach it through peekInstance or an injected reference rather than
 * owning it.
 */
@SuppressWarnings("unused")
public abstract class AbstractApp<P extends D20PreferencesModel> implements UserExitListener, KeyEventDispatcher, DemandCreatureListener, CreatureDialogListener, SpecialAbilityAgent, HandoutGump.HandoutProvider, DiceRollListener, ActorReference
{
	/**
	 * Key and fallback value of the "Port" entry in the defaults properties read by
	 * getDefaultProperties.
	 */
	public static final String DEFAULTS_PORT_KEY = "Port";
	public static final int DEFAULTS_PORT_DEFAULT = 10101;
	/**
	 * Key of the log size entry that getLogFileSize reads; the default is 1024 * 1024 = 1,048,576
	 * bytes.
	 */
	public static final String DEFAULTS_LOGSIZE_KEY = "LogSize";
	public static final long DEFAULTS_LOGSIZE_DEFAULT = 1024l * 1024l;

	/**
	 * Static so that isTouch can answer without an instance; set once from doAppInit's argument.
	 */
	private static boolean touchMode = false;

	/**
	 * Assigned first thing in the constructor, so the most recently constructed app is the one
	 * surpriseExit and peekInstance use.
	 */
	private static AbstractApp<?> instance;

	static AbstractApp<?> peekInstance()
	{
		return instance;
	}

	/** The primary frame for this application. */
	private JFrame appFrame;

	/** The primary windowed frame for this application. */
	@Deprecated
	private JFrame windowedFrame;

	/** The primary fullScreen frame for this application. */
	@Deprecated
	private JFrame fullScreenFrame;

	/**
	 * Outermost blocker around the main view; dialogs and confirmations are anchored on it.
	 */
	private BlockerView appBlockerView;

	/**
	 * Blocker wrapped around the map content only, so the game area can be blocked while the menu
	 * stays usable.
	 */
	private BlockerView gameBlockerView;

	/**
	 * The component built by buildRootContent; the windowed frame shows it.
	 */
	private JComponent rootContent;

	private FilePathMemory pathMemory;

	/** Must be instantiated before keyDispatcher in initCore() */
	private KeyTriggerBinder keyTriggerBinder;

	private GlobalEscapeKeyTrigger globalEscapeTrigger;

	/**
	 * False until ShowFrameTask has built the frame; while false, attemptExit skips confirmation
	 * and shutdown and exits at once.
	 */
	private boolean frameReady;

	private final String appName;

	private final D20Sound sound;

	private SkillBinder skillBinder;

	private FeatBinder featBinder;

	private SpellBinder spellBinder;

	private CreatureClassBinder classBinder;

	private CreatureStatusBinder statusBinder;

	private CreatureViewManager creatureViewManager;

	/**
	 * Components to repaint when creature ID display changes; created lazily on first add and set
	 * back to null when the last one is removed.
	 */
	private ArrayList creatureIdListeners;

	private GameLog gameLog;

	private DeclareTargetBroadcaster declareTargetBroadcaster;

	/**
	 * Stays null until a subclass calls assignMapConsoleView; dispatchKeyEvent ignores keys until
	 * then.
	 */
	private GenericMapConsoleView mapConsoleView;

	private String username;

	private P preferences;

	private final MobSelectionModel selectedCreatures;

	private EffectCatalogModel savedEffects;

	private MainMenu mainMenu;

	private MainView mainView;

	private TabletopAndGumpView tabletop;

	private final DiceLAF diceLAF;

	private D20OptionsControlPanel optionsControlPanel;

	private final EnhancedGameLogInputPanel.Controller gameLogInputController;

	private final GameLogStorageManager gameLogStorageManager;

	/**
	 * Replaced during startup by readGumpMemory, and written back in shutdown.
	 */
	private TabletopGumpPersistModel gumpPersistModel = null;

	private D20ParticipantBundle participants;

	/** Responsible for context hints */
	private HintsManager hintsManager;

	/** Responsible for random hints */
	private HintsManager randomHints;

	/**
	 * Set by assignCampaign; every preference file path is built from its pref folder, so it must
	 * be set before doAppInit.
	 */
	private CampaignBootstrap_Abstract campaign;

	/**
	 * Set by initializeActionSkillTriggers; updateActionSkillTrigger indexes into it.
	 */
	private List<CreatureTrigger_SpecificSkill> actionSkillTriggers;

	private AdditionalRules additionalRules;

	private HTMLBundleWithTextInjector statsHTML;

	private ZippedImageBinder mapMarkerBinder;

	/**
	 * Appended after the name in the window title by updateTitle; set through pokeTitleIP.
	 */
	private String titleTag;

	/**
	 * Runs before any subclass field initializer, yet it calls the abstract
	 * buildGameLogInputController, so an override must not rely on fields of its own class.
	 */
	@SuppressWarnings("rawtypes")
	public AbstractApp(final String appName_In)
	{
		// Published before anything else so helpers built below can already reach the app.
		instance = this;
		this.appName = appName_In;

		this.gumpPersistModel = new TabletopGumpPersistModel();

		this.sound = new D20Sound(this);
		this.selectedCreatures = new MobSelectionModel();
		ImageCache.setPath(D20LF.Pth.skin());
		this.diceLAF = new DiceLAF();

		// Global Swing setting: every tooltip in the process stays up for 10,000 ms, that is ten
		// seconds.
		ToolTipManager.sharedInstance().setDismissDelay(10000);

		this.gameLogStorageManager = new GameLogStorageManager(this);
		// Storage models load here, long before the campaign's game log file is read in
		// initCore_Mark1.
		this.gameLogStorageManager.loadGameLogStorageModels();

		this.gameLogInputController = buildGameLogInputController();

		this.additionalRules = new AdditionalRules();
	}

	public final PluginLifecycle peekPlugins()
	{
		throw new UnsupportedOperationException("plugins not happening in Classic");
	}

	/**
	 * The rules reference (SRD) plug-in that the Reference gump shows. Plug-ins are not loaded in
	 * Classic (see peekPlugins), so there is none and the gump falls back to its empty default.
	 */
	public SRDPlugin peekSRD()
	{
		return null;
	}

	/**
	 * What an SRD plug-in is handed to build its content; SRDServices declares no members yet.
	 */
	public SRDServices peekSRDServices()
	{
		// Each call returns a fresh empty instance.
		return new SRDServices() {
		};
	}

	/**
	 * Port of the local web server that serves the card and dice pages of CardGump and
	 * CustomDiceGump. That server is not part of this program: the port is the "d20.jettyPort"
	 * system property (8080 when unset), and the pages there come from whatever runs on it.
	 */
	public int getJettyPort()
	{
		// Integer.getInteger also yields the default when the property is present but not a valid
		// integer.
		return Integer.getInteger("d20.jettyPort", 8080);
	}

	/**
	 * Browsers in registration order; registerBrowser returns positions in this list, and nothing
	 * in this class removes entries, so a returned index keeps pointing at the same browser.
	 */
	private final List<Browser> browsers = new ArrayList<Browser>();

	/**
	 * Keeps each embedded browser that the app opens.
	 *
	 * @return the browser's index among those registered
	 */
	public synchronized int registerBrowser(Browser browser)
	{
		// Synchronized with the size read below so two threads registering at once each get their
		// own index; the third browser registered, for example, gets 2.
		this.browsers.add(browser);
		return this.browsers.size() - 1;
	}

	/**
	 * MUST be called on EDT.
	 */
	protected final void pokeAdditionalRules(final AdditionalRules rulesMemory)
	{
		SwingSafe.throwIfNotEventThread();

		this.additionalRules = rulesMemory;
	}

	public void assignCampaign(final CampaignBootstrap_Abstract cba)
	{
		this.campaign = cba;
	}

	/**
	 * Fails loudly with a message instead of returning null, so a missing assignCampaign shows up
	 * at the first use.
	 */
	public CampaignBootstrap_Abstract accessCampaign()
	{
		if (null == this.campaign)
		{
			throw new NullPointerException("assignCampaign never called");
		}
		return this.campaign;
	}

	public final void assignHints(final HintsManager hm)
	{
		this.hintsManager = hm;
	}

	/**
	 * Needs preferences loaded (initCore_Mark1) and a hints manager assigned; with "allowHints"
	 * off, nothing is shown.
	 */
	public final void triggerHint(final String hint, final Component parent)
	{
		if (this.preferences.accessBoolean("allowHints"))
			this.hintsManager.triggerHint(hint, parent);
	}

	public final void triggerHint(final String hint)
	{
		this.triggerHint(hint, null);
	}

	public final void resetContextHints()
	{
		this.hintsManager.resetSuppressionList();
	}

	public final void resetRandomHints()
	{
		this.randomHints.resetSuppressionList();
	}

	/**
	 * When hints are turned off this reports true without showing anything, the same as a shown
	 * hint.
	 */
	public final boolean triggerRandomHint()
	{
		if (this.preferences.accessBoolean("allowHints"))
			return this.randomHints.triggerRandomHint();

		return true;
	}

	public final D20ParticipantBundle accessParticipants()
	{
		return this.participants;
	}

	public abstract String accessUnits();

	public abstract void assignUnits(final String units);

	public abstract boolean accessCountDiagonalAsExtra();

	public abstract void assignCountDiagonalAsExtra(final boolean value);

	public final MainMenu accessMenu()
	{
		return this.mainMenu;
	}

	public final DiceLAF accessDiceLAF()
	{
		return this.diceLAF;
	}

	/**
	 * demandGump is given a new ActionCardGump wrapping the card each call.
	 */
	public final void demandCard(final ActionCard actionCard)
	{
		this.tabletop.demandGump(new ActionCardGump(actionCard));
	}

	public final void supplyCard(final ActionCard actionCard)
	{
		this.tabletop.supplyGump(new ActionCardGump(actionCard));
	}

	/**
	 * Unboxes the key, so a null Long throws NullPointerException before any lookup.
	 */
	public final AbstractCreatureInPlay accessCreature(final Long uin)
	{
		return accessCreature(uin.longValue());
	}

	/**
	 * Looks up each UIN in order and drops those the game no longer knows, so the result can be
	 * shorter than the input; an empty input gives an empty list.
	 */
	public final ArrayList<AbstractCreatureInPlay> accessCreatures(final ArrayList<Long> archived)
	{
		final ArrayList<AbstractCreatureInPlay> mobsBack = new ArrayList<AbstractCreatureInPlay>(archived.size());

		for (Long uin : archived)
		{
			final AbstractCreatureInPlay creature = accessCreature(uin);
			if (null != creature)
				mobsBack.add(creature);
		}

		return mobsBack;
	}

	/**
	 * The cast assumes every creature the game returns by UIN is an AbstractCreatureInPlay.
	 */
	public AbstractCreatureInPlay accessCreature(final long uin)
	{
		return (AbstractCreatureInPlay) accessGame().accessCreatureByUIN(uin);
	}

	public final String getAppName()
	{
		return this.appName;
	}

	public final GameLog accessGameLog()
	{
		return this.gameLog;
	}

	/**
	 * Loads the campaign's saved game log if the file exists, otherwise starts a fresh one, then
	 * wires it to this app and records a new-session entry. Any read failure falls back to a new
	 * log, so gameLog is never null afterwards.
	 */
	private void initGameLog()
	{
		final File gameLogFile = accessCampaign().getGameLog();

		this.gameLog = null;
		if (gameLogFile.isFile())
		{
			try
			{
				this.gameLog = (GameLog) FileLibrary.readObjectFromFile(gameLogFile);
			}
			catch (final InvalidClassException ice)
			{
				// InvalidClassException is a subclass of IOException, so it must be caught before
				// the IOException clause; it signals a log serialized by an incompatible class.
				LoggingManager.warn(AbstractApp.class, "Old game log not compatible");
			}
			catch (final IOException ex)
			{
				LoggingManager.warn(AbstractApp.class, "IOException in init_GameLog()", ex);
			}
			catch (final Throwable t)
			{
				LoggingManager.severe(AbstractApp.class, "Unexpected exception in init_GameLog", t);
			}
		}
		else
			LoggingManager.info(AbstractApp.class, "GameLog file not present: " + gameLogFile.getAbsolutePath());

		if (null == this.gameLog)
			this.gameLog = new GameLog();

		// Runs for both a loaded and a new log, because a deserialized log has no link back to the
		// app.
		this.gameLog.setupLogging(this);

		this.gameLog.addEntry(GameLogTokenFactory.buildNewSession());
	}

	/**
	 * A write failure is only logged; the in-memory log keeps working.
	 */
	public final void saveGameLog()
	{
		final File gameLogFile = accessCampaign().getGameLog();
		try
		{
			FileLibrary.writeObjectToFile(this.gameLog, gameLogFile);
		}
		catch (final IOException ioe)
		{
			LoggingManager.warn(AbstractApp.class, "IOException in saveGameLog()", ioe);
		}
	}

	public GameLogStorageManager accessGameLogStorageManager()
	{
		return this.gameLogStorageManager;
	}

	public final DeclareTargetBroadcaster accessBroadcaster_DeclareTarget()
	{
		return this.declareTargetBroadcaster;
	}

	/**
	 * Runs the whole startup sequence and must be called off the event thread, because
	 * initCore_Mark1 reaches readGumpMemory, which throws on the event thread. The frame itself is
	 * built on the event thread through ShowFrameTask. Any failure logs, shows an error over
	 * targetGlass and exits with CANT_APP_INIT.
	 */
	public final void doAppInit(final BlockerView targetGlass, final boolean touchMode)
	{
		AbstractApp.touchMode = touchMode;

		// Installs the event queue that dismisses the main menu on clicks outside it; every later
		// AWT event passes through it.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new CustomEventQueue());

		// tracks when the frame is ready for exit
		this.frameReady = false;
		// Created before initCore_Mark1 because that method registers this app as key dispatcher
		// and adds triggers to the binder.
		this.keyTriggerBinder = new KeyTriggerBinder();

		try
		{
			initCore_Mark1();

			init_PreContent(targetGlass);

			// Content and frame are built here on the event thread; creatureViewManager, the
			// random hints anchored on mainView and updateTitle below all rely on what this task
			// created.
			D20LF.swingSafe(new ShowFrameTask(), true);

			this.creatureViewManager = new CreatureViewManager(this);

			init_PostContent();

			this.randomHints = new HintsManager(this.mainView, "Random");

			updateTitle();

			this.appFrame.addWindowFocusListener(keyTriggerBinder);

			// Deferred to the event thread after the rest of startup, so gump recall, map
			// instruments and the first random hint only run once the frame and map console exist.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					mainMenu.recallPreviouslyActiveGumps();

					mapConsoleView.allowInstruments();

					triggerRandomHint();
				}
			});

			PublicServiceAnnouncementLauncher.launch(accessAppBlockerView());
		}
		catch (final InitializationException ie)
		{
			final String msg = "Failed to initialize";
			LoggingManager.fatal(AbstractApp.class, msg, ie);
			D20LF.Dlg.showError(targetGlass, ie);

			D20.doExit(D20.ExitCode.CANT_APP_INIT);
		}
		catch (final Throwable t)
		{
			final String msg = "Unexpected throwable initializing app";
			LoggingManager.fatal(AbstractApp.class, msg, t);
			D20LF.Dlg.showError(targetGlass, msg, t);

			D20.doExit(D20.ExitCode.CANT_APP_INIT);
		}
	}

	/**
	 * Shared so other frames can carry the same icon as the main one.
	 */
	public static void applyFrameIcon(final JFrame targetFrame)
	{
		targetFrame.setIconImage(D20LF.Icn.frame().getImage());
	}

	/**
	 * Full-screen mode is defined by fullScreenFrame being non-null; must be called on the event
	 * thread.
	 */
	public final boolean isFullScreen()
	{
		D20LF.throwIfNotEventThread();

		return (null != this.fullScreenFrame);
	}

	/**
	 * Moves the single top component from the windowed frame into a new undecorated frame that
	 * takes over the default screen. A repeat call or a screen without full-screen support only
	 * beeps and logs. The windowed frame is hidden, not disposed, so exitFullScreen can move the
	 * content back.
	 */
	public final void enterFullScreen()
	{
		D20LF.throwIfNotEventThread();

		if (isFullScreen())
		{
			D20Sound.beep();
			LoggingManager.severe(AbstractApp.class, "Aborted redundant attempt to enter full screen.");
		}
		else
		{
			final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			if (gd.isFullScreenSupported())
			{
				this.fullScreenFrame = new JFrame();
				// Closing is routed through attemptExit so the exit confirmation and shutdown
				// steps still run.
				this.fullScreenFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				this.fullScreenFrame.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						attemptExit();
					}
				});
				this.fullScreenFrame.setUndecorated(true);

				// Expects the windowed frame's content pane to hold the root content as its first
				// child; adding it to the new frame removes it from the old one, as a Swing
				// component has only one parent.
				final Component topComponent = this.windowedFrame.getContentPane().getComponent(0);

				this.fullScreenFrame.getContentPane().add(topComponent);

				this.windowedFrame.setVisible(false);

				gd.setFullScreenWindow(this.fullScreenFrame);
				this.fullScreenFrame.validate();
				this.fullScreenFrame.setVisible(true);

				// appFrame switches so that dispatchKeyEvent's window check, the title and dialogs
				// follow the visible frame.
				this.appFrame = this.fullScreenFrame;
			}
			else
			{
				D20Sound.beep();
				LoggingManager.severe(AbstractApp.class, "Aborted because full screen mode not supported.");
			}
		}
	}

	/**
	 * Reverses enterFullScreen: the root component is taken out first, the full-screen frame is
	 * disposed and cleared so isFullScreen turns false, the screen leaves full-screen mode, and
	 * the windowed frame gets the component back and is shown.
	 */
	public final void exitFullScreen()
	{
		D20LF.throwIfNotEventThread();

		if (!isFullScreen())
		{
			D20Sound.beep();
			LoggingManager.severe(AbstractApp.class, "Aborted redundant attempt to exit full screen.");
		}
		else
		{
			final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

			final Component topComponent = this.fullScreenFrame.getContentPane().getComponent(0);
			this.fullScreenFrame.dispose();
			this.fullScreenFrame = null;

			gd.setFullScreenWindow(null);
			this.windowedFrame.getContentPane().add(topComponent);
			this.windowedFrame.validate();
			this.windowedFrame.setVisible(true);

			this.appFrame = this.windowedFrame;
		}
	}

	/**
	 * Decides whether a key belongs to the focused input rather than to the app's key triggers.
	 * Marker-interface sources, an engaged special key and F1 to F12 always go to the triggers;
	 * otherwise text components, trees and combo boxes keep the key.
	 */
	private boolean isTextInputFocus(final KeyEvent e, final Object sourceOfInput)
	{
		if (sourceOfInput instanceof SurrendersSpecialKeyEvents || keyTriggerBinder.isSpecialKeyEngaged())
			return false;

		int keycode = e.getKeyCode();
		if (keycode >= KeyEvent.VK_F1 && keycode <= KeyEvent.VK_F12)
			return false;

		// Let text inputs, trees and combo boxes consume the events that might be hotkeys for
		// menubar items.
		return sourceOfInput instanceof JTextComponent
				|| sourceOfInput instanceof JTree
				|| sourceOfInput instanceof JComboBox;
	}

	/**
	 * Returning true consumes the event so focus owners never see it; false lets normal Swing
	 * dispatch continue. Checks run in order: clipboard keys, copy, paste and cut in text fields,
	 * select-all, table navigation, then whether triggers apply at all, then the map console, and
	 * last the key trigger binder.
	 */
	public final boolean dispatchKeyEvent(final KeyEvent keyEvent)
	{
		// The app is registered as dispatcher in initCore_Mark1, before any subclass has set the
		// map console, so early keys are passed on untouched.
		if (this.mapConsoleView == null)
		{
			LoggingManager.info(AbstractApp.class, "Ignoring premature keystroke");
			return false;
		}

		if (MacHandler.redirectClipboardKeys(keyEvent))
			return false;
		Object source = keyEvent.getSource();
		if (source instanceof JTextComponent && keyEvent.isControlDown())
		{
			switch (keyEvent.getKeyCode())
			{
				// Don't consume ANY of these combos in a TextComponent
				case KeyEvent.VK_C:
					return false;
				case KeyEvent.VK_V:
					return false;
				case KeyEvent.VK_X:
					return false;

				default:
			}
		}

		// Ctrl+A is consumed here after selecting everything in a table or text component; other
		// sources fall through.
		if (this.handleSelectAll(keyEvent))
			return true;

		if (this.isTableNavigationKey(keyEvent))
			return false;

		boolean engageKeyTriggers = true;

		LoggingManager.debug(AbstractApp.class, "Dispatching key event: " + keyEvent);

		// Let JTextComponents consume the events that might be hotkeys for menubar items.
		if (isTextInputFocus(keyEvent, source))
		{
			engageKeyTriggers = false;
		}
		else if (source instanceof Component)
		{
			// Keys typed into a dialog or any window other than the current main frame are left to
			// that window.
			if (SwingUtilities.windowForComponent((Component) source) != this.appFrame)
			{
				engageKeyTriggers = false;
			}
		}

		// The subclass hook runs for every key that reaches this point, including ones that
		// triggers will not handle.
		prepareForKeyEvent();

		if (!engageKeyTriggers)
			return false;

		// The map console gets first claim on the key, ahead of every registered trigger.
		if (mapConsoleView.interceptKeystroke(keyEvent))
			return true;

		LoggingManager.debug(AbstractApp.class, "passing KeyEvent to triggers");

		try
		{
			// Only reached with engageKeyTriggers true; the event counts as consumed exactly when
			// a trigger caught it.
			AbstractKeyTrigger caught = this.keyTriggerBinder.dispatch(keyEvent, engageKeyTriggers);

			return (null != caught);
		}
		catch (final Exception ex)
		{
			// A failing trigger is logged and the key is reported as not consumed, so the
			// exception never reaches AWT's dispatch loop.
			LoggingManager.severe(AbstractApp.class, "Unexpected exception in dispatchKeyEvent()", ex);
		}

		return false;
	}

	/**
	 * Page Up, Page Down and Delete typed into a table are left for the table itself.
	 */
	private boolean isTableNavigationKey(KeyEvent keyEvent)
	{
		if (keyEvent.getSource() instanceof JTable)
			switch (keyEvent.getKeyCode())
			{
				case KeyEvent.VK_PAGE_UP:
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_DELETE:
					return true;

				default:
					// nothing
			}
		return false;
	}

	private boolean handleSelectAll(KeyEvent e)
	{
		boolean controlA = e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A;
		if (controlA)
		{
			Object source = e.getSource();
			if (source instanceof JTable)
			{
				((JTable) source).selectAll();
				return true;
			}
			else if (source instanceof JTextComponent)
			{
				((JTextComponent) source).selectAll();
				return true;
			}
		}

		return false;
	}

	protected abstract void prepareForKeyEvent();

	public final KeyTriggerBinder binderKeyTrigger()
	{
		return this.keyTriggerBinder;
	}

	/**
	 * Returns the trigger it was given so a caller can register and keep it in one expression.
	 */
	public AbstractKeyTrigger registerKeyTrigger(final AbstractKeyTrigger akt)
	{
		this.keyTriggerBinder.addTrigger(akt);

		return akt;
	}

	/**
	 * Binds a keystroke to a button by clicking it, so the key runs the button's own actions.
	 */
	public void registerKeyTrigger(final KeyStroke keyStroke, final AbstractButton button)
	{
		this.registerKeyTrigger(new AbstractKeyTrigger(keyStroke)
		{
			@Override
			protected void trigger()
			{
				button.doClick();
			}
		});
	}

	/**
	 * A failure to create the path is logged and swallowed, so callers get no signal that the
	 * folder is missing.
	 */
	public static void ensurePath(final String soundPath)
	{
		try
		{
			LoggingManager.debug(AbstractApp.class, "Ensuring path: " + soundPath + "...");
			FileLibrary.ensurePathExists(new File(soundPath, "__1270__"));
		}
		catch (final IOException ioe)
		{
			LoggingManager.severe(AbstractApp.class, "Failed to ensure path: " + soundPath);
		}
	}

	/**
	 * Returns the rules file of one ManualGameCategory code; loaders below treat any exception as
	 * a missing file.
	 */
	public abstract File accessGameFile(short c) throws Exception;

	/**
	 * Sources implementing this always hand their keys to the app's triggers, even when they are
	 * text inputs (see isTextInputFocus).
	 */
	public interface SurrendersSpecialKeyEvents
	{
		// Marker interface
	}

	/**
	 * Category codes passed to accessGameFile to pick which rules file to load.
	 */
	public static class ManualGameCategory
	{
		public static final short SKILLS = 100;
		public static final short FEATS = 200;
		public static final short SPELLS = 300;
		public static final short CLASSES = 400;
		public static final short EFFECTS = 500;
		public static final short STATS = 600;
		public static final short STATUS = 700;
		public static final short MARKERS = 800;
	}

	/**
	 * Built on first call; if loading fails the empty bundle is still cached, so later calls
	 * return it without retrying.
	 */
	public HTMLBundleWithTextInjector accessStatsHTML()
	{
		if (null == this.statsHTML)
		{
			this.statsHTML = new HTMLBundleWithTextInjector();
			try
			{
				File file = accessGameFile(ManualGameCategory.STATS);
				this.statsHTML.load(file);
			}
			catch (final Exception ex)
			{
				LoggingManager.severe(AbstractApp.class, "Failed to load stats HTML", ex);
			}
		}

		return this.statsHTML;
	}

	/**
	 * Each loader below returns its binder even when accessGameFile or load throws; the failure is
	 * logged as a warning and the binder stays as its constructor left it.
	 */
	private SkillBinder loadSkillBinder()
	{
		final SkillBinder skillBinderL = new SkillBinder();
		try
		{
			skillBinderL.load(accessGameFile(ManualGameCategory.SKILLS));
		}
		catch (final Exception e)
		{
			LoggingManager.warn(AbstractApp.class, "RES could not find skills file", e);
		}
		return skillBinderL;
	}

	private FeatBinder loadFeatBinder()
	{
		final FeatBinder featBinderL = new FeatBinder();
		try
		{
			featBinderL.load(accessGameFile(ManualGameCategory.FEATS));
		}
		catch (final Exception e)
		{
			LoggingManager.warn(AbstractApp.class, "RES could not find feats file", e);
		}
		return featBinderL;
	}

	private SpellBinder loadSpellBinder()
	{
		final SpellBinder spellBinderL = new SpellBinder();
		try
		{
			spellBinderL.load(accessGameFile(ManualGameCategory.SPELLS));
		}
		catch (final Exception e)
		{
			LoggingManager.warn(AbstractApp.class, "RES could not find spells file", e);
		}
		return spellBinderL;
	}

	private CreatureClassBinder loadClassBinder()
	{
		// Depends on spellBinder, so init_GameCategory must load spells before classes.
		final CreatureClassBinder classBinderL = new CreatureClassBinder(this.spellBinder);
		try
		{
			classBinderL.load(accessGameFile(ManualGameCategory.CLASSES));
		}
		catch (final Exception e)
		{
			LoggingManager.warn(AbstractApp.class, "RES could not find classes file", e);
		}
		return classBinderL;
	}

	private CreatureStatusBinder loadStatusBinder()
	{
		final CreatureStatusBinder statusBinderL = new CreatureStatusBinder();
		try
		{
			// Also needs the campaign, which assignCampaign must have set.
			statusBinderL.load(accessGameFile(ManualGameCategory.STATUS), this.campaign);
		}
		catch (final Exception e)
		{
			LoggingManager.warn(AbstractApp.class, "Creature Status image file not valid", e);
		}
		return statusBinderL;
	}

	private ZippedImageBinder loadMarkerBinder()
	{
		final ZippedImageBinder markerBinderL = new ZippedImageBinder("markers", 64);
		try
		{
			File file = accessGameFile(ManualGameCategory.MARKERS);
			markerBinderL.load(file, this.campaign);
		}
		catch (final Exception e)
		{
			LoggingManager.warn(AbstractApp.class, "Map Marker image file not valid", e);
		}
		return markerBinderL;
	}

	/**
	 * Builds the whole widget tree inside the app blocker and returns that blocker. The steps
	 * depend on earlier ones: the maps content comes first and the map console must be set by
	 * then, the tabletop needs the game blocker, the main menu needs the tabletop's app, the main
	 * view needs menu and tabletop, and hints and the game log must already exist from assignHints
	 * and initCore_Mark1.
	 */
	private JComponent buildRootContent()
	{
		this.appBlockerView = new BlockerView();
		this.appBlockerView.setAnimated(true);
		// Content

		this.gameBlockerView = D20LF.Spcl.blocker(buildContent_Maps());

		this.tabletop = new TabletopAndGumpView(this, this.gameBlockerView);

		// Uses the username, so assignUsername must come before startup.
		this.participants = new D20ParticipantBundle(accessUsername());

		this.mainMenu = new MainMenu(this, buildMainMenuExt());

		this.mainView = new MainView(this, this.mainMenu, this.tabletop);

		this.hintsManager.assignAnchor(this.mainView);

		this.mapConsoleView.initInstruments();

		accessOptionsControlPanel().intializeCombatCommands();

		this.gameLog.refresh();

		this.appBlockerView.setContent(this.mainView);
		// Escape now cancels whatever the map console is doing unless another target is assigned
		// later.
		this.assignGlobalEscapeTarget(accessMapConsoleView());

		return this.appBlockerView;
	}

	protected abstract MainMenu.Extensions buildMainMenuExt();

	public final MainView accessMainView()
	{
		return this.mainView;
	}

	public final TabletopGumpPersistModel accessFramesPersistModel()
	{
		return this.gumpPersistModel;
	}

	public final TabletopAndGumpView accessTabletop()
	{
		return this.tabletop;
	}

	protected abstract D20OptionsControlPanel buildMVC_OptionsControlPanel();

	/**
	 * Built on first request by the subclass and kept; buildRootContent is normally the first
	 * caller.
	 */
	public final D20OptionsControlPanel accessOptionsControlPanel()
	{
		if (null == this.optionsControlPanel)
		{
			this.optionsControlPanel = buildMVC_OptionsControlPanel();
		}
		return this.optionsControlPanel;
	}

	public final Provider_CreatureByUIN buildProvider_Creature(final AbstractCreatureInPlay acip)
	{
		return new Provider_CreatureByUIN(acip);
	}

	protected final void assignMapConsoleView(final GenericMapConsoleView gmcv)
	{
		this.mapConsoleView = gmcv;
	}

	public final GenericMapConsoleView accessMapConsoleView()
	{
		return this.mapConsoleView;
	}

	public final GenericMapView accessMapView()
	{
		return this.mapConsoleView.accessGenericMapView();
	}

	public final void playMapAnimation(final MapAnimation_Abstract mapAnimation, final int delayMS)
	{
		this.mapConsoleView.accessGenericMapView().scheduleAnimation(mapAnimation, delayMS);
	}

	/**
	 * Reuses the open console for this creature when the tabletop finds one by its key, so each
	 * creature has at most one console gump; otherwise a new one is built with subclass content.
	 */
	public final void demandCreatureConsole(final AbstractCreatureInPlay creature)
	{
		final CreatureConsoleGump.Fido fido = new CreatureConsoleGump.Fido(creature);
		TabletopGump gump = this.tabletop.retrieveGump(fido);

		if (null == gump)
			gump = new CreatureConsoleGump(this, buildContentForCreatureGump(creature), creature);

		this.tabletop.demandGump(gump);
	}

	public abstract void addRESImageUpdateListener(RESImageUpdateListener rum);

	public abstract void removeRESImageUpdateListener(RESImageUpdateListener rum);

	public abstract ImageProvider accessImageProvider();

	public BlockerView accessAppBlockerView()
	{
		return this.appBlockerView;
	}

	public BlockerView accessGameBlockerView()
	{
		return this.gameBlockerView;
	}

	public D20Sound accessSound()
	{
		return this.sound;
	}

	public FilePathMemory accessPathMemory()
	{
		return this.pathMemory;
	}

	public abstract GenericInitModel accessGame();

	public SkillBinder accessBinder_Skill()
	{
		return this.skillBinder;
	}

	public FeatBinder accessBinder_Feat()
	{
		return this.featBinder;
	}

	public CreatureClassBinder accessBinder_CreatureClass()
	{
		return this.classBinder;
	}

	/**
	 * The rules libraries (traits and items, feature behaviors, creature class templates) and the
	 * manager that uses features are the GM's; an app without them has none.
	 */
	public AbstractFeatureTriggerLibraryService accessFeatureTriggerLibrary()
	{
		return null;
	}

	public AbstractFeatureBehaviorLibraryService accessFeatureBehaviorLibrary()
	{
		return null;
	}

	public AbstractCreatureClassTemplateLibraryService accessCreatureClassTemplateLibrary()
	{
		return null;
	}

	public AbstractFeatureBehaviorManager accessFeatureBehaviorManager()
	{
		return null;
	}

	/**
	 * The commands of the template tool (see Console_MapTemplate).
	 */
	public MapTemplateCommands getTemplateCommands()
	{
		// Opens nothing; it reads the template console from the game tools gump that the main menu
		// already holds.
		return accessMenu().accessTools(MainMenu.TOOL_NAME_GAME).accessConsole(Console_MapTemplate.class).accessCommands();
	}

	public SpellBinder accessBinder_Spell()
	{
		return this.spellBinder;
	}

	public CreatureStatusBinder accessBinder_Status()
	{
		return this.statusBinder;
	}

	public ZippedImageBinder accessBinder_MapMarkers()
	{
		return this.mapMarkerBinder;
	}

	public CreatureViewManager accessManager_CreatureView()
	{
		return this.creatureViewManager;
	}

	public MobSelectionModel accessSelectedCreatures()
	{
		return this.selectedCreatures;
	}

	public EffectCatalogModel accessSavedEffects()
	{
		return this.savedEffects;
	}

	/**
	 * Demands the decision after the given delay, or at once when the delay is not positive.
	 */
	public final void demandDecision(final DecisionVC decision, final int delayMS)
	{
		// With a positive delay a separate thread waits and then demands; 0 and negative values go
		// straight to the event-thread path.
		if (delayMS <= 0)
			demandDecision(decision);
		else
			new DelayedDecisionThread(decision, delayMS);
	}

	/**
	 * One thread per delayed decision, started by its own constructor; it sleeps the delay and
	 * then calls demandDecision, so the decision still lands on the event thread.
	 */
	private class DelayedDecisionThread
			extends SafeThread
	{
		private final DecisionVC decision;

		private final int delayMillis;

		public DelayedDecisionThread(final DecisionVC decision_In, final int delayMillis_In)
		{
			super(DelayedDecisionThread.class.getName());
			this.decision = decision_In;
			this.delayMillis = delayMillis_In;

			start();
		}

		@Override
		protected void safeRun()
		{
			try
			{
				Thread.sleep(this.delayMillis);
			}
			catch (final InterruptedException ie)
			{
				// An interrupt only cuts the wait short; the decision is still demanded.
				LoggingManager.severe(DelayedDecisionThread.class, "Unexpected interrupt", ie);
			}

			demandDecision(this.decision);
		}
	}

	public final void demandDecision(final DecisionVC decision)
	{
		// Hands the work to the event thread through DemandDecisionLogic.
		D20LF.swingSafe(new DemandDecisionLogic(decision), false);
	}

	private class DemandDecisionLogic
			extends SafeRunnable
	{
		private final DecisionVC decision;

		private DemandDecisionLogic(final DecisionVC decision_In)
		{
			// The task name carries the decision's class, so logs show which decision ran.
			super(DemandDecisionLogic.class.getName() + ":" + decision_In.getClass().getName());
			this.decision = decision_In;
		}

		@Override
		protected void safeRun()
		{
			try
			{
				// A UserVisibleException from the decision queue becomes an error dialog over the
				// current main frame instead of propagating.
				accessMapView().accessDecisionQueue().demandDecision(this.decision);
			}
			catch (final UserVisibleException ex)
			{
				D20LF.Dlg.showError(accessFrame(), ex);
			}
		}
	}

	/**
	 * Adds the message as a text entry attributed to "System".
	 */
	public final void displaySystemMessage(final String message)
	{
		this.gameLog.addEntry(new GameLogEntry(GameLogTokenFactory.buildText(message), "System"));
	}

	protected abstract JComponent buildContent_Maps();

	public abstract String getPath();

	/**
	 * Either the windowed or the full-screen frame, whichever is current.
	 */
	public JFrame accessFrame()
	{
		return this.appFrame;
	}

	public final void assignUsername(final String username_In)
	{
		this.username = username_In;
	}

	private File getFrameFile()
	{
		return new File(this.campaign.getPrefFolder(), "frame.prp");
	}

	public String makeUserPath(final String path)
	{
		// Prefixes "user/", so "maps/a.png" becomes "user/maps/a.png".
		return "user/" + path;
	}

	public final File getFixedPrefFolder()
	{
		return new File(getFixedPrefParentFolder(), "pref");
	}

	public abstract File getFixedPrefParentFolder();

	protected File getPropFile_Misc()
	{
		return new File(this.campaign.getPrefFolder(), "misc.prp");
	}

	protected File getPropFile_PathMemory()
	{
		return new File(this.campaign.getPrefFolder(), "pathmemory.prp");
	}

	/**
	 * Reads "defaults.prp" from the resource folder on every call; a missing file gives empty
	 * properties, so callers fall back to their own defaults.
	 */
	protected static final Properties getDefaultProperties()
	{
		final Properties props = new Properties();
		final File defaultsPropFile = new File(D20LF.Pth.res() + "defaults.prp");
		if (defaultsPropFile.isFile())
			FileLibrary.loadProperties(props, defaultsPropFile);
		return props;
	}

	/**
	 * Parses the log size entry, allowing a G, M or K suffix in either case. Worked examples:
	 * "512K" gives 512 * 1024 = 524,288; "2M" gives 2,097,152; "1000" has no suffix and gives
	 * 1000; text that does not parse, such as "lotsM", gives the 1,048,576 default.
	 */
	public static final long getLogFileSize()
	{
		final String bytesS = getDefaultProperties().getProperty(
				DEFAULTS_LOGSIZE_KEY,
				String.valueOf(DEFAULTS_LOGSIZE_DEFAULT));
		final int length = bytesS.length();
		final char finalChar = bytesS.toUpperCase().charAt(length - 1);
		long factor = 1l;
		if (finalChar == 'G')
			factor = 1024 * 1024 * 1024;
		else if (finalChar == 'M')
			factor = 1024 * 1024;
		else if (finalChar == 'K')
			factor = 1024;
		// The suffix is dropped only when one was recognized; any other final character stays in
		// the digits and goes to Long.parseLong.
		final String digits = factor > 1l ? bytesS.substring(0, length - 1) : bytesS;
		try
		{
			return Long.parseLong(digits) * factor;
		}
		catch (final NumberFormatException nfe)
		{
			return DEFAULTS_LOGSIZE_DEFAULT;
		}
	}

	protected abstract void validateLicenseContent() throws InitializationException;

	/**
	 * Fails startup with an InitializationException unless the verifier's truth flag matches
	 * whether its key length is even, then hands further checks to the subclass.
	 */
	private void verifyLicense()
			throws InitializationException
	{
		final LicenseVerifier lv = LicenseVerifier.getInstance();
		final LicenseVerifier.KeyValueVerification kvvW = lv.verify();
		if (kvvW.truth != (kvvW.key.length() % 2 == 0))
			throw new InitializationException("Invalid License File!");

		validateLicenseContent();

		LoggingManager.info(AbstractApp.class, "License file double-checked");
	}

	/**
	 * Reads the USERNAME entry through the license verifier and returns it only when both the key
	 * and the value pass the verifier's parity checks; otherwise throws VerificationException.
	 */
	public static String getUsernameFromLicenseFile()
			throws VerificationException
	{
		String enteredUsername = null;

		final LicenseVerifier lv = LicenseVerifier.getInstance();

		final LicenseVerifier.KeyValueVerification kvvW = lv.verify("USERNAME");

		if (kvvW.truth == (kvvW.key.length() % 2 == 0))
		{
			lv.verify(kvvW);
			if (kvvW.value != null && kvvW.truth == (kvvW.value.length() % 3 != 0))
				enteredUsername = kvvW.value;
		}

		if (enteredUsername == null)
			throw new VerificationException("Invalid USERNAME specified in license file.");

		return enteredUsername;
	}

	/**
	 * Order matters here: preferences come first since the sound switch reads them; the path
	 * memory file needs the campaign; the app becomes key dispatcher before escape and common
	 * shortcuts are registered into the binder; the license is checked before the game log is
	 * loaded; last, the saved gump layout replaces the empty one made in the constructor.
	 */
	private void initCore_Mark1()
			throws InitializationException
	{
		this.preferences = loadPreferences();

		this.sound.setOn(this.preferences.accessBoolean("soundOn"));

		this.pathMemory = new FilePathMemory(getPropFile_PathMemory());

		final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardFocusManager.addKeyEventDispatcher(this);

		// Kept in a field so assignGlobalEscapeTarget can retarget it later.
		registerKeyTrigger(this.globalEscapeTrigger = new GlobalEscapeKeyTrigger());

		CommonKeyboardShortcuts.apply(this);

		verifyLicense();

		this.initGameLog();

		this.declareTargetBroadcaster = new DeclareTargetBroadcaster();

		this.gumpPersistModel = readGumpMemory();
	}

	/**
	 * Loads all rules binders; spells must precede classes because loadClassBinder reads
	 * spellBinder.
	 */
	protected final void init_GameCategory(final BlockerView magicWand)
	{
		this.skillBinder = loadSkillBinder();
		this.featBinder = loadFeatBinder();
		this.spellBinder = loadSpellBinder();
		this.classBinder = loadClassBinder();
		this.statusBinder = loadStatusBinder();
		this.mapMarkerBinder = loadMarkerBinder();
	}

	public void assignGlobalEscapeTarget(final CanBeCancelled canBeCancelled)
	{
		this.globalEscapeTrigger.setTarget(canBeCancelled);
	}

	/**
	 * Runs before the frame exists; overrides that extend it should call it, as it sets up log
	 * colors, the saved effects catalog for this app's tag and dice looks from the campaign's dice
	 * file.
	 */
	protected void init_PreContent(final BlockerView magicWand)
			throws InitializationException
	{
		GameLogColors.initialize(this);
		EffectCatalogModel.assignTag(this.appName);
		this.savedEffects = EffectCatalogModel.load();
		this.diceLAF.initialize(getPrefFile_DiceDir());

		CryptUtil.setMissingImage(LAF.Icons.UNAVAIL_CONTENT);
	}

	protected abstract void addPluginsToLifecycle(PluginLifecycle pl);

	protected abstract void init_PostContent()
			throws InitializationException;

	/**
	 * The title is the fixed product prefix, then defineName (role and username), a space and
	 * titleTag, passed through LiveFrameWRP.decorateTitle; appFrame must exist.
	 */
	public void updateTitle()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("d20Pro - ");
		final String name = defineName();
		sb.append(name).append(' ').append(this.titleTag);
		final String suffix = sb.toString();
		this.appFrame.setTitle(LiveFrameWRP.decorateTitle(suffix));
	}

	public void pokeTitleIP(final String tag)
	{
		this.titleTag = tag;
	}

	public abstract void declareItemForCreatureToTake(
			AbstractCreatureInPlay recipient, PublicItemInPlay item);

	/**
	 * Repaints the main frame, then each registered component, so those drawn outside the frame
	 * also pick up the change.
	 */
	public void recognizeCreatureIDShowing()
	{
		this.appFrame.repaint();

		if (this.creatureIdListeners != null)
		{
			for (JComponent comp : (ArrayList<JComponent>) this.creatureIdListeners)
			{
				comp.repaint();
			}
		}
	}

	public boolean isCreatureIDShowing()
	{
		return this.preferences.accessBoolean("imageIDOn");
	}

	/**
	 * Creates the list on first use; adding the same component twice registers it twice.
	 */
	public void addCreatureIDRepaintListener(JComponent comp)
	{
		if (this.creatureIdListeners == null)
		{
			this.creatureIdListeners = new ArrayList<JComponent>();
		}
		this.creatureIdListeners.add(comp);
	}

	/**
	 * Logs instead of throwing when nothing is registered or the component is unknown; when the
	 * last one is removed the list goes back to null.
	 */
	public void removeCreatureIDRepaintListener(JComponent comp)
	{
		if (this.creatureIdListeners == null)
		{
			LoggingManager.severe(AbstractApp.class, "Failed to remove listener because no listeners are registered");
		}
		else
		{
			if (this.creatureIdListeners.remove(comp))
			{
				if (this.creatureIdListeners.isEmpty())
				{
					this.creatureIdListeners = null;
				}
			}
			else
			{
				LoggingManager.severe(AbstractApp.class, "Failed to remove listener because it is not registered");
			}
		}
	}

	public abstract AttackRollListener useAsAttackRollListener();

	public abstract SkillRollListener useAsSkillRollListener(GenericCreatureModel forCreature);

	public abstract SpellBeingCastListener useAsSpellBeingCastListener(GenericCreatureModel forCreature);

	public abstract SavingThrowRollListener useAsSavingThrowListener(GenericCreatureModel forCreature);

	public abstract TouchAttackListener useAsTouchAttackListener(AbstractCreatureInPlay acip);

	public abstract void recognizeSkillRoll(GenericCreatureModel versus, GenericSkill failedSkill);

	public abstract void recognizeAttack(DeclaredCreatureAttack dca);

	public abstract void recognizeSpellBeingCast(GenericCreatureModel asAuthority, SpellBeingCast sbc);

	public abstract void recognizeSave(GenericCreatureModel asAuthority, SavingThrow sav);

	public abstract void recognizeTouchAttack(AbstractCreatureInPlay creature, TouchAttack attack);

	public abstract void recognizeGrapple(AbstractCreatureInPlay creature);

	public abstract void recognizeCreatureTemplateChange(CreatureTemplateChange<?> change);

	private File getPrefsXmlFile()
	{
		return new File(this.campaign.getPrefFolder(), "prefs.xml");
	}

	public final File getPrefFile_GumpMemory()
	{
		return new File(this.campaign.getPrefFolder(), "desktop.dat");
	}

	public final File getPrefFile_PluginMemory()
	{
		return new File(this.campaign.getPrefFolder(), "plugin.dat");
	}

	/**
	 * Must run off the event thread. A missing file quietly gives an empty layout; any other
	 * failure is logged as severe and also gives an empty layout, so the result is never null.
	 */
	public final TabletopGumpPersistModel readGumpMemory()
	{
		D20LF.throwIfEventThread();

		TabletopGumpPersistModel tgpm;
		try
		{
			final File gmFile = getPrefFile_GumpMemory();
			tgpm = (TabletopGumpPersistModel) XML.fromXML(gmFile);
		}
		catch (final Exception ex)
		{
			if (!(ex instanceof FileNotFoundException))
			{
				LoggingManager.severe(AbstractApp.class, "Failed to read floating frame memory", ex);
			}
			tgpm = new TabletopGumpPersistModel();
		}

		return tgpm;
	}

	/**
	 * Creates the parent folders first; failures are logged and the layout is simply not saved.
	 */
	public final void writeGumpMemory(final TabletopGumpPersistModel tgpm)
	{
		try
		{
			final File gmFile = getPrefFile_GumpMemory();
			FileLibrary.ensurePathExists(gmFile);
			XML.toXML(tgpm, gmFile);
		}
		catch (final Exception ex)
		{
			LoggingManager.severe(AbstractApp.class, "Failed to write floating frame memory", ex);
		}
	}

	public File getPrefFile_DiceDir()
	{
		return new File(this.campaign.getPrefFolder(), "dice_choice.dat");
	}

	/**
	 * A missing prefs.xml gives subclass defaults; an unreadable one is logged and also gives
	 * defaults. Defaults are not written back here, only by savePreferences.
	 */
	private P loadPreferences()
	{
		final File prefsFile = getPrefsXmlFile();

		P protoPreferences;
		if (!prefsFile.exists())
		{
			protoPreferences = buildDefaultPreferences();
		}
		else
		{
			try
			{
				@SuppressWarnings("unchecked")
				final P xmlPrefs = (P) XML.fromXML(prefsFile);
				protoPreferences = xmlPrefs;
			}
			catch (final Exception ex)
			{
				LoggingManager.severe(AbstractApp.class, "Failed to load preferences", ex);
				protoPreferences = buildDefaultPreferences();
			}
		}

		return protoPreferences;
	}

	public final void savePreferences()
	{
		final File prefsFile = getPrefsXmlFile();
		try
		{
			XML.toXML(this.preferences, prefsFile);
		}
		catch (final Exception ex)
		{
			LoggingManager.severe(AbstractApp.class, "Failed to save preferences", ex);
		}
	}

	protected abstract P buildDefaultPreferences();

	public final P accessPreferences()
	{
		return this.preferences;
	}

	public abstract JPopupMenu accessCreatureMenu(AbstractCreatureInPlay creature);

	public abstract void modifyMapMarker(final MapMarker.MarkerKey markerKeyTarget, final MapMarker mapMarkerToReperform)
			throws UserVisibleException;

	/**
	 * Shows the marker on the map, then plays the find-marker animation after 600 ms.
	 */
	public void demandMapMarkerOnMap(final MapMarker marker)
	{
		accessMapView().demandMapMarker(marker);

		playMapAnimation(new MapAnimation_FindMarker(marker), 600);
	}

	public final void demandMapMarkerInstrument()
	{
		final Console_MapMarker_Abstract mmConsole = accessMenu().accessTools("Game Tools").accessConsole(Console_MapMarker_Abstract.class);

		accessMapConsoleView().assignInstrument(mmConsole.getInstrument());
	}

	/**
	 * The marker is only shown when the console lookup returns a console.
	 */
	public final void demandMapMarkerConsole(final MapMarker mapMarker)
	{
		final Console_MapMarker_Abstract console = demandToolConsole(Console_MapMarker_Abstract.class);
		if (null != console)
			console.demandMarker(mapMarker);
	}

	/**
	 * Opens the "Game Tools" gump and switches it to the given console.
	 */
	public final <C extends Console_Abstract> C demandToolConsole(final Class<C> console)
	{
		final FixedTabGump tg = accessMenu().accessTools("Game Tools");

		return demandSection(tg, console);
	}

	@SuppressWarnings("unchecked")
	public final <C extends Console_Abstract> C demandSection(final FixedTabGump tabGump, final Class<C> console)
	{
		this.tabletop.demandGump(tabGump);
		return (C) tabGump.activateSection(console);
	}

	public abstract String[] accessCustomDefense();

	/**
	 * Delegates to the units setting in preferences.
	 */
	public String formatUnits(final int shift)
	{
		return this.preferences.accessUnits().formatUnits(shift);
	}

	/**
	 * The define and build methods returning null below are hooks; null means the app adds nothing
	 * there.
	 */
	public JComponent buildContent_MainMenu()
	{
		return null;
	}

	public FixedTabGumpSection[] defineLibrary()
	{
		return null;
	}

	/**
	 * The consoles of the rules libraries, or null when the app has none.
	 */
	public FixedTabGumpSection[] defineRulesLibrary()
	{
		return null;
	}

	public AbstractTabletopGump[] defineAdditionalGumps()
	{
		return null;
	}

	public abstract Map<String, FixedTabGumpSection[]> defineTools();

	public final String accessUsername()
	{
		return this.username;
	}

	public abstract String accessRole();

	/**
	 * Role, a space, then the username.
	 */
	public String defineName()
	{
		return accessRole() + " " + accessUsername();
	}

	public Image defineImage(ImageProvider provider)
	{
		// Uses creature image 0 from the provider.
		return provider.getCreatureImage((short) 0);
	}

	public Color defineColor()
	{
		return Color.GRAY;
	}

	public String defineTooltip(AbstractApp<?> app)
	{
		return defineName();
	}

	public abstract Console_Abstract buildOptionsConsole();

	public abstract Console_CreatureTemplate buildContentForCreatureGump(GenericCreatureModel creature);

	public JComponent[] buildAdditionalTopNorthControls()
	{
		return null;
	}

	protected abstract EnhancedGameLogInputPanel.Controller buildGameLogInputController();

	public final EnhancedGameLogInputPanel.Controller accessGameLogInputController()
	{
		return this.gameLogInputController;
	}

	public abstract RosterGump.Control[] buildRosterControls();

	public abstract void rotateCreatures(AbstractCreatureInPlay[] mobs, int clockwiseIndex);

	public abstract void setCreatureRotation(AbstractCreatureInPlay[] mobs, int directionIndex);

	public abstract boolean isRotatePic();

	public abstract boolean isRotateArrow();

	public abstract boolean isRotateInverted();

	public boolean isShowCreatureBorder()
	{
		return accessPreferences().accessBoolean("showCreatureBorder");
	}

	public boolean isDamageRevealedInRoster()
	{
		return true;
	}

	public void initializeActionSkillTriggers(List<CreatureTrigger_SpecificSkill> actionSkillTriggers)
	{
		this.actionSkillTriggers = actionSkillTriggers;
	}

	/**
	 * Needs initializeActionSkillTriggers first, and idx must be a valid index into that list.
	 */
	public void updateActionSkillTrigger(int idx, String skillRequested)
	{
		this.actionSkillTriggers.get(idx).setSkillName(skillRequested);
	}

	public abstract CryptPacket getCryptPacket();

	public abstract String getDLCKey();

	public abstract void clearImageCache();

	protected final RESCommon.Retainers buildRetainers()
	{
		return new RESCommon.Retainers();
	}

	public final AdditionalRules getAdditionalRules()
	{
		return this.additionalRules;
	}
	
	public abstract void addToGameLog(GameLogEntry entry);
	

	/**
	 * Saves in order: gump layout, game log, log storage models, then disposes menu extensions;
	 * afterwards the campaign's temp folder tree is deleted, and a failure there is only logged.
	 */
	protected void shutdown()
	{
		{
			writeGumpMemory(this.gumpPersistModel);

			saveGameLog();
			this.gameLogStorageManager.saveGameLogStorageModels();

			final ExtensionsGump menuExten = this.mainMenu.accessExtensions();
			menuExten.disposeExtensions();
		}

		// delete all temp files
		File tempRootFolder = this.campaign.getTempRootFolder();
		try
		{
			FileLibrary.deleteEntireTreeOrThrow(tempRootFolder);
		}
		catch (final Exception ex)
		{
			LoggingManager.warn(AbstractApp.class, "Failed to delete temp folder: " + tempRootFolder.getAbsolutePath(), ex);
		}
	}

	/**
	 * Before the frame is ready, the app exits at once with no checks and no shutdown. Otherwise
	 * the subclass's allowExit and, if enabled, the confirmation dialog can cancel; after that
	 * shutdown runs and the process exits even if shutdown throws.
	 */
	public void attemptExit()
	{
		if (this.frameReady)
		{
			if (!allowExit())
				return;

			if (this.preferences.accessBoolean("confirmExit"))
			{
				if (!D20LF.Dlg.showConfirmation(this.appBlockerView, "Are you sure you wish to exit d20Pro?"))
				{
					return;
				}
			}

			// In full-screen mode the hidden windowed frame still exists, so both frames are
			// disposed.
			if (isFullScreen())
			{
				this.fullScreenFrame.dispose();
				this.windowedFrame.dispose();
			}

			try
			{
				shutdown();
			}
			catch (final Exception ex)
			{
				LoggingManager.fatal(AbstractApp.class, "Unexpected failure during shutdown.", ex);
			}
		}

		D20.doExit(0);
	}

	/** This method should always end with D20.doExit() */
	public static void surpriseExit(final String message)
	{
		try
		{
			// The finally clause still exits even if the dialog or shutdown throws.
			D20LF.Dlg.showError(instance.appBlockerView, message);

			instance.shutdown();
		}
		finally
		{
			D20.doExit(0);
		}
	}

	/**
	 * Subclasses override to veto exit; here exit is always allowed.
	 */
	protected boolean allowExit()
	{
		return true;
	}

	/**
	 * Runs on the event thread during startup: builds the root content, wraps it in the windowed
	 * frame, marks the frame ready, then enters full screen when the "fullScreen" preference is on
	 * or shows the windowed frame otherwise.
	 */
	@Deprecated
	private class ShowFrameTask
			extends SafeRunnable
	{
		private ShowFrameTask()
		{
			super("ShowFrameTask");
		}

		@Override
		protected void safeRun()
		{
			MacHandler.initialize(new MacHandler.MainAppAdapter(AbstractApp.this));

			AbstractApp.this.rootContent = buildRootContent();
			// windowedFrame must be set before enterFullScreen below, which moves content out of
			// it.
			AbstractApp.this.windowedFrame = new AbstractAppFrame(AbstractApp.this.appName, AbstractApp.this.rootContent, getFrameFile(), AbstractApp.this, 0.80f);
			AbstractApp.this.appFrame = AbstractApp.this.windowedFrame;
			AbstractApp.this.fullScreenFrame = null;
			AbstractApp.this.frameReady = true;

			AbstractApp.this.appFrame.setResizable(true);
			applyFrameIcon(AbstractApp.this.appFrame);

			if (AbstractApp.this.preferences.accessBoolean("fullScreen"))
				enterFullScreen();
			if (!isFullScreen())
				AbstractApp.this.appFrame.setVisible(true);

			// force map to retrieve focus now...
			accessMapView().requestFocus();
		}
	}

	public final boolean showTooltips()
	{
		return this.preferences.accessBoolean("showTooltips");
	}

	/**
	 * Sees every AWT event before normal dispatch so a mouse press outside the main menu closes
	 * it; all events, the press included, are then dispatched as usual.
	 */
	private class CustomEventQueue
			extends EventQueue
	{
		protected void dispatchEvent(final AWTEvent event)
		{
			// Skips everything until the frame exists, so presses during startup pass straight
			// through.
			if (null != AbstractApp.this.appFrame && (event instanceof MouseEvent))
			{
				final MouseEvent mouseEvent = (MouseEvent) event;
				if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
				{
					final Point pnt = mouseEvent.getPoint();
					final Insets ins = AbstractApp.this.appFrame.getInsets();
					// The press point is shifted up and left by the frame's insets before asking
					// the menu whether it lies over it.
					pnt.x -= ins.left;
					pnt.y -= ins.top;

					if (!AbstractApp.this.mainMenu.isOverMainMenu(pnt))
					{
						AbstractApp.this.mainMenu.dismissMainMenu();
					}
				}
			}

			super.dispatchEvent(event);
		}
	}

	/**
	 * Reflects the flag passed to the latest doAppInit; false before that.
	 */
	public static final boolean isTouch()
	{
		return touchMode;
	}

	public abstract void recognizeAbilityRoll(AbstractCreatureInPlay mostRecentCreatureForGump, AbilityRoll roll);
}
