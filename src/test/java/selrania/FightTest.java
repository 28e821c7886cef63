/*
 * Drives a running fight through FightCanvas key events and polls its public fields to check
 * moves, round results, stage progress, pausing and the in-game menu. Each test starts from
 * Phone.fight(), which leaves the game in state 3 with stateCounter at 25. The helpers tap,
 * frames, back, dash and stunt build key sequences on keyPressed and keyReleased. knockOut forces
 * a lost round by writing health and action directly. Conditions are polled, not checked once,
 * because the game changes its fields on its own timing; every press or waitFor fails after 20
 * seconds without the expected change.
 */
package selrania;

import static org.junit.Assert.assertEquals;
import static selrania.Phone.DOWN;
import static selrania.Phone.FIRE;
import static selrania.Phone.SOFT_LEFT;
import static selrania.Phone.SOFT_RIGHT;
import static selrania.Phone.UP;
import static selrania.Phone.press;
import static selrania.Phone.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FightTest
{
  @Test
  public void fightShowsTheStageAndFightersThatWalkJumpAndHit()
  {
    FightCanvas game = Phone.fight();
    Fighter player = game.leftFighter, opponent = game.rightFighter;
    // Each fighter's sheet is picked by indexing its sheet array with its facing value, and the
    // sheet is identified by its top left pixel colour.
    assertEquals(0x4F585F, Phone.colour(game.playerSheets[game.leftFacing]));
    assertEquals(0x1E2124, Phone.colour(game.opponentSheets[game.rightFacing]));
    int x = player.posX;
    // KEY_6 is held until posX grows past its starting value, which shows a walk to the right.
    press(game, FightCanvas.KEY_6, () -> player.posX > x);
    // A smaller posY than groundY means the fighter is in the air, so KEY_2 made it jump.
    press(game, FightCanvas.KEY_2, () -> player.posY < player.groundY);
    // The landing must come first, because the approach and hit below start from the ground.
    waitFor(() -> player.posY == player.groundY);
    // The approach and hit repeat until one counts, because the opponent can move away and a swing
    // can miss; the inner presses and this wait each keep their own 20 second limit.
    waitFor(() -> {
      press(game, FightCanvas.KEY_6, () -> Math.abs(opponent.posX - player.posX) < 20);
      press(game, FightCanvas.KEY_7, () -> player.action == 13);
      // Waiting for action 13 to end keeps the next loop from pressing keys in the middle of the
      // swing.
      waitFor(() -> player.action != 13 || player.comboMeter > 0);
      // FighterTest shows that checkHit raises comboMeter on guarded and unguarded hits alike, so
      // any rise means the swing reached the opponent.
      return player.comboMeter > 0;
    });
  }

  /** Presses the key and lets it go once the game took it; true when the player then makes the move. */
  private static boolean tap(FightCanvas game, int key, int move)
  {
    game.keyPressed(key);
    // The wait ends on either condition, so a tap that never starts the move still ends.
    waitFor(() -> game.leftFighter.action == move || !game.keyConsumed);
    game.keyReleased(key);
    // The action is read after the release, so a move that started and already ended counts as
    // false.
    return game.leftFighter.action == move;
  }

  /** Lets the fight draw the given number of frames, or leave the fight; with no key held, a walk or a guard that a try left behind ends. */
  private static void frames(FightCanvas game, int count)
  {
    // The loop also stops when state leaves 3, so a knockout or a menu during the wait does not
    // hang it.
    for (int frame = 0; frame < count && game.state == 3; frame++)
    {
      // A change of sceneScroll from the value taken here counts as one drawn frame.
      int scene = game.sceneScroll;
      waitFor(() -> game.sceneScroll != scene || game.state != 3);
    }
  }

  /** The key that walks the player away from the opponent. */
  private static int back(FightCanvas game)
  {
    // With leftFacing 0, KEY_4 is back; with any other facing value, KEY_6 is.
    return game.leftFacing == 0 ? FightCanvas.KEY_4 : FightCanvas.KEY_6;
  }

  /** Taps back twice, as a player does to dash backward; true when the player dashed. */
  private static boolean dash(FightCanvas game)
  {
    frames(game, 2);
    // The move number equals the key's digit, so back KEY_4 expects action 4 and KEY_6 expects
    // action 6.
    int back = back(game), move = back == FightCanvas.KEY_4 ? 4 : 6;
    // The second tap runs only when the first did not already dash.
    return tap(game, back, move) || tap(game, back, move);
  }

  /** Taps back, then forward, then the key, as a player does for a stunt; true when the player made the move. */
  private static boolean stunt(FightCanvas game, int key, int move)
  {
    frames(game, 2);
    int back = back(game);
    // The results of the first two taps are ignored; only the final key's tap decides.
    tap(game, back, move);
    // KEY_4 + KEY_6 - back gives the other of the two keys: with back KEY_4 this taps KEY_6.
    tap(game, FightCanvas.KEY_4 + FightCanvas.KEY_6 - back, move);
    return tap(game, key, move);
  }

  @Test
  public void doubleTapsDashAndBackForwardSevenDoesAStuntThatBurstUpMakesSuper()
  {
    FightCanvas game = Phone.fight();
    waitFor(() -> dash(game));
    waitFor(() -> stunt(game, FightCanvas.KEY_7, 20));
    // The super is tried only once the stunt has ended and the action is 0 again.
    waitFor(() -> game.leftFighter.action == 0);
    // 80 is the most the meter holds, as FighterTest shows.
    game.leftFighter.comboMeter = 80;
    press(game, FightCanvas.KEY_5, () -> game.leftSuperActive);
    waitFor(() -> stunt(game, FightCanvas.KEY_9, 21));
  }

  /** Knocks the loser out as a hit that takes its last health does, and waits for the round's end. */
  private static void knockOut(FightCanvas game, Fighter loser)
  {
    waitFor(() -> game.state == 3 && game.stateCounter == 25);
    loser.health = 0;
    waitFor(() -> {
      // Action 46 is the one checkHit sets when a hit takes the last health; it is written again
      // each poll while the counter stays at 25, in case the game replaces it.
      if (loser.action != 46 && game.stateCounter == 25)
        loser.action = 46;
      return game.stateCounter > 25 || game.state != 3;
    });
  }

  @Test
  public void knockOutsGiveRoundMarksAndWonMatchesLeadThroughTheStagesToTheCongratulations()
  {
    FightCanvas game = Phone.fight();
    for (int stage = 0; stage < 3; stage++)
    {
      int next = stage;
      waitFor(() -> game.stageIndex == next && game.state == 3);
      // Opponents come in character order: 3, then 4, then 5.
      assertEquals(3 + stage, game.rightFighter.characterId);
      knockOut(game, game.rightFighter);
      assertEquals(2, game.leftOutcome);
      waitFor(() -> game.state == 3 && game.stateCounter == 25);
      // At the next round start, the opponent's health is back to 150 in the first two stages and
      // 200 in the third.
      assertEquals(stage < 2 ? 150 : 200, game.rightFighter.health);
      knockOut(game, game.rightFighter);
    }
    // After the third won match, state 9 waits for FIRE, which returns to the main menu, state 1.
    waitFor(() -> game.state == 9);
    press(game, FIRE, () -> game.state == 1);
  }

  @Test
  public void oneRoundEachLeadsToAThirdRoundAndALostMatchToTheMenu()
  {
    FightCanvas game = Phone.fight();
    knockOut(game, game.rightFighter);
    knockOut(game, game.leftFighter);
    assertEquals(1, game.leftOutcome);
    assertEquals(1, game.rightOutcome);
    // The third knockout loses the match, and the game returns to the menu with stageIndex back at
    // 0.
    knockOut(game, game.leftFighter);
    waitFor(() -> game.state == 1);
    assertEquals(0, game.stageIndex);
  }

  @Test
  public void rightSoftPausesAndResumesAndHidingTheGamePausesIt()
  {
    FightCanvas game = Phone.fight();
    press(game, SOFT_RIGHT, () -> game.state == 8);
    press(game, SOFT_RIGHT, () -> game.state == 3);
    Display display = Display.getDisplay(FGMIDlet.instance);
    // Showing another Displayable hides the canvas, and the game pauses on its own in state 8.
    display.setCurrent(new Form("Call"));
    waitFor(() -> game.state == 8);
    // Showing the canvas again keeps it paused until SOFT_RIGHT is pressed.
    display.setCurrent(game);
    press(game, SOFT_RIGHT, () -> game.state == 3);
  }

  @Test
  public void leftSoftOpensTheGameMenuWhoseEntriesLeadBackToTheFightOrToTheMenu()
  {
    FightCanvas game = Phone.fight();
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, FIRE, () -> game.state == 3);
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, DOWN, () -> game.gameMenuIndex == 1);
    press(game, FIRE, () -> game.state == 5);
    // SOFT_LEFT in state 5 reached from the game menu returns to the fight, not to the main menu.
    press(game, SOFT_LEFT, () -> game.state == 3);
    press(game, SOFT_LEFT, () -> game.state == 7);
    // UP from entry 0 wraps to entry 3, and KEY_5 picks it as FIRE does.
    press(game, UP, () -> game.gameMenuIndex == 3);
    press(game, FightCanvas.KEY_5, () -> game.state == 1);
  }

  @Test
  public void helpFromTheGameMenuGoesBackToTheFightWhileTheKeyIsStillHeld()
  {
    FightCanvas game = Phone.fight();
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, FightCanvas.KEY_8, () -> game.gameMenuIndex == 1);
    press(game, DOWN, () -> game.gameMenuIndex == 2);
    press(game, FIRE, () -> game.state == 6);
    // A raw keyPressed is used instead of press, so SOFT_LEFT stays down through the frames below.
    game.keyPressed(SOFT_LEFT);
    waitFor(() -> game.state == 3);
    frames(game, 4);
    game.keyReleased(SOFT_LEFT);
    // Four frames with SOFT_LEFT still held leave the game in state 3, so the held key does not
    // reopen the game menu.
    assertEquals(3, game.state);
  }
}
