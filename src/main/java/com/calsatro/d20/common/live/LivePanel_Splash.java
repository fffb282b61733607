/*
 * Shows an empty splash area and first checks that the working directory is writable, exiting the
 * program if it is not. After a one-shot timer it shows a beta disclaimer when needed, switches to
 * the welcome panel and starts an update check. Setting the Autologon or IgnoreBeta system
 * property to true cuts the delay to zero and suppresses the disclaimer.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.updates.CheckVersion;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.Timer;

public class LivePanel_Splash extends LivePanel_Abstract implements ActionListener {
    public static final String AUTOLOGON = "Autologon";
    private static final int SPLASH_DELAY_MS = 2500;
    /**
     * The timer is built with delay 0 and this panel as its listener; the constructor then sets
     * its real initial delay.
     */
    private final Timer timer = new Timer(0, this);

    public static boolean isAutoLogon() {
        // The comparison ignores case, and an unset property gives null, which equalsIgnoreCase
        // treats as false.
        return "true".equalsIgnoreCase(System.getProperty(AUTOLOGON));
    }

    public static boolean isIgnoreBeta() {
        return "true".equalsIgnoreCase(System.getProperty("IgnoreBeta"));
    }

    public LivePanel_Splash() {
        // For example, running with -DAutologon=true starts the timer at 0 ms; with neither
        // property set it waits 2500 ms.
        this.timer.setInitialDelay(isAutoLogon() || isIgnoreBeta() ? 0 : SPLASH_DELAY_MS);
    }

    protected JComponent buildContent() {
        return LAF.Area.clear();
    }

    protected void initialize() {
        if (!canWriteFileSystem()) {
            D20LF.Dlg.showError(accessContent(), "The computer is preventing d20Pro from writing to the file system.  Please correct this problem and run d20Pro again.\n\nIf you are running on a Mac, be sure to drag the d20Pro icon out of the .dmg archive file to the Desktop or other location.\n\nOn Windows you may need to run d20Pro as Adminstrator.\n\nThose on Linux are extremely unlikely to encounter this issue.");
            // This exit happens before the timer starts, so on a read-only disk the splash never
            // advances.
            D20.doExit(D20.ExitCode.READ_ONLY_FILESYSTEM);
        }
        this.timer.start();
    }

    // Probes write access by creating and removing a scratch file in the working directory.
    private boolean canWriteFileSystem() {
        File icebreakerFile = new File("icebreaker");
        // A leftover probe file is removed first, because createNewFile returns false when the
        // file already exists, which would be read as unwritable.
        if (icebreakerFile.isFile()) {
            icebreakerFile.delete();
        }
        boolean result = false;
        try {
            if (icebreakerFile.createNewFile()) {
                result = true;
            } else {
                LoggingManager.warn(LivePanel_Splash.class, ICEBREAKER_FAILURE_MESSAGE);
            }
            return result;
        } catch (IOException ioe) {
            LoggingManager.warn(LivePanel_Splash.class, ICEBREAKER_FAILURE_MESSAGE, ioe);
            return false;
        } finally {
            // The finally block removes the probe on every path, including after an IOException.
            if (icebreakerFile.isFile()) {
                icebreakerFile.delete();
            }
        }
    }

    private static final String ICEBREAKER_FAILURE_MESSAGE = "Failed to create icebreaker file";

    public void actionPerformed(ActionEvent e) {
        // A Swing Timer repeats by default, so stopping it on the first event makes the rest of
        // this method run once.
        this.timer.stop();
        if (D20.VERSION_IS_BETA && !isAutoLogon() && !isIgnoreBeta()) {
            D20LF.Dlg.showInfo(accessWRP(), "Disclaimer: This is a BETA version of d20Pro.\n\nAny or all game content created with the BETA may not be compatible with any future OR previous versions. You assume this risk by using the BETA.\n\nThe code should be stable; however, you are strongly encouraged to either create a new installation or make a backup of your campaigns first.\n\nThat said, please enjoy this advanced look at the next release. Please report any bugs here: http://support.example/contact/");
        }
        LiveFrameWRP wrp = accessWRP();
        wrp.assignPanel(wrp.panelWelcome());
        // The update check runs only after the welcome panel has been assigned.
        CheckVersion.checkForUpdate(wrp, wrp.prefRead());
    }
}
