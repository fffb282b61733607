package com.calsatro.d20;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.live.LiveFrameWRP;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.junit.jupiter.api.Test;

/**
 * The start as D20.initApp does it, from the repository root: the skin from res/skin.jar, then the
 * launcher frame, whose splash gives way to the Welcome panel.
 */
class StartTest
{
	@Test
	void skinLoadsAndLauncherShowsWelcomePanel() throws Exception
	{
		LAF.initLookAndFeel();
		assertInstanceOf(SynthLookAndFeel.class, UIManager.getLookAndFeel());
		// the skin's images resolve beside its anchor class
		assertNotNull(LAF.Button.ok().getIcon());

		final JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			LiveFrameWRP wrp = new LiveFrameWRP();
			// closing the frame would otherwise end the JVM
			wrp.assignMarkedForDeath(false);
			frame[0] = wrp.buildFrame();
			frame[0].setVisible(true);
		});
		try
		{
			final boolean[] signIn = new boolean[1];
			long until = System.currentTimeMillis() + 20000;
			while (!signIn[0] && System.currentTimeMillis() < until)
			{
				Thread.sleep(200);
				SwingUtilities.invokeAndWait(() -> signIn[0] = hasShowing(frame[0], JPasswordField.class));
			}
			assertTrue(signIn[0], "the Welcome panel's sign-in fields show");
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
	}

	private static boolean hasShowing(Container container, Class<?> type)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child) && child.isShowing())
				return true;
			if (child instanceof Container && hasShowing((Container) child, type))
				return true;
		}
		return false;
	}
}
