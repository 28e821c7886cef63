/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of Nokia's UI API, which no
 * package registry serves: a MIDP Canvas that is shown full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
