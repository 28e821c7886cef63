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
    assertEquals(0x4F585F, Phone.colour(game.fighterFrames[game.leftBgIndex]));
    assertEquals(0x1E2124, Phone.colour(game.fighterSprites[game.rightBgIndex]));
    int x = player.posX;
    press(game, FightCanvas.KEY_6, () -> player.posX > x);
    press(game, FightCanvas.KEY_2, () -> player.posY < player.groundY);
    waitFor(() -> player.posY == player.groundY);
    press(game, FightCanvas.KEY_6, () -> Math.abs(opponent.posX - player.posX) < 20);
    press(game, FightCanvas.KEY_7, () -> player.comboMeter > 0);
  }

  /** Walks back, then forward, then presses the key, as a player does for a stunt; again while the opponent's hits break it off. */
  private static void stunt(FightCanvas game, int key, int move)
  {
    Fighter player = game.leftFighter;
    for (int tries = 0; tries < 10 && player.action != move; tries++)
    {
      press(game, FightCanvas.KEY_4, () -> player.action == 7);
      press(game, FightCanvas.KEY_6, () -> !game.keyConsumed);
      press(game, key, () -> player.action == move || game.stance != FightCanvas.ACTION_STANCE_A);
    }
    assertEquals(move, player.action);
  }

  @Test
  public void doubleTapsDashAndLeftRightSevenDoesAStuntThatBurstUpMakesSuper()
  {
    FightCanvas game = Phone.fight();
    Fighter player = game.leftFighter;
    int x = player.posX;
    press(game, FightCanvas.KEY_4, () -> player.posX < x);
    press(game, FightCanvas.KEY_4, () -> player.action == 4);
    stunt(game, FightCanvas.KEY_7, 20);
    waitFor(() -> player.action == 0);
    player.comboMeter = 80;
    press(game, FightCanvas.KEY_5, () -> game.leftSuperActive);
    stunt(game, FightCanvas.KEY_9, 21);
  }

  /** Knocks the loser out as a hit that takes its last health does, and waits for the round's end. */
  private static void knockOut(FightCanvas game, Fighter loser)
  {
    waitFor(() -> game.state == 3 && game.stateCounter == 25);
    loser.health = 0;
    waitFor(() -> {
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
      assertEquals(3 + stage, game.rightFighter.playerIndex);
      knockOut(game, game.rightFighter);
      assertEquals(2, game.leftOutcome);
      waitFor(() -> game.state == 3 && game.stateCounter == 25);
      assertEquals(stage < 2 ? 150 : 200, game.rightFighter.health);
      knockOut(game, game.rightFighter);
    }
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
    knockOut(game, game.leftFighter);
    waitFor(() -> game.state == 1);
    assertEquals(0, game.stageIndex);
  }

  @Test
  public void rightSoftPausesAndResumesAndShowingTheGameAgainPauses()
  {
    FightCanvas game = Phone.fight();
    press(game, SOFT_RIGHT, () -> game.state == 8);
    press(game, SOFT_RIGHT, () -> game.state == 3);
    Display display = Display.getDisplay(FGMIDlet.instance);
    display.setCurrent(new Form("Call"));
    display.setCurrent(game);
    waitFor(() -> game.state == 8);
  }

  @Test
  public void leftSoftOpensTheGameMenuWhoseEntriesLeadBackToTheFightOrToTheMenu()
  {
    FightCanvas game = Phone.fight();
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, FIRE, () -> game.state == 3);
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, DOWN, () -> game.pauseIndex == 1);
    press(game, FIRE, () -> game.state == 5);
    press(game, SOFT_LEFT, () -> game.state == 3);
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, UP, () -> game.pauseIndex == 3);
    press(game, FightCanvas.KEY_5, () -> game.state == 1);
  }

  @Test
  public void helpFromTheGameMenuGoesBackToTheFightWhileTheKeyIsStillHeld()
  {
    FightCanvas game = Phone.fight();
    press(game, SOFT_LEFT, () -> game.state == 7);
    press(game, FightCanvas.KEY_8, () -> game.pauseIndex == 1);
    press(game, DOWN, () -> game.pauseIndex == 2);
    press(game, FIRE, () -> game.state == 6);
    game.keyPressed(SOFT_LEFT);
    waitFor(() -> game.state == 3);
    int scene = game.sceneScroll;
    waitFor(() -> game.sceneScroll > scene + 3 || game.state != 3);
    game.keyReleased(SOFT_LEFT);
    assertEquals(3, game.state);
  }
}
