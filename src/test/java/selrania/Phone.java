package selrania;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone and presses its keys as the phone does. */
class Phone
{
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  /** Starts the MIDlet as the phone does; the game shows its logo. */
  static FightCanvas start()
  {
    Headless.main(new String[] {"--usesystemclassloader", "selrania.FGMIDlet"});
    return FGMIDlet.instance.canvas;
  }

  /** Starts the game and leaves its logo with a key: the main menu shows. */
  static FightCanvas menu()
  {
    FightCanvas game = start();
    press(game, FIRE, () -> game.state == 1);
    return game;
  }

  /** Picks Start and the first fighter: the fight shows, past its READY/FIGHT. */
  static FightCanvas fight()
  {
    FightCanvas game = menu();
    press(game, FIRE, () -> game.state == 2);
    press(game, FIRE, () -> game.state == 4);
    waitFor(() -> game.state == 3 && game.stateCounter == 25);
    return game;
  }

  /** Presses the key, holds it until the game shows what it leads to, then lets it go; presses again while the game took no notice. */
  static void press(FightCanvas game, int key, BooleanSupplier until)
  {
    long end = System.currentTimeMillis() + 20000;
    while (true)
    {
      game.keyPressed(key);
      long retry = System.currentTimeMillis() + 500;
      while (!until.getAsBoolean() && System.currentTimeMillis() < retry)
        pause();
      game.keyReleased(key);
      if (until.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        fail("no answer to key " + key);
    }
  }

  /** The colour of an image's top left pixel. */
  static int colour(Image image)
  {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  static void waitFor(BooleanSupplier until)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!until.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out");
      pause();
    }
  }

  private static void pause()
  {
    try
    {
      Thread.sleep(5);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }
}
