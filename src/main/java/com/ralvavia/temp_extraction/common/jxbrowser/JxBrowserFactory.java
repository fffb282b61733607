/*
 * Owns one process-wide browser engine held in static fields and hands out browsers created from
 * it. Each getter records the rendering mode it wants, and builds the engine through initCore()
 * when none exists or when checking the existing one throws. It then creates a browser and
 * registers it with the current app to obtain an index. Instances carry no state of their own:
 * setMode() and getIndex() read and write the same statics, so every panel's factory sees the mode
 * and index last set by any of them.
 */
package com.ralvavia.temp_extraction.common.jxbrowser;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.os.Environment;

import java.io.File;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class JxBrowserFactory {

    private static final Logger lg = Logger.getLogger(JxBrowserFactory.class);

    /**
     * Built by initCore() and reused by every getter; another initCore() call replaces it with a
     * new engine.
     */
    private static Engine engine;

    /**
     * Cache root under the working directory: cache/<role>/<username>/ for an app, or cache/psa/
     * when no app is given.
     */
    private static String path;

    private static RenderingMode mode;

    /**
     * Set to the current time in milliseconds at each initCore() call and appended to the path.
     * Each engine therefore gets its own user-data directory, for example cache/psa/ followed by
     * that millisecond count.
     */
    private static long count = 0;

    /**
     * -1 until an app registers a browser; after that, the value registerBrowser() last returned.
     */
    private static int index = -1;

    /**
     * Builds a new engine on every call. The rendering mode is fixed into the engine options here,
     * so the mode must be set before this runs; a null mode falls back to OFF_SCREEN.
     */
    public static void initCore(AbstractApp app) {
        count = System.currentTimeMillis();

        if (app == null) {
            path = System.getProperty("user.dir") + File.separator + "cache" + File.separator + "psa" + File.separator;
        } else {
            path = System.getProperty("user.dir") + File.separator + "cache" + File.separator + app.accessRole() + File.separator + app.accessUsername() + File.separator;
        }

        if (mode == null) {
            mode = RenderingMode.OFF_SCREEN;
        }

        // The switches turn on begin-frame scheduling, cap software rendering at 30 frames per
        // second and give pages a transparent default background. Autoplay lets media start
        // without a user gesture.
        engine = Engine.newInstance(EngineOptions.newBuilder(mode)
                .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                .language(Language.ENGLISH_US)
                .userDataDir(Paths.get(path + count))
                .addSwitch("--enable-begin-frame-scheduling")
                .addSwitch("--software-rendering-fps=30")
                .addSwitch("--default-background-color=00000000")
                .enableAutoplay()
                .build());
        initBrowser();
        lg.debug("jx browser core initialized");
    }

    public void setMode(RenderingMode mode) {
        JxBrowserFactory.mode = mode;
    }

    public static Engine getEngine() {
        return engine;
    }

    public int getIndex() {
        return index;
    }

    /**
     * On macOS this calls isClosed() and so needs a non-null engine; on other systems the
     * condition stops at isMac(). The getters call it only after checking that engine is set.
     */
    public static void initBrowser() {
        if (Environment.isMac() && !engine.isClosed()) {
            lg.debug("jx browser OSX initialization complete: please note, OSX 10.9 is the minimum supported version.");
        }
    }

    /**
     * Forces OFF_SCREEN before a possible engine build, so a first call creates an off-screen
     * engine whatever setMode() stored earlier; an existing engine keeps the mode it was built
     * with. The browser is unmuted and registered with the current app, if there is one.
     */
    public static Browser getLightWeightSwingBrowser() {
        Browser browser;
        mode = RenderingMode.OFF_SCREEN;
        try {
            if (engine == null) {
                initCore(Rules.getInstance().getAbstractApp());
            } else {
                initBrowser();
            }
        } catch (Exception e) {
            // If initCore() itself threw, this retry builds another engine in a fresh timestamped
            // directory.
            initCore(Rules.getInstance().getAbstractApp());
        }
        browser = engine.newBrowser();
        browser.audio().unmute();
        if (Rules.getInstance().getAbstractApp() != null) {
            index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
        }
        return browser;
    }

    /**
     * Same flow as getLightWeightSwingBrowser() but with HARDWARE_ACCELERATED, and the new browser
     * is not unmuted.
     */
    public static Browser getHeavyweightSwingBrowser() {
        Browser browser;
        mode = RenderingMode.HARDWARE_ACCELERATED;
        try {
            if (engine == null) {
                initCore(Rules.getInstance().getAbstractApp());
            } else {
                initBrowser();
            }
        } catch (Exception e) {
            initCore(Rules.getInstance().getAbstractApp());
        }
        browser = engine.newBrowser();
        if (Rules.getInstance().getAbstractApp() != null) {
            index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
        }
        return browser;
    }

    /**
     * The engine check and possible build run through JFXThread.runSafeWait; newBrowser() and the
     * registration happen after that call returns, on the calling thread.
     */
    public static Browser getLightWeightBrowser() {
        lg.info("Creating OFF_SCREEN browser instance.");
        Browser browser;
        mode = RenderingMode.OFF_SCREEN;
        JFXThread.runSafeWait(() -> {
            try {
                if (engine == null) {
                    initCore(Rules.getInstance().getAbstractApp());
                } else {
                    initBrowser();
                }
            } catch (Exception e) {
                initCore(Rules.getInstance().getAbstractApp());
            }
        });
        browser = engine.newBrowser();
        if (Rules.getInstance().getAbstractApp() != null) {
            index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
        }
        return browser;
    }

    /**
     * Hardware-accelerated counterpart of getLightWeightBrowser(), with the same JFXThread
     * wrapping.
     */
    public static Browser getHeavyweightBrowser() {
        lg.info("Creating HARDWARE_ACCELERATED browser instance.");
        Browser browser;
        mode = RenderingMode.HARDWARE_ACCELERATED;
        JFXThread.runSafeWait(() -> {
            try {
                if (engine == null) {
                    initCore(Rules.getInstance().getAbstractApp());
                } else {
                    initBrowser();
                }
            } catch (Exception e) {
                initCore(Rules.getInstance().getAbstractApp());
            }
        });
        browser = engine.newBrowser();
        if (Rules.getInstance().getAbstractApp() != null) {
            index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
        }
        return browser;
    }
}
