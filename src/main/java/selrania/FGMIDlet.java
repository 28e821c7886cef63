/*
 * Shows the fight canvas when the MIDlet starts and keeps the running MIDlet in a static field so
 * the static exit method can reach it.
 */
package selrania;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FGMIDlet extends MIDlet
{
  FightCanvas canvas;
  static FGMIDlet instance;

  public FGMIDlet()
  {
    canvas = new FightCanvas(); 
    instance = this;
  }

  public void startApp()
  {
    Display.getDisplay(this).setCurrent(canvas);
  }
  
  public void pauseApp() {}
  public void destroyApp(boolean b) {}
  
  /**
   * Call this only once, because it sets instance to null.
   */
  public static void exit()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
    System.gc();
  }
}
