/*
 * Builds separate Fighter objects against one shared FightCanvas and calls hit checks, the action
 * table, a full action run and drawing directly, without the game loop. fighter() sets a fighter
 * up the way a round start does, and each test then reads health, action, comboMeter, position or
 * drawn pixels.
 */
package selrania;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FighterTest
{
  /**
   * Set once by startPhone and shared by every test, because each Fighter needs a game to be built
   * with.
   */
  private static FightCanvas game;

  @BeforeClass
  public static void startPhone()
  {
    game = Phone.start();
  }

  /** A fighter with 64x64 frames, standing at x as a new round puts it. */
  private static Fighter fighter(int x, int player)
  {
    Fighter fighter = new Fighter(game);
    // A 320x256 sheet split into 5 columns and 4 rows gives 64x64 frames.
    fighter.init(320, 256, 5, 4, 0, player);
    fighter.resetRound(x);
    return fighter;
  }

  @Test
  public void aHitInRangeTakesHealthAndFillsTheMeterUpTo80AGuardLosesNothingAndOutOfRangeNothingHappens()
  {
    Fighter attacker = fighter(20, 0), enemy = fighter(40, 3);
    attacker.comboMeter = 78;
    // The enemy stands 20 to the right, so action 13 reaches it: health drops from 150 to 147 and
    // the meter, which starts at 78, stops at 80.
    attacker.checkHit(enemy, 13, 0);
    assertEquals(147, enemy.health);
    assertEquals(41, enemy.action);
    assertEquals(80, attacker.comboMeter);

    Fighter last = fighter(40, 3);
    // Health 3 equals the hit's damage, so it reaches 0 and the action becomes 46 instead of 41.
    last.health = 3;
    attacker.checkHit(last, 13, 0);
    assertEquals(46, last.action);

    Fighter guard = fighter(40, 3);
    guard.isBlocking = true;
    attacker.comboMeter = 0;
    // The guard keeps health at 150, but the attacker's meter still rises from 0 to 4.
    attacker.checkHit(guard, 13, 0);
    assertEquals(150, guard.health);
    assertEquals(4, attacker.comboMeter);

    Fighter far = fighter(120, 3);
    // 100 apart is out of reach, so nothing changes and the meter stays at 4.
    attacker.checkHit(far, 13, 0);
    assertEquals(150, far.health);
    assertEquals(0, far.action);
    assertEquals(4, attacker.comboMeter);
  }

  @Test
  public void superStuntsFacingLeftHitTheOpponentInFrontAndNotOneBehind()
  {
    for (int move = 21; move <= 22; move++)
    {
      Fighter attacker = fighter(100, 0), front = fighter(50, 3), behind = fighter(150, 3);
      attacker.counters[0] = 4;
      // The third argument is 1 here; the front fighter stands at 50, below the attacker's 100,
      // and the one behind stands at 150.
      attacker.checkHit(front, move, 1);
      attacker.checkHit(behind, move, 1);
      // Move 21 takes 4 health and move 22 takes 3.
      assertEquals(move == 21 ? 146 : 147, front.health);
      assertEquals(150, behind.health);
    }
  }

  @Test
  public void theLeapingSuperStuntLandsOnTheFightersGroundLine()
  {
    Fighter leaper = fighter(20, 1), opponent = fighter(120, 3);
    for (int frame = 0; frame < 24; frame++)
      leaper.performAction(23, 0, opponent);
    assertEquals(0, leaper.action);
    assertEquals(leaper.groundY, leaper.posY);
  }

  @Test
  public void setActionFromTablePicksByCharacterAndChangesNothingWhileAnActionRuns()
  {
    Fighter opponent = fighter(74, 3);
    // The same first argument gives different actions depending on the second one: (4, 0) gives 9,
    // (4, 1) gives 7, (3, 3) gives 14 and (17, 5) gives 17.
    opponent.setActionFromTable(4, 0);
    assertEquals(9, opponent.action);
    opponent.setActionFromTable(4, 1);
    assertEquals(7, opponent.action);
    opponent.setActionFromTable(3, 3);
    assertEquals(14, opponent.action);
    opponent.setActionFromTable(17, 5);
    assertEquals(17, opponent.action);
    // With counters[2] at 1, the call leaves action 17 in place.
    opponent.counters[2] = 1;
    opponent.setActionFromTable(4, 0);
    assertEquals(17, opponent.action);
  }

  @Test
  public void drawPutsTheFramesCellOfTheSheetInTheFramesBox()
  {
    Image sheet = Image.createImage(320, 256);
    Graphics g = sheet.getGraphics();
    g.setColor(0x0000FF);
    g.fillRect(0, 0, 320, 256);
    g.setColor(0xFF0000);
    // The red cell is column 2, row 3, and frame 17 is 3 * 5 + 2 with 5 frames per row.
    g.fillRect(2 * 64, 3 * 64, 64, 64);
    Fighter fighter = fighter(20, 0);
    fighter.frameIndex = 17;
    Image screen = Image.createImage(176, 208);
    fighter.draw(screen.getGraphics(), sheet);
    int[] corners = new int[2];
    // The box's corners are checked: its top is 64 above posY and its bottom row is posY - 1, so
    // the frame is drawn standing on posY.
    screen.getRGB(corners, 0, 1, fighter.posX, fighter.posY - 64, 1, 1);
    screen.getRGB(corners, 1, 1, fighter.posX + 63, fighter.posY - 1, 1, 1);
    // Masking with 0xFFFFFF drops the alpha byte before the colours are compared.
    assertEquals(0xFF0000, corners[0] & 0xFFFFFF);
    assertEquals(0xFF0000, corners[1] & 0xFFFFFF);
  }
}
