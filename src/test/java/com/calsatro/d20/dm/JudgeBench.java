package com.calsatro.d20.dm;

import com.calsatro.d20.D20;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.KeyTriggerBinder;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.lf.StartMenuButton;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.target.DeclareTargetBroadcaster;
import com.calsatro.d20.common.trigger.GlobalEscapeKeyTrigger;
import com.calsatro.d20.dm.creature.menu.JudgeMenu_Creature_Main;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.transport.BridgeFromPC;
import com.calsatro.d20.dm.transport.PCStubOnDM;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.storedobject.StoredObjectManager;
import com.calsatro.transport.server.TransportServer;
import com.lorbenix.common.util.FilePathMemory;
import com.ralvavia.temp_extraction.plugin.feature.service.library.behavior.FeatureBehaviorLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.CreatureClassTemplateLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.FeatureTriggerLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.FeatureBehaviorManager_DM;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The GM app as DM builds it after the licence check, which refuses every file here: the steps of
 * initCore_Mark1 and init_PreContent that come after verifyLicense, run through DM's own methods,
 * without the window, the Marketplace prompt for the content key and the network server.
 */
public final class JudgeBench {
	private JudgeBench() {
	}

	public static DM start(File campaignRoot) throws Exception {
		// the skin, as the launcher loads it before it starts an app
		com.calsatro.d20.LAF.initLookAndFeel();
		DM dm = new DM();
		dm.assignUsername("judge");
		// the skeleton that LivePanel_LaunchJudge.launch lays before it hands the campaign on
		call(Class.forName("com.calsatro.d20.common.live.CreateCampaignWRP"), null, "createMissingResFiles", campaignRoot);
		dm.assignCampaign(new CampaignBootstrap_DM(campaignRoot));
		set(AbstractApp.class, dm, "preferences", call(AbstractApp.class, dm, "loadPreferences"));
		call(AbstractApp.class, dm, "initGameLog");
		call(DM.class, dm, "initRES");
		set(DM.class, dm, "storedObjManager", StoredObjectManager.init(dm.accessCampaignConcrete().getStored(), D20.VERSION, null));
		call(AbstractApp.class, dm, "init_GameCategory", (Object) null);
		set(DM.class, dm, "imageProvider", new DMImageProvider(dm.accessRES()));
		call(DM.class, dm, "initGameModel", (Object) null);
		dm.loadItems();
		set(DM.class, dm, "channelMulticaster", new ChannelBoxMulticaster(dm));
		return dm;
	}

