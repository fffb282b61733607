/*
 * Stores a frame's position, size, maximized flag and screen index, and turns them back into
 * window bounds. glean copies state from a live frame. apply either centres a ratio-sized window
 * on the saved screen, or restores exact bounds, or falls back to scaling and centring with
 * WinUtil. The public getter and setter pairs expose every stored field.
 */
package com.calsatro.d20.common;

import com.lorbenix.jadvanced.window.WinUtil;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

public final class AbstractAppFrameConfig
{
  private static final Logger LOG = Logger.getLogger(AbstractAppFrameConfig.class);

  /**
   * Sentinel for a coordinate or size that was never recorded; a fresh instance has all four
   * unset, so apply takes the fallback branch.
   */
  private static final int UNSET = -1;

  private int x = UNSET;

  private int y = UNSET;

  private int w = UNSET;

  private int h = UNSET;

  private boolean maximized = false;
  
  private int screenIndex = 0;
  

  boolean hasPosition()
  {
    return x != UNSET && y != UNSET;
  }

  boolean hasArea()
  {
    return w != UNSET && h !=UNSET;
  }
  
  /**
   * Returns the index of the first screen device whose bounds contain the point, or 0 when no
   * screen does.
   */
  private static int findScreenIndex(int x, int y)
  {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    int index = 0;
    GraphicsDevice[] gs = ge.getScreenDevices();
    for (GraphicsDevice curGs : gs)
    {
      GraphicsConfiguration gc = curGs.getDefaultConfiguration();
      if (gc.getBounds().contains(x, y))
      {
        return index;
      }
      index++;
    }
    return 0;
  }
  
  /**
   * Checks only the stored top-left corner, so a window whose corner is off every screen is not
   * restored at its old bounds.
   */
  private boolean isPositionOnScreen()
  {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gs = ge.getScreenDevices();
    for (GraphicsDevice curGs : gs)
    {
      GraphicsConfiguration gc = curGs.getDefaultConfiguration();
      if (gc.getBounds().contains(x, y))
      {
        return true;
      }
    }
    return false;
  }

  void glean(AbstractAppFrame frame)
  {
    Rectangle bounds = frame.getBounds();
    x = bounds.x;
    y = bounds.y;
    w = bounds.width;
    h = bounds.height;
    
    // The screen is chosen by the window's centre; for example x=100 and w=800 give a test x of
    // 500.
    screenIndex = findScreenIndex(x + (w / 2), y + (h / 2));
    maximized = ( Frame.MAXIMIZED_BOTH == frame.getExtendedState() );
  }

  /**
   * A maximized config is never restored to its stored bounds. It goes to the saved screen, or to
   * the default screen when that index no longer exists. Example: ratio 0.8 on a 1920x1080 screen
   * at 0,0 gives 1536x864 at 192,108.
   */
  void apply(AbstractAppFrame frame, float preferredWindowRatio)
  {
    if (maximized)
    {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] screenDevices = ge.getScreenDevices();
      GraphicsDevice screen;
      if (screenIndex < screenDevices.length)
        screen = screenDevices[screenIndex];
      else
      {
        LOG.warn("Expected screen: " + screenIndex + " not available. Reverting to primary Screen");
        screen = ge.getDefaultScreenDevice();
      }
      Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
      frame.setLocation(screenBounds.getLocation());
      // setBounds runs after the maximized state is set, and the ratio-sized rectangle is centred
      // on that screen.
      frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      int nw = (int) (screenBounds.width * preferredWindowRatio);
      int nh = (int) (screenBounds.height * preferredWindowRatio);
      frame.setBounds((screenBounds.x + (screenBounds.width - nw) / 2),
          (screenBounds.y + (screenBounds.height - nh) / 2), nw, nh);
      LOG.debug("Restored maximized state");
      return;
    }
    // Exact bounds are restored only when position and size were both recorded and the corner lies
    // on a current screen.
    if (hasPosition() && isPositionOnScreen() && hasArea())
    {
      frame.setBounds( x, y, w, h );
    }
    else //If anything is missing revert to these default settings.
    {
      // The ratio becomes a whole percentage for WinUtil, for example 0.75 gives 75.
      WinUtil.scaleWindowToScreen(frame, (int)(100*preferredWindowRatio));
      WinUtil.centerWindow(frame);
    }
  }

  public int getX()
  {
    return x;
  }
  
  public void setX(int x)
  {
    this.x = x;
  }
  
  public int getY()
  {
    return y;
  }
  
  public void setY(int y)
  {
    this.y = y;
  }
  
  public int getW()
  {
    return w;
  }
  
  public void setW(int w)
  {
    this.w = w;
  }
  
  public int getH()
  {
    return h;
  }
  
  public void setH(int h)
  {
    this.h = h;
  }
  
  public boolean isMaximized()
  {
    return maximized;
  }
  
  public void setMaximized(boolean maximized)
  {
    this.maximized = maximized;
  }

  public int getScreenIndex()
  {
    return screenIndex;
  }

  public void setScreenIndex(int screenIndex)
  {
    this.screenIndex = screenIndex;
  }
}
