/*
 * Starts the MIDlet through Phone and moves through the logo, main menu, sound, help, character
 * select and exit with key presses. It checks FightCanvas fields and the state of the
 * javax.microedition.media Player held in game.music. The music checks rely on each change of
 * music putting a new Player in game.music and closing the old one, so a Player saved earlier can
 * be checked after the change.
 */
package selrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static selrania.Phone.DOWN;
import static selrania.Phone.FIRE;
import static selrania.Phone.LEFT;
import static selrania.Phone.RIGHT;
import static selrania.Phone.SOFT_LEFT;
import static selrania.Phone.SOFT_RIGHT;
import static selrania.Phone.UP;
import static selrania.Phone.press;
import static selrania.Phone.waitFor;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void startShowsTheLogoWithTitleMusicAndAnyKeyGoesToTheMenu()
  {
    // The clock starts before the MIDlet does, so the time bound also covers startup.
    long t0 = System.currentTimeMillis();
    FightCanvas game = Phone.start();
    assertEquals(0, game.state);
    Player title = game.music;
    assertEquals(Player.STARTED, title.getState());
    press(game, FightCanvas.KEY_7, () -> game.state == 1);
    // the logo alone lasts 35 ticks of at least 85 ms: the key cut it short
    assertTrue(System.currentTimeMillis() - t0 < 35 * 85);
    // Leaving the logo closes the title Player.
    assertEquals(Player.CLOSED, title.getState());
  }

  @Test
  public void menuMovesBetweenItsEntriesWrappingAroundAndPicksOne()
  {
    FightCanvas game = Phone.menu();
    assertEquals(0, game.menuIndex);
    // One DOWN moves two indices, so the entries sit at 0, 2, 4 and 6.
    press(game, DOWN, () -> game.menuIndex == 2);
    // KEY_8 steps like DOWN and KEY_2 like UP.
    press(game, FightCanvas.KEY_8, () -> game.menuIndex == 4);
    press(game, FightCanvas.KEY_2, () -> game.menuIndex == 2);
    press(game, UP, () -> game.menuIndex == 0);
    // UP from 0 wraps to 6, and DOWN from 6 wraps back to 0.
    press(game, UP, () -> game.menuIndex == 6);
    press(game, DOWN, () -> game.menuIndex == 0);
    // SOFT_LEFT picks the current entry, so entry 0 opens state 2.
    press(game, SOFT_LEFT, () -> game.state == 2);
  }

  @Test
  public void soundTurnsTheMusicOffAndOnAndGoesBack()
  {
    FightCanvas game = Phone.menu();
    press(game, DOWN, () -> game.menuIndex == 2);
    press(game, FIRE, () -> game.state == 5);
    Player menuMusic = game.music;
    // FIRE on the sound screen closes the playing Player.
    press(game, FIRE, () -> menuMusic.getState() == Player.CLOSED);
    // KEY_5 turns the music on again with a new Player that is started.
    press(game, FightCanvas.KEY_5, () -> game.music != menuMusic && game.music.getState() == Player.STARTED);
    press(game, SOFT_LEFT, () -> game.state == 1);
  }

  @Test
  public void helpScrollsWithinItsBoundsAndGoesBack()
  {
    FightCanvas game = Phone.menu();
    press(game, DOWN, () -> game.menuIndex == 2);
    press(game, DOWN, () -> game.menuIndex == 4);
    press(game, FIRE, () -> game.state == 6);
    // Help opens at helpY 6, the top bound.
    assertEquals(6, game.helpY);
    press(game, DOWN, () -> game.helpY <= -230);
    // Holding DOWN scrolls until helpY reaches -230, and it stops there.
    assertEquals(-230, game.helpY);
    press(game, FightCanvas.KEY_2, () -> game.helpY >= 6);
    assertEquals(6, game.helpY);
    press(game, SOFT_LEFT, () -> game.state == 1);
  }

  @Test
  public void charSelectCyclesTheFightersAndStartsTheFightWithTheChosenOne()
  {
    FightCanvas game = Phone.menu();
    press(game, FIRE, () -> game.state == 2);
    // LEFT raises charChoice and wraps from 2 to 0; RIGHT lowers it and wraps from 0 to 2. KEY_4
    // and KEY_6 act as LEFT and RIGHT.
    press(game, LEFT, () -> game.charChoice == 1);
    press(game, FightCanvas.KEY_4, () -> game.charChoice == 2);
    press(game, LEFT, () -> game.charChoice == 0);
    press(game, RIGHT, () -> game.charChoice == 2);
    press(game, FightCanvas.KEY_6, () -> game.charChoice == 1);
    // SOFT_RIGHT leaves character select for the main menu.
    press(game, SOFT_RIGHT, () -> game.state == 1);
    press(game, FIRE, () -> game.state == 2);
    // SOFT_LEFT confirms the choice, passing through state 4 before the fight.
    press(game, SOFT_LEFT, () -> game.state == 4);
    waitFor(() -> game.state == 3);
    // The chosen index 1 becomes the player's characterId.
    assertEquals(1, game.leftFighter.characterId);
  }

  @Test
  public void exitShowsTheLogoStopsTheMusicAndEndsTheMidlet()
  {
    FightCanvas game = Phone.menu();
    Player music = game.music;
    press(game, UP, () -> game.menuIndex == 6);
    press(game, FIRE, () -> game.state == 4);
    assertTrue(game.transitionActive);
    // The end of the MIDlet shows as FGMIDlet.instance becoming null.
    waitFor(() -> FGMIDlet.instance == null);
    assertEquals(Player.CLOSED, music.getState());
  }

  @Test
  public void musicStopsOnTheWayIntoAndOutOfAFightAndNonePlaysWhileOff()
  {
    FightCanvas game = Phone.menu();
    Player menuMusic = game.music;
    assertEquals(Player.STARTED, menuMusic.getState());
    press(game, FIRE, () -> game.state == 2);
    press(game, FIRE, () -> game.state == 4);
    // The menu music is closed during the move into the fight, before state 3.
    waitFor(() -> menuMusic.getState() == Player.CLOSED);
    waitFor(() -> game.state == 3);
    Player stageMusic = game.music;
    assertNotSame(menuMusic, stageMusic);
    assertEquals(Player.STARTED, stageMusic.getState());
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, UP, () -> game.gameMenuIndex == 3);
    // Leaving through game menu entry 3 closes the stage music and starts new menu music.
    press(game, FIRE, () -> game.state == 1);
    assertEquals(Player.CLOSED, stageMusic.getState());
    assertEquals(Player.STARTED, game.music.getState());

    press(game, DOWN, () -> game.menuIndex == 2);
    press(game, FIRE, () -> game.state == 5);
    press(game, FIRE, () -> game.music.getState() == Player.CLOSED);
    press(game, SOFT_LEFT, () -> game.state == 1);
    // With the sound off, the closed Player stays in game.music.
    Player off = game.music;
    press(game, UP, () -> game.menuIndex == 0);
    press(game, FIRE, () -> game.state == 2);
    press(game, FIRE, () -> game.state == 4);
    waitFor(() -> game.state == 3);
    // Starting a fight with the sound off keeps that same closed Player instead of starting stage
    // music.
    assertEquals(off, game.music);
    assertEquals(Player.CLOSED, off.getState());
  }
}
