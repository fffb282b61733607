package com.calsatro.d20.dm;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.storedobject.StoredObjectManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

	public static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static Object get(Class<?> owner, Object target, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	public static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
		for (Method method : owner.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}
}