	/**
	 * The GM's window as doAppInit builds it past the licence check on a started bench: the rest of
	 * initCore_Mark1 and of DM.init_PreContent (the stored objects without the Marketplace prompt),
	 * ShowFrameTask, then init_PostContent without its server (MasterConnectionListener reads the
	 * licence), and what doAppInit runs after it.
	 */
	public static JFrame window(DM dm) throws Throwable {
		core(dm);
		// AbstractApp.init_PreContent, which DM's runs first
		MethodHandles.privateLookupIn(DM.class, MethodHandles.lookup())
				.findSpecial(AbstractApp.class, "init_PreContent", MethodType.methodType(void.class, BlockerView.class), DM.class)
				.invoke(dm, (BlockerView) null);
		Time time = new Time(dm);
		set(DM.class, dm, "time", time);
		call(DM.class, dm, "applyAdditionalRules");
		set(DM.class, dm, "handoutMemory", HandoutMemory.read(dm));
		BridgeFromPC bridge = new BridgeFromPC(dm);
		set(DM.class, dm, "bridge", bridge);
		set(DM.class, dm, "transportServer", new TransportServer(dm.accessAuthenticator(), bridge, PCStubOnDM.class));
		dm.accessGameNative().addGameRoundListener(time);
		JudgeMenu_Creature_Main creatureMenu = new JudgeMenu_Creature_Main(dm);
		creatureMenu.initialize();
		set(DM.class, dm, "creatureMenu", creatureMenu);
		set(DM.class, dm, "featureTriggerLibrary", new FeatureTriggerLibraryService_DM(dm));
		set(DM.class, dm, "featureBehaviorLibrary", new FeatureBehaviorLibraryService_DM(dm));
		set(DM.class, dm, "creatureClassTemplateLibrary", new CreatureClassTemplateLibraryService_DM(dm));
		set(DM.class, dm, "featureBehaviorManager", new FeatureBehaviorManager_DM(dm));
		return frame(dm, () -> {
			set(DM.class, dm, "channelMulticaster", new ChannelBoxMulticaster(dm));
			SwingUtilities.invokeAndWait(() -> {
				JudgeKeyboardShortcuts.apply(dm);
				dm.accessGameNative().notifyPopulationChanged();
				try {
					call(DM.class, dm, "refreshGameTime");
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
				dm.mapsView.applyMapMemory();
				dm.accessFrame().addWindowFocusListener(dm.peekFowInstrument().getBinderKeyTriggers());
				dm.accessFrame().addWindowFocusListener(dm.peekScaleInstrument().getBinderKeyTriggers());
			});
			JudgeTempDir.cleanTempDirs();
		});
	}

	/**
	 * What an app's init_PostContent does on a bench.
	 */
	public interface Step {
		void run() throws Exception;
	}

	/**
	 * What initCore_Mark1 gives every app besides its preferences and game log, with the context
	 * hints that the launcher hands on.
	 */
	public static void core(AbstractApp<?> app) throws Exception {
		set(AbstractApp.class, app, "keyTriggerBinder", new KeyTriggerBinder());
		app.accessSound().setOn(app.accessPreferences().accessBoolean("soundOn"));
		set(AbstractApp.class, app, "pathMemory", new FilePathMemory((File) call(AbstractApp.class, app, "getPropFile_PathMemory")));
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(app);
		GlobalEscapeKeyTrigger escape = new GlobalEscapeKeyTrigger();
		set(AbstractApp.class, app, "globalEscapeTrigger", escape);
		app.registerKeyTrigger(escape);
		call(Class.forName("com.calsatro.d20.common.CommonKeyboardShortcuts"), null, "apply", app);
		set(AbstractApp.class, app, "declareTargetBroadcaster", new DeclareTargetBroadcaster());
		set(AbstractApp.class, app, "gumpPersistModel", app.readGumpMemory());
		app.assignHints(new HintsManager(new JPanel(), "Context"));
	}

	/**
	 * The frame as ShowFrameTask builds and shows it, then the app's post-content step and the rest
	 * of doAppInit, including the steps it defers to the event thread.
	 */
	public static JFrame frame(AbstractApp<?> app, Step postContent) throws Exception {
		Constructor<?> task = Class.forName(AbstractApp.class.getName() + "$ShowFrameTask").getDeclaredConstructor(AbstractApp.class);
		task.setAccessible(true);
		D20LF.swingSafe((SafeRunnable) task.newInstance(app), true);
		set(AbstractApp.class, app, "creatureViewManager", new CreatureViewManager(app));
		postContent.run();
		set(AbstractApp.class, app, "randomHints", new HintsManager(app.accessMainView(), "Random"));
		app.updateTitle();
		app.accessFrame().addWindowFocusListener(app.binderKeyTrigger());
		SwingUtilities.invokeAndWait(() -> {
			app.accessMenu().recallPreviouslyActiveGumps();
			app.accessMapConsoleView().allowInstruments();
			app.triggerRandomHint();
		});
		return app.accessFrame();
	}

	/**
	 * Opens each gump that the main menu offers as a person does: the start button, then the gump's
	 * button (the menu folds again), and in a gump of sections each section's button in turn.
	 * Returns the titles of the gumps that showed, with each of their sections.
	 */
	public static List<String> openEachGump(AbstractApp<?> app) throws Exception {
		List<String> shown = new ArrayList<>();
		for (int i = 0;; i++) {
			int index = i;
			AbstractButton[] next = new AbstractButton[1];
			SwingUtilities.invokeAndWait(() -> {
				app.accessMenu().accessMainButton().doClick();
				List<AbstractButton> buttons = new ArrayList<>();
				collect(app.accessMainView(), buttons);
				next[0] = index < buttons.size() ? buttons.get(index) : null;
				if (null == next[0])
					app.accessMenu().dismissMainMenu();
			});
			if (null == next[0])
				return shown;
			TabletopGump gump = (TabletopGump) get(MainMenu.DemandGumpAction.class, next[0].getAction(), "gump");
			boolean showing[] = { true };
			SwingUtilities.invokeAndWait(() -> {
				next[0].doClick();
				showing[0] = gump.accessGumpContent().isShowing();
			});
			if (gump instanceof FixedTabGump)
				for (AbstractButton section : (JToggleButton[]) get(FixedTabGump.class, gump, "_sectionButtons"))
					SwingUtilities.invokeAndWait(() -> {
						section.doClick();
						JComponent content = (JComponent) ((JComponent) get(FixedTabGump.class, gump, "_contentPanel")).getComponent(0);
						showing[0] &= section.isSelected() && content.isShowing();
					});
			if (showing[0])
				shown.add(TabletopGumpFrame.resolveTitle(gump));
		}
	}

	private static void collect(Container container, List<AbstractButton> buttons) {
		for (Component child : container.getComponents()) {
			if (child instanceof StartMenuButton && ((StartMenuButton) child).getAction() instanceof MainMenu.DemandGumpAction)
				buttons.add((AbstractButton) child);
			else if (child instanceof Container)
				collect((Container) child, buttons);
		}
	}

	public static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static Object get(Class<?> owner, Object target, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
		for (Method method : owner.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Waits until a showing window holds a component of that type, such as a dialog's panel.
	 */
	public static <T> T awaitShowing(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		while (found[0] == null) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					found[0] = found[0] == null && window.isShowing() ? find(window, type::isInstance) : found[0];
			});
		}
		return type.cast(found[0]);
	}

	/**
	 * The first component in the container, at any depth, that matches, or null.
	 */
	public static Component find(Container container, Predicate<Component> match) {
		for (Component child : container.getComponents()) {
			Component found = match.test(child) ? child : child instanceof Container ? find((Container) child, match) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
