/*
 * Models one fighter of a two-fighter bout as a frame-stepped state machine, together with hit
 * detection against the other fighter and sprite-sheet drawing. performAction advances the action
 * it is given by one frame. It times the move on one of three step counters, moves the fighter
 * with per-move x clamps, and returns to idle when the counter runs out. checkHit compares the two
 * fighters' positions for the attacker's current action and writes damage, a reaction action and
 * preset counters straight into the opponent, whose own performAction then plays them out. Both
 * fighters read and write the fields of one shared FightCanvas directly: command, stance, effects,
 * fade and round outcome. setActionFromTable takes a new action from the move tables only while
 * all counters are zero, and the idle updates use the same counters to set canAct and keyConsumed.
 */
package selrania;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter {

	/**
	 * Left edge of the frame's clip rectangle in draw and drawTiled; the clamps applied in
	 * performAction range from -25 to 130.
	 */
	int posX;
	/**
	 * Bottom edge of the sprite: draw clips from posY - frameHeight down to posY, so a smaller
	 * value is higher on screen and jumps subtract from it.
	 */
	int posY;
	/**
	 * Resting height that jumps and knockdowns snap back to; init sets 178 when characterId % 3 is
	 * 0 or 1 and 168 when it is 2.
	 */
	int groundY;
	/**
	 * Used in three ways: characterId % 3 chooses health, ground line and animation frames;
	 * characterId / 3 indexes the canvas's effectFrames and animFrames; and only ids up to 2 write
	 * the canvas's command, stance and releasedKey.
	 */
	int characterId;
	/**
	 * Action codes named for use by the canvas; the other codes that performAction handles are
	 * written as literals.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_JUMP = 11;
	public static final int STATE_HIT = 13;
	/**
	 * Entered through blockIfBackingAway; while isBlocking is set, each checkHit branch that tests
	 * it shows effect 3 instead of applying damage.
	 */
	public static final int STATE_BLOCK = 40;
	/**
	 * Short hit reaction: three frames of 1-pixel recoil (stepSize / 6), effect 0 on the second
	 * frame, then the counters are cleared and busy is released.
	 */
	public static final int STATE_STUN = 41;
	// Opponent move tables looked up by row (A: by facing, B: by distance) and move index
	public static final int[][] moveTableA = new int[][]{
			{0,3,0,0,9,0,0,0,9,0,0,0,11,0,7,4,0,0,3,0,9,0,0,0,0,0,12,0,40,19,11,0,12,0,7,0,0,7,0,4,0,0,10,0,0,3,0,0,9,0,0,0,0,0,40,0,0,12,0,0,0,10,40,0,9,0,3,0,9,0,0,0,0,9,0,0,0,19,0,0,0,7,0,9,0,12,0,0,0,0},  
			{0,1,0,0,7,0,0,0,7,0,0,0,11,0,9,6,40,0,1,0,7,0,0,0,0,0,10,0,0,19,11,0,10,0,9,0,0,7,0,6,0,0,12,0,0,1,0,0,0,0,0,0,0,0,40,0,0,10,0,0,0,12,0,0,7,0,1,0,7,0,0,0,40,7,0,0,0,19,0,0,0,9,0,7,0,10,0,0,9,0},
	};
	/**
	 * setActionFromTable addresses these rows as row - 2, so callers pass rows 2 to 4; each entry
	 * is an action code that performAction handles, and 0 keeps the fighter idle.
	 */
	public static final int[][] moveTableB = new int[][]{
			{0,0,20,0,40,0,0,14,0,9,0,40,0,0,0,14,0,13,0,0,0,0,14,0,0,13,0,0,12,0,0,13,9,7,0,0,0,0,40,0,0,0,0,0,10,0,11,0,14,0,13,0,0,15,0,0,9,14,0,0,0,7,0,0,0,40,0,0,40,0,0,0,15,0,40,0,0,12,0,13,15,0,0,13,0,9,0,20,19,0},
			{0,0,0,14,40,0,0,14,0,9,0,40,0,0,0,0,40,0,20,0,0,0,18,0,15,0,19,0,12,0,0,0,9,7,0,0,0,14,40,0,0,0,20,0,10,0,11,0,18,0,13,0,0,15,0,0,9,0,0,20,0,7,0,0,0,20,0,0,40,0,14,0,14,0,18,0,0,12,0,0,0,0,0,13,0,9,0,0,0,15},
			{0,0,18,0,40,0,0,14,20,9,0,40,0,0,0,0,20,0,0,15,0,0,40,0,13,18,0,0,12,0,40,0,9,7,0,0,20,0,40,0,0,0,19,0,10,0,11,0,18,0,20,0,0,15,0,0,9,0,0,20,0,7,0,0,0,18,0,0,40,0,14,0,18,0,20,0,0,12,0,13,0,0,0,19,0,9,20,0,20,0},
	};

	/**
	 * Width of one cell, derived in init from the sheet width and column count; checkHit also uses
	 * it to place the opponent's hit point at posX + frameWidth - 30.
	 */
	int frameWidth;
	int frameHeight;
	/**
	 * Grid size set by init; frameColumns also maps frameIndex to a cell in draw and drawTiled.
	 */
	int frameColumns;
	int frameRows;

	/**
	 * Cell number in the sheet, read row by row: column = frameIndex % frameColumns, row =
	 * frameIndex / frameColumns.
	 */
	int frameIndex;
	/**
	 * Counts idle calls; the idle branch flips frameIndex between 0 and 1 each time the count
	 * reaches 4.
	 */
	int animTick;
	/**
	 * Per-move step counters. Index 0 times jumps, specials 21 to 23 and knockdowns 43 to 46;
	 * index 1 times walks 7 and 9; index 2 times dashes, hits, stun, the block timer and 47. While
	 * any counter is non-zero, setActionFromTable picks nothing new and the idle animation does
	 * not run; canAct follows counters[0] alone.
	 */
	int[] counters = new int[3];

	int moveIndex = 0;
	/**
	 * Set by checkHit and read by performAction to change movement. 1 makes walks 7 and 9 creep 2
	 * pixels and drag the opponent along. 2 reverses the falling drift of jumps 10 and 12. 3 and 4
	 * push this fighter 3 pixels backward during hit moves. 6 stops walks and jump drift. It is
	 * cleared on idle and during stun.
	 */
	int hitType;
	/**
	 * Base pixel step: jumps 10 and 12 drift 6, walks use stepSize - 2 = 4, stun stepSize / 6 = 1,
	 * and knockdowns 43/44 stepSize / 3 = 2.
	 */
	int stepSize = 6;
	

	/**
	 * Current action code. performAction overwrites it with its argument first, and several
	 * branches set it back to STATE_IDLE when their counter runs out, so after a call it shows
	 * whether those moves have finished.
	 */
	public int action;
	/**
	 * Base for the jump arcs: each frame moves by jumpHeight shifted right by an even amount, so
	 * 192 gives 48, 12, 3 and 0 pixels on the way up.
	 */
	int jumpHeight=192;
	int idleTimer=9;
	int bodyHeight = 64;

	/**
	 * Starts at 150, or at 200 when characterId % 3 == 2; checkHit and reactions 45 and 47
	 * subtract from it, and it can go below zero.
	 */
	int health=150;
	/**
	 * Raised by landed or blocked hits in checkHit, with each addition capped at 80, and zeroed
	 * when moves 21, 23 or 25 end.
	 */
	int comboMeter=0;
	/**
	 * True only while counters[0] is 0, and refreshed only by the two idle update methods;
	 * checkHit uses it to tell a grounded opponent from one in a jump or knockdown.
	 */
	public boolean canAct = true;

	int hitCount;
	/**
	 * Canvas shared with the opponent; performAction and checkHit write its key state, effects,
	 * fade and round outcome directly.
	 */
	FightCanvas game;
	/**
	 * Set on a fighter when checkHit starts a hit reaction on it, and for the whole of move 21.
	 * checkHit returns at once when its target is busy, so no new hit lands until the reaction
	 * clears the flag. Stun, 42 and knockdowns that end with health left clear it.
	 */
	boolean busy;
	/**
	 * Set on the first frame of jump 10, 11 or 12 when the opponent's flag is clear; init and
	 * resetRound clear it.
	 */
	public boolean attackLanded = false;
	int comboCount = 0;
	public boolean active;
	/**
	 * Guard flag: set by the block action and by blockIfBackingAway, and cleared when the block
	 * ends, on reset and at the end of reaction 47.
	 */
	boolean isBlocking;

	/**
	 * Starts idle and not busy. Sprite layout, health and ground line stay unset until init runs,
	 * and draw divides by frameColumns, so init must come before any drawing.
	 */
	public Fighter(FightCanvas g) {
	    hitType = 0;

		action =STATE_IDLE;
		game = g;
		busy = false;
		active = true;
		isBlocking = false;
	}

	/**
	 * Splits the sheet into a columns x rows grid of equal cells; for example, a 320 x 240 sheet
	 * with 5 columns and 4 rows gives 64 x 60 cells. columns and rows must be non-zero, and health
	 * and ground line follow characterId % 3.
	 */
	public void init(int maxFrameWidth, int maxFrameHeight, int columns, int rows, int firstFrame, int characterId)
	{
	    this.frameWidth = maxFrameWidth / columns;
	    this.frameHeight = maxFrameHeight / rows;
	    this.frameColumns = columns;
	    this.frameRows = rows;
	    this.frameIndex = firstFrame;
		this.characterId = characterId;

		if (characterId % 3 <= 1) {
			health=150;
			comboMeter=0;
			groundY=178;
		} else if (characterId % 3 == 2) {
			health=200;
			comboMeter=0;
			groundY=168;
		}
		attackLanded = false;

	}

	/**
	 * Puts the fighter back at startX between rounds, with the same heights and health that init
	 * uses: 178 and 150 when characterId % 3 is 0 or 1, 168 and 200 when it is 2. groundY itself
	 * is not touched, so init must have run first. Counters, busy, guard and attackLanded are
	 * cleared so that no move carries over.
	 */
	public void resetRound(int startX){
		switch(characterId%3){
			case 0:
			case 1:
				setPosition(startX,178);
				health=150;
				
				break;
			case 2:
				health=200;
				setPosition(startX,168);
				
				break;
		}
		action = STATE_IDLE;
		frameIndex = 0;
		clearCounters();
		busy = false;
		active = true;
		isBlocking = false;
		attackLanded = false;

	}

	public void setPosition(int posX, int posY)
	{
		this.posX = posX;
		this.posY = posY;
	}

	// Advances the given action by one frame; facing is 0 (to the right) or 1 (to the left)
	public void performAction(int newAction, int facing,Fighter enemy)
	{   
	    // Works on local copies of the position and writes them back once at the end, so each
	    // branch adjusts x and y freely; when a branch changes the enemy's position, it writes it
	    // directly.
	    int tempX = posX;
	    int tempY = posY;
	    this.action = newAction;

	    if (action == STATE_IDLE)
	    {
			// animTick reaches 4 after four calls, is reset to 0 and then bumped to 1 below, so
			// the two idle frames alternate every four calls.
			if (animTick == 4) {
		        frameIndex = (frameIndex == 0) ? 1 : 0;
		        animTick = 0;
		    }
		    animTick++;
	    }
	    else if (action == Fighter.STATE_JUMP)
	    {
	    	// Checked only on the jump's first frame: this fighter's flag is set when the
	    	// opponent's flag is clear.
	    	if(!enemy.attackLanded && counters[0]==0)
	    				attackLanded = true;
	        frameIndex = 10;
	        // Seven-frame arc. Rising frames 0 to 3 subtract 192 >> 2, >> 4, >> 6 and >> 8, which
	        // is 48, 12, 3 and 0. Falling frames 4 to 6 add 3, 12 and 48, so the fighter is back
	        // at its starting height before the landing reset to groundY.
	        if (counters[0] <= 3) {
	            tempY -= (jumpHeight >> (2 * (counters[0] + 1)));
	        } else if (counters[0] >= 4) {
	            tempY += (jumpHeight >> (2 * (7 - counters[0])));
	        }
	        counters[0]++;
	        // Landing: for ids up to 2, the command clears only if key 2 is no longer held,
	        // releasedKey is zeroed, and stance returns to idle unless it is the jump stunt.
	        if (counters[0] >= 7)
	        {
	            frameIndex = 0;
	            counters[0] = 0;
	            tempY = groundY;

				if (characterId<=2) {
					if (game.isKeyFree(2))
						game.command = 0;
					game.releasedKey = 0;
					if (game.stance != FightCanvas.ACTION_JUMP_STUNT)
						game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if (action == 10)
	    {
	    	// Sideways jump toward smaller x, with the same arc and timing as the straight jump
	    	// plus a stepSize drift each frame, clamped at -10 when facing 0 and -25 when facing
	    	// 1. hitType 6 stops the drift when facing 0, and hitType 2 turns the falling drift
	    	// into +5 when facing 1.
	    	if(!enemy.attackLanded && counters[0]==0)
	    				attackLanded = true;
	        frameIndex = 10;
	        if (counters[0] <= 3)
	        {	        	
	        	tempY -= (jumpHeight >> (2 * (counters[0] + 1)));
	            if (facing == 0) {
	                if (hitType != 6) tempX = Math.max(tempX - stepSize, -10);
	            }
	            else if (facing == 1) {
	            	tempX = Math.max(tempX - stepSize, -25);
	            }
				
	        }
				
	        else if (counters[0] >= 4) 
	        {
	            tempY += (jumpHeight >> (2 * (7 - counters[0])));
	            if (facing == 0) {
	                if (hitType != 6) tempX = Math.max(tempX - stepSize, -10);
	            } else if (facing == 1) {
					if(hitType!=2)
	                tempX = Math.max(tempX - stepSize, -25);
					else
					tempX+=5;
	            }
	        }
	        counters[0]++;
	        if (counters[0] >= 7)
	        {
	            frameIndex = 0;
	            counters[0] = 0;
	            tempY = groundY ;

				// Same landing as the straight jump, except that the command clears when key 1 is
				// released and stance is kept for the left-leap stunt.
				if (characterId<=2) {
					if (game.isKeyFree(1))
						game.command = 0;
					game.releasedKey = 0;

					if (game.stance != FightCanvas.ACTION_LEAP_LEFT_STUNT) {
						game.stance = Fighter.STATE_IDLE;
					}
				}
	        }
	    }
	    else if (action == 12)
	    {
	    	// Mirror of action 10 toward larger x, clamped at 110 when facing 1 and 130 when
	    	// facing 0; while falling with facing 0, hitType 2 pulls back 5 pixels instead.
	    	if(!enemy.attackLanded && counters[0]==0)
	    		attackLanded = true;
	        frameIndex = 10;
	        if (counters[0] <= 3)
	        {	        	
	        	tempY -= (jumpHeight >> (2 * (counters[0] + 1)));
	            if (facing == 1) {
					if(hitType!=6)
	                tempX = Math.min(tempX + stepSize, 110);}
	            else if (facing == 0) {
	            	tempX = Math.min(tempX + stepSize, 130); 
	            }
				
	        }
				
	        else if (counters[0] >= 4) 
	        {
	            tempY += (jumpHeight >> (2 * (7 - counters[0])));
	            if (facing == 1) {
					if(hitType!=6)
	                tempX = Math.min(tempX + stepSize, 110);
	            } else if (facing == 0) {
					if(hitType!=2)
	                tempX = Math.min(tempX + stepSize, 130);
					else
					tempX-=5;
	            }
	        }
	        counters[0]++;
	        if (counters[0] >= 7)
	        {
	            frameIndex = 0;
	            counters[0] = 0;
	            tempY = groundY ;

				// Landing releases on key 3 and keeps stance for the right-leap stunt.
				if (characterId<=2) {
					if (game.isKeyFree(3))
						game.command = 0;
					game.releasedKey = 0;
					
				
				if (game.stance != FightCanvas.ACTION_LEAP_RIGHT_STUNT) {
					game.stance = Fighter.STATE_IDLE;
				}
			}
	        }
	    }
	    else if (action == 7)
	    {
	        // Walk toward smaller x over 7 frames at 4 pixels a frame. For characterId % 3 == 0,
	        // counters[1] / 2 + 1 gives frames 1,1,2,2,3,3,4; the others use % 3 and cycle
	        // 0,0,1,1,2,2,0.
	        if (characterId % 3 == 0) {
	            frameIndex = (counters[1] / 2) + 1;
	        } else if (characterId % 3 >= 1) {
	            frameIndex = (counters[1] / 2) % 3;
	        }

	        if (facing == 0) {
	            if (hitType != 6) tempX = Math.max(tempX - (stepSize - 2), -10);
	        } else if (facing == 1) {
	            // With hitType 1, which checkHit sets when the opponent is at least 18 pixels
	            // ahead, the step shrinks to 2 and the opponent is shifted the same 2 pixels,
	            // clamped at -10.
	            if (hitType != 1) {
	                tempX = Math.max(tempX - (stepSize - 2), -25);}
	            else if(hitType == 1){
	                tempX = Math.max(tempX - 2, -25);
					enemy.posX=Math.max(enemy.posX - 2, -10);
				}
	        }

	        counters[1]++;
	        if (counters[1] >= 7) {
	            frameIndex = 1;
	            counters[1] = 0;

	            // After 7 frames counters[1] restarts; ids up to 2 clear the command only once key
	            // 4 is free, and otherwise leave it set.
	            if (characterId <= 2) {
			if (game.isKeyFree(4))
				game.command = 0;
			game.releasedKey = 0;
				}
	        }

	    }
	    else if (action == 9)
	    {
	        // Walk toward larger x, mirroring action 7 with limits of 110 and 130; unlike action
	        // 7, it checks key 6 and leaves releasedKey alone.
	        if (characterId % 3 == 0) {
	            frameIndex = (counters[1] / 2) + 1;
	        } else if (characterId % 3 >= 1) {
	            frameIndex = (counters[1] / 2) % 3;
	        }

	        if (facing == 1) {
	            if (hitType != 6) tempX = Math.min(tempX + (stepSize - 2), 110);
	        } else if (facing == 0) {
	            if (hitType != 1) {
	                tempX = Math.min(tempX + (stepSize - 2), 130);}
					else if(hitType == 1){
	                tempX = Math.min(tempX + 2, 130);
					enemy.posX=Math.min(enemy.posX + 2, 110);
				}
	        }

	        counters[1]++;
	        if (counters[1] >= 7) {
	            frameIndex = 1;
	            counters[1] = 0;
	            if (characterId <= 2) {
					if (game.isKeyFree(6))
					game.command = 0;
				}
	        }

	    }
	    else if(action == 1){
	    	// Dash of 5 frames at 8 pixels each toward smaller x (40 in all, stopping at -25); ids
	    	// up to 2 then drop command and stance without checking any key.
	    	frameIndex = 15;
			tempX = Math.max(tempX-8, -25);
				

	        counters[2]++;

	        if(counters[2] >= 5) {
	            frameIndex = 1;
	            counters[2] = 0;
				if (characterId<=2) {
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if(action == 3){
	    	// Counterpart of action 1 toward larger x, stopping at 130.
	    	frameIndex = 15;
			tempX = Math.min(tempX+8, 130);
				

	        counters[2]++;

	        if(counters[2] >= 5){
	            frameIndex = 1;
	            counters[2] = 0;
				if (characterId<=2){
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if(action == 4){
			// Hop over 4 frames at 12 pixels each toward -10. y rises 12 on frame 1 and drops 8 on
			// frame 2, and the last frame snaps y to groundY, so the 4-pixel difference does not
			// remain.
			frameIndex = 1;
			if(counters[2] == 1) tempY -= 12;
			else if(counters[2] == 2) tempY += 8;

			tempX = Math.max(tempX - 12, -10);


	        counters[2]++;

	        if(counters[2] >= 4) {
	            tempY = groundY;
		    frameIndex = 0;
		    idleTimer=9;
		    counters[2] = 0;
				if (characterId<=2) {
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if(action == 6){
		// Mirror of action 4 toward larger x, capped at 110.
		frameIndex = 1;
			if(counters[2] == 1) tempY -= 12;
			else if(counters[2] == 2) tempY += 8;
		
		tempX = Math.min(tempX + 12, 110);


	        counters[2]++;

	        if(counters[2] >= 4) {
	            tempY = groundY;
		    frameIndex = 0;
		    idleTimer=9;
		    counters[2] = 0;
				if (characterId<=2) {
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if (action == Fighter.STATE_HIT)
	    {
	        // Three-frame hit move; only characterId % 3 == 1 animates it, through frames 5, 6 and
	        // 7. checkHit resolves the hit itself, and the hitType 3 it sets on contact pushes
	        // this fighter 3 pixels backward each frame.
	        if (characterId % 3 == 0) {
	            frameIndex = 5;
	        } else if (characterId % 3 == 1) {
	            frameIndex = 5 + counters[2];
	        } else if (characterId % 3 == 2) {
	            frameIndex = 5;
	        }

	        if (hitType == 3) {
	            if (facing == 0 && tempX > -10) tempX -= 3;
	            else if (facing == 1 && tempX < 110) tempX += 3;
	        }

	        counters[2]++;
	        // Ends without resetting action, so action stays 13 until a later call passes a new
	        // one; ids up to 2 clear the command.
	        if (counters[2] >= 3) {
	            counters[2] = 0;
	            frameIndex = 0;

				if (characterId<=2) {
					game.command = 0;					
				}
	        }
	    }
	    else if (action == 14)
	    {
	        // Six-frame move: the frame depends on characterId % 3 during frames 0 to 4 and keeps
	        // its last value on frame 5. Without hitType 3, the fighter edges forward 1 pixel on
	        // frames 0 to 3; checkHit counts it as a hit only while counters[2] <= 4.
	        if (counters[2] <= 4) {
	            if (characterId % 3 == 0) {
	                frameIndex = 7;
	            } else if (characterId % 3 == 1) {
	                frameIndex = (counters[2] >= 2) ? 7 : 10;
	            } else if (characterId % 3 == 2) {
	                frameIndex = (counters[2] >= 1) ? 7 : 6;
	            }
	        }

	        if (hitType == 3) {
	            if (facing == 0 && tempX > -10) tempX -= 3;
	            else if (facing == 1 && tempX < 110) tempX += 3;
	        } else if (counters[2] <= 3) {
	            if (facing == 0) tempX = Math.min(tempX + 1, 130);
	            else if (facing == 1) tempX = Math.max(tempX - 1, -25);
	        }

	        counters[2]++;
	        if (counters[2] >= 6) {
	            frameIndex = 0;
	            counters[2] = 0;
				if (characterId<=2)
					game.command = 0;
	        }
	    }
	    else if (action == 15)
	    {

	        // Six-frame move. When characterId % 3 == 1, it rises 2 pixels per frame from groundY
	        // and edges forward 1 pixel, while hitType 4 pushes back 3. checkHit lands it only
	        // from counters[2] >= 1, and the final frame snaps y back to groundY.
	        if (characterId % 3 == 0)
	        {
	            frameIndex = (counters[2] >= 1) ? 8 : 6;
	        }
	        else if(characterId%3==1)
	        {
	            frameIndex = 8;
	            tempY = groundY - 2 * counters[2];
	            if (facing == 0) tempX = Math.min(tempX + 1, 130);
	            else if (facing == 1) tempX = Math.max(tempX - 1, -25);
	        }
			if(characterId%3==2)
				frameIndex = 8;
	        if (hitType == 4) {
	            if (facing == 0 && tempX > -10) tempX -= 3;
	            else if (facing == 1 && tempX < 110) tempX += 3;
	        }

	        counters[2]++;
	        if (counters[2] >= 6) {
	            frameIndex = 0;
	            counters[2] = 0;
	            if (characterId <= 2) {
			game.command = 0;
	            }
	            tempY = groundY ;
	        }

	    }
	    else if (action == 16)
	    {
	        // Holds frame 19 with no counter, so it lasts until a different action is passed in.
	        frameIndex = 19;
	    }
	    else if (action == 17)
	    {
	        // Frame 11 with no timer; while counters[0] is 0, ids up to 2 reset stance to idle.
	        // checkHit decides this move by a height test rather than a timing window.
	        frameIndex = 11;
	        if(counters[0]==0){
			if(characterId<=2)
	        game.stance = Fighter.STATE_IDLE;
	        }
	    }
	    else if (action == 18)
	    {
	        // Five frames moving forward 8 pixels each; on a clean hit, checkHit sends the target
	        // into knockdown 44 at counters[0] = 3.
	        frameIndex = 16;

	        if (facing == 0) tempX = Math.min(tempX + 8, 130);
	        else if (facing == 1) tempX = Math.max(tempX - 8, -25);

	        counters[2]++;

	        if (counters[2] >= 5) {
	            frameIndex = 1;
	            counters[2] = 0;

			if ( characterId <= 2) {
			    game.command = 0;
			    game.stance = Fighter.STATE_IDLE;
			}
	        }
	    }
	    else if(action == 19)
	    {
	        // Seven frames on frame 9 without moving, then back to idle.
	        frameIndex = 9;
	        counters[2]++;

	        if (counters[2] >= 7) {
	            counters[2] = 0;
	            frameIndex = 0;

	            action = STATE_IDLE;

			if (characterId <=2) {
			    game.command = 0;
			    game.stance = Fighter.STATE_IDLE;
			}
	        }
	    }
	    else if(action == 20){
	        // Projectile move over 16 frames. Frames 0 to 4 wind up. Frames 5 to 15 place effect
	        // 10 + facing 20 pixels further each frame, from 0 to 200 pixels ahead and 20 above
	        // posY. checkHit moves its hitbox by the same 20 * (counters[2] - 5).
	        if(counters[2] <= 4) {
	            frameIndex = 6;
	        } else if(counters[2] >= 5) {
	            frameIndex = 7;

	            if (facing == 0) {
	            	game.setSpecialEffect(10 + facing, posX + (20 * (counters[2] - 5)), posY - 20);
	            } else if (facing == 1) {
	                game.setSpecialEffect(10 + facing, posX - (20 * (counters[2] - 5)), posY - 20);
	            }
	        }

	        counters[2]++;
	        if (counters[2] >= 16) {
	            frameIndex = 0;
	            counters[2] = 0;
	            action = STATE_IDLE;
		 
				if (characterId<=2){
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
				action = STATE_IDLE;
				// A type of -1 is passed once the 16 frames are over.
				game.setSpecialEffect(-1,0,0);
	        }
	    }
	    else if (action == 21)
	    {
	        // Rush move over 20 frames. This fighter is marked busy for its whole length, so the
	        // opponent's checkHit returns at once. Frames 0 to 3 wind up in place. From frame 4
	        // the per-frame step runs 5, then 9, 7, 5 and 4 across four phases, 100 pixels in
	        // total (5 + 4*9 + 4*7 + 3*5 + 4*4).
	        int tempStepSize = 0;
	        busy = true;
	        if (counters[0] <= 3) {
	            frameIndex = 6;
	        } else if (counters[0] == 4) {
	            frameIndex = 16;
	            tempStepSize = 5;
	        } else if (counters[0] >= 5 && counters[0] <= 8) {
	            frameIndex = 4;
	            if (facing == 0) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            else if (facing == 1) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            // Each phase writes its index, 0 to 3, into this fighter's effectFrames slot,
	            // characterId / 3, beside an effect placed at the fighter's own position.
	            game.effectFrames[characterId / 3] = 0;
	            tempStepSize = 9;
	        } else if (counters[0] >= 9 && counters[0] <= 12) {
	            frameIndex = 4;
	            if (facing == 0) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            else if (facing == 1) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            game.effectFrames[characterId / 3] = 1;
	            tempStepSize = 7;
	        } else if (counters[0] >= 13 && counters[0] <= 15) {
	            frameIndex = 4;
	            if (facing == 0) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            else if (facing == 1) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            game.effectFrames[characterId / 3] = 2;
	            tempStepSize = 5;
	        } else if (counters[0] >= 16 && counters[0] <= 19) {
	            frameIndex = 16;
	            if (facing == 0) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            else if (facing == 1) {
	                game.setSpecialEffect(facing + characterId, tempX, tempY - 20 );
	            }
	            game.effectFrames[characterId / 3] = 3;
	            tempStepSize = 4;
	        }

	        if (facing == 0) {
	            tempX = Math.min(tempX + tempStepSize, 130);
	        } else if (facing == 1) {
	            tempX = Math.max(tempX - tempStepSize, -25);
	        }

	        counters[0]++;
	        if (counters[0] >= 20) {
	            frameIndex = 1;
	            counters[0] = 0;
	            busy = false;
	            action = STATE_IDLE;
	            comboMeter = 0;

				if (characterId<=2) {
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if (action == 22)
	    {
	        // Eight-frame leap: frames 0 to 3 rise 10 and move 10, and frames 4 to 7 fall 10 and
	        // move 15, so y ends where it began and x covers up to 100 pixels.
	        int tempStepSize = 0;

			if(counters[0] <= 3)
			{
				frameIndex = 8;
				tempStepSize = 10;
				tempY -= 10;

			}
			else if(counters[0] >= 4)
			{
				frameIndex = 11;
				tempStepSize = 15;
				tempY += 10;
			}


	        if(facing == 0)
	            tempX = Math.min(tempX + tempStepSize, 130);
	        else if (facing == 1)
	            tempX = Math.max(tempX - tempStepSize, -25);

	        counters[0]++;

	        if(counters[0] >= 8)
	        {
	            frameIndex = 0;
	            counters[0] = 0;
	            action = STATE_IDLE;

	            if (characterId<=2) {
					game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if (action == 23)
	    {
	        // Move lasting 24 frames. Frames 0 to 3 wind up on frames 5,5,6,6 (5 + (counters[0] >>
	        // 1)). Frames 4 to 5 rise 3 and move 3, frames 6 to 16 rise 5 and move 4, and frames
	        // 17 to 23 fall 10 and move 10 but stop at groundY.
	        int tempStepSize = 0;


	        if(counters[0] <= 3)
	        {
	            frameIndex = 5 + (counters[0] >> 1);
	        }
	        else if (counters[0] >= 4 && counters[0] <= 5)
	        {
	            frameIndex = 8;
	            tempStepSize = 3;
	            tempY -= 3;

	        }
	        else if (counters[0] >= 6 && counters[0] <= 16)
	        {
	            // Java's % keeps the sign, so counters 6 and 7 give -2 and -1, match no case, and
	            // keep the previous frame 8; counters 8 to 16 cycle through frames 6, 4 and 16.
	            if((counters[0] - 8) % 3 == 0)
	                frameIndex = 6;
	            else if ((counters[0] - 8) % 3 == 1)
	                frameIndex = 4;
	            else if ((counters[0] - 8) % 3 == 2)

	                frameIndex = 16;

	            tempStepSize = 4;
	            tempY -= 5;

	        }
	        else if (counters[0] >= 17 && counters[0] <= 23)
	        {
	            frameIndex = 11;
	            tempStepSize = 10;
	            // The total rise is 2*3 + 11*5 = 61 pixels and the seven falling frames can drop
	            // 70, so the clamp lands the fighter on groundY before frame 24.
	            tempY = (tempY + 10 <= groundY) ? tempY + 10 : groundY;

	        }


	        if(facing == 0)
				tempX = Math.min(tempX + tempStepSize, 130);
	        else if (facing == 1)
				tempX = Math.max(tempX - tempStepSize, -25);

	        counters[0]++;

	        if(counters[0] >= 24)
	        {
	            tempY = groundY;
	        	frameIndex = 0;
	            counters[0] = 0;
	            action = STATE_IDLE;
	            comboMeter = 0;

			if (characterId<=2){
				game.command = 0;
					game.stance = Fighter.STATE_IDLE;
				}
	        }
	    }
	    else if (action == 24)
	    {
	        // Ten frames moving 8 pixels forward each, with effect facing + 5 placed 20 pixels
	        // ahead of the position held before this frame's move; checkHit puts the target into
	        // reaction 47.
	        frameIndex = 15;
	        if (facing == 0) tempX = Math.min(tempX + 8, 130);
	        else if (facing == 1) tempX = Math.max(tempX - 8, -25);

			if (facing == 0)
				game.setSpecialEffect(facing + 5, posX + 20, posY );
			else if (facing == 1)
				  game.setSpecialEffect(facing + 5, posX - 20, posY );


			  counters[2]++;

	        if(counters[2] >= 10) {
			frameIndex = 1;
			counters[2] = 0;
			action = STATE_IDLE;

			if (characterId <= 2) {
				game.command = 0;
				game.stance = Fighter.STATE_IDLE;
			}
	        }
	    }
	   else if (action == 25)
	   {
	        // Eleven frames at 8 pixels forward each (88 in all), showing frame 4 on frames 2 to
	        // 7; comboMeter is cleared when the move ends.
	        if(counters[2] <= 1) {
	            frameIndex = 15;

	        } else if(counters[2] >= 2 && counters[2] <= 7) {
	            frameIndex = 4;
	        } else if(counters[2] >= 8 && counters[2] <= 10) {
	            frameIndex = 15;
	        }

	        
	        if (facing == 0) tempX = Math.min(tempX + 8, 130);
	        else if (facing == 1) tempX = Math.max(tempX - 8, -25);

	        

	        counters[2]++;

	        if(counters[2] >= 11) {
	            frameIndex = 1;
	            counters[2] = 0;
	            action = STATE_IDLE;
	            comboMeter = 0;

			if (characterId <= 2){
				game.command = 0;
				game.stance = Fighter.STATE_IDLE;
			}
	        }
	    }
	    else if (action == Fighter.STATE_BLOCK) {
	        // Guard pose. Ids 3 and above hold it for 20 frames counted on counters[2]. Ids up to
	        // 2 have no timer and hold it until the key for their facing is free: 4 when facing 0,
	        // 6 when facing 1.
	        isBlocking = true;
	        frameIndex = 14;

	        if (characterId >= 3) {
	            counters[2]++;
	            if (counters[2] >= 20) {
	                counters[2] = 0;
	                frameIndex = 0;
	                isBlocking = false;
	                action = STATE_IDLE;
	            }
	        } 
	        else if (characterId <= 2) {
	            if (facing == 0) {
	                if (game.isKeyFree(4)) {
	                    game.command = 0;
	                    frameIndex = 0;
	                    isBlocking = false;
	                    action = STATE_IDLE;
	                }
	            } else if (facing == 1) {
	                if (game.isKeyFree(6)) {
	                    game.command = 0;
	                    frameIndex = 0;
	                    isBlocking = false;
	                    action = STATE_IDLE;
	                }
	            }
	        }
	    }
	    else if (action == Fighter.STATE_STUN) {
	        // Reaction to STATE_HIT hits. The effect is placed once, on counters[2] == 1, 15
	        // pixels further right when facing 1, and hitType is cleared from that frame on.
	        frameIndex = 17;

	        if (facing == 1) {
	            tempX = Math.min(tempX + stepSize / 6, 110);
	        } else if (facing == 0) {
	            tempX = Math.max(tempX - stepSize / 6, -10);
	        }

	        if (counters[2] >= 1) {
	            if (counters[2] == 1) {
	                if (facing == 1) {
	                    game.setEffect(0, posX + 15, posY - 15);
	                } else if (facing == 0) {
	                    game.setEffect(0, posX, posY - 15);
	                }
	            }

	            hitType = 0;
	        }

	        counters[2]++;
	        if (counters[2] >= 3) {
	            clearCounters();
	            busy = false;
	            action = STATE_IDLE;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    else if (action == 42) {
	        // Reaction set by checkHit for moves 14, 17, 20, 21 and 22: six frames of 2-pixel push
	        // with effect 2 on counters[2] == 2.
	        frameIndex = 18;

	        if (facing == 1) {
	            tempX = Math.min(tempX + 2, 110);
	        } else if (facing == 0) {
	            tempX = Math.max(tempX - 2, -10);
	        }

	        if (counters[2] == 2) {
	            if (facing == 1) {
	                game.setEffect(2, posX + 20, posY - 10);
	            } else if (facing == 0) {
	                game.setEffect(2, posX, posY - 10);
	            }
	        }

	        counters[2]++;
	        if (counters[2] >= 6) {
	            clearCounters();
	            busy = false;
	            action = STATE_IDLE;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    else if (action == 43) {
	        // Knockdown from move 15. Frames 0 to 2 stand, with effect 2 on frame 2. Frames 3 to 6
	        // rise 48, 12, 3 and 0 (jumpHeight >> 2(c - 2)), and frames 7 to 9 fall 3, 12 and 48.
	        // Frame 10 matches no case, and frames 11 to 17 lie at y 185. Each rising or falling
	        // frame moves the fighter back stepSize / 3 = 2 pixels.
	        if (counters[0] <= 2) {
	            frameIndex = 17;
	        } else if (counters[0] >= 3 && counters[0] <= 6) {
	            frameIndex = 17;
	            tempY -= (jumpHeight >> (2 * (counters[0] - 2)));
	            if (facing == 1) {
	                tempX = Math.min(tempX + stepSize / 3, 110);
	            } else if (facing == 0) {
	                tempX = Math.max(tempX - stepSize / 3, -10);
	            }
	        } else if (counters[0] >= 7 && counters[0] <= 9) {
	            frameIndex = 12;
	            tempY += (jumpHeight >> (2 * (10 - counters[0])));
	            if (facing == 1) {
	                tempX = Math.min(tempX + stepSize / 3, 110);
	            } else if (facing == 0) {
	                tempX = Math.max(tempX - stepSize / 3, -10);
	            }
	        } else if (counters[0] >= 11 && counters[0] <= 17) {
	            frameIndex = 13;
	            tempY = 185;
	        }

	        if (counters[0] == 2) {
	            if (facing == 1) {
	                game.setEffect(2, posX + 20, posY - 10);
	            } else if (facing == 0) {
	                game.setEffect(2, posX, posY - 10);
	            }
	        }

	        counters[0]++;
	        // At frame 18, a fighter with health left stands up at groundY. Otherwise the round is
	        // scored: when an id up to 2 falls, rightOutcome gains 2 and leftOutcome loses 1, and
	        // the reverse happens for ids 3 and above. stateCounter is then set to 26, which the
	        // idle update treats as keys consumed.
	        if (counters[0] >= 18) {
	            if (health > 0) {
	                busy = false;
	                frameIndex = 0;
	                tempY = groundY;
	            } else if (health <= 0) {
	                if (characterId <= 2) {
	                    game.rightOutcome += 2;
	                    game.leftOutcome--;
	                } else if (characterId >= 3) {
	                    game.rightOutcome--;
	                    game.leftOutcome += 2;
	                }
	                game.stateCounter = 26;
	            }

	            clearCounters();
	            action = STATE_IDLE;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    else if (action == 44) {
	        // Same arc and ending as 43, but with no branch for frames 0 to 2. checkHit enters it
	        // with counters[0] at 3 or 4; starting at 4 skips the 48-pixel first rise, so the rise
	        // is 12, 3 and 0.
	        if (counters[0] >= 3 && counters[0] <= 6) {
	            frameIndex = 17;
	            tempY -= (jumpHeight >> (2 * (counters[0] - 2)));
	            if (facing == 1) {
	                tempX = Math.min(tempX + stepSize / 3, 110);
	            } else if (facing == 0) {
	                tempX = Math.max(tempX - stepSize / 3, -10);
	            }
	        } else if (counters[0] >= 7 && counters[0] <= 9) {
	            frameIndex = 12;
	            tempY += (jumpHeight >> (2 * (10 - counters[0])));
	            if (facing == 1) {
	                tempX = Math.min(tempX + stepSize / 3, 110);
	            } else if (facing == 0) {
	                tempX = Math.max(tempX - stepSize / 3, -10);
	            }
	        } else if (counters[0] >= 11 && counters[0] <= 17) {
	            frameIndex = 13;
	            tempY = 185;
	        }

	        counters[0]++;
	        if (counters[0] >= 18) {
	            if (health > 0) {
	                busy = false;
	                frameIndex = 0;
	                tempY = groundY;
	                action = STATE_IDLE;
	            } else if (health <= 0) {
	                frameIndex = 13;
	                if (characterId <= 2) {
	                    game.rightOutcome += 2;
	                    game.leftOutcome--;
	                } else if (characterId >= 3) {
	                    game.rightOutcome--;
	                    game.leftOutcome += 2;
	                }
	                game.stateCounter = 26;
	            }

	            clearCounters();
	            action = STATE_IDLE;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    else if (action == 45) {
	        // Held reaction from move 23, which copies the attacker's counters[0] so that both
	        // moves run in step. From frame 0 it costs 30 health: 1 on each of frames 0 to 5, 3 on
	        // each even frame from 6 to 16, and 6 on frame 18. The fighter rises 2 per frame until
	        // frame 16, drops 12 per frame on frames 17 to 20, and lies at 185 from 21 to 29.
	        frameIndex = 17;
	        int tempStepSize = 0;

	        if (counters[0] >= 0 && counters[0] <= 1) {
	            health--;
	            if (counters[0] == 1) {
	                if (facing == 0) {
	                    game.setEffect(0, posX, posY - 8);
	                } else if (facing == 1) {
	                    game.setEffect(0, posX + 15, posY - 8);
	                }
	            }
	        } else if (counters[0] >= 2 && counters[0] <= 5) {
	            health--;
	            tempY -= 2;
	            tempStepSize = 3;

	            if (counters[0] == 3) {
	                if (facing == 0) {
	                    game.setEffect(2, enemy.posX, posY);
	                } else if (facing == 1) {
	                    game.setEffect(2, enemy.posX + 20, posY);
	                }
	            }
	        } else if (counters[0] >= 6 && counters[0] <= 16) {
	            tempY -= 2;
	            tempStepSize = 4;

	            if ((counters[0] - 6) % 2 == 0) {
	                // posX - 35 places this effect to the left of the fighter whichever way it
	                // faces.
	                game.setEffect(1, posX - 35, posY - 25);
	                health -= 3;
	            }
	        } else if (counters[0] >= 17 && counters[0] <= 20) {
	            tempY += 12;
	            tempStepSize = 7;

	            if (counters[0] == 18) {
	                game.setEffect(1, posX - 35, posY - 25);
	                health -= 6;
	            }
	        } else if (counters[0] >= 21 && counters[0] <= 29) {
	            frameIndex = 13;
	            tempY = 185;
	        }

	        if (facing == 1) {
	            tempX = Math.min(tempX + tempStepSize, 110);
	        } else if (facing == 0) {
	            tempX = Math.max(tempX - tempStepSize, -10);
	        }

	        // redFlash is on for every third frame up to 20 (0, 3, 6 up to 18) and off otherwise,
	        // so it always ends off.
	        if (counters[0] % 3 == 0 && counters[0] <= 20) {
	            game.redFlash = true;
	        } else {
	            game.redFlash = false;
	        }

	        counters[0]++;
	        if (counters[0] >= 30) {
	            if (health > 0) {
	                busy = false;
	                frameIndex = 0;
	                tempY = groundY;
	                action = STATE_IDLE;
	            } else if (health <= 0) {
	                frameIndex = 13;

	                if (characterId <= 2) {
	                    game.rightOutcome += 2;
	                    game.leftOutcome--;
	                } else if (characterId >= 3) {
	                    game.rightOutcome--;
	                    game.leftOutcome += 2;
	                }
	                game.stateCounter = 26;
	            }

	            clearCounters();
	            action = STATE_IDLE;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    else if (action == 46) {
	        if (counters[0] <= 2) {
	            frameIndex = 17;
	        } else if (counters[0] >= 3 && counters[0] <= 6) {
	            frameIndex = 17;
	            // Final knockdown once health has reached 0: a lower arc based on 128 (up 32, 8,
	            // 2, 0; down 2, 8, 32) at full stepSize, and frame 18 scores the round without
	            // checking health.
	            tempY -= (128 >> (2 * (counters[0] - 2)));
	            if (facing == 1) {
	                tempX = Math.min(tempX + stepSize, 110);
	            } else if (facing == 0) {
	                tempX = Math.max(tempX - stepSize, -10);
	            }
	        } else if (counters[0] >= 7 && counters[0] <= 9) {
	            frameIndex = 12;
	            tempY += (128 >> (2 * (10 - counters[0])));
	            if (facing == 1) {
	                tempX = Math.min(tempX + stepSize, 110);
	            } else if (facing == 0) {
	                tempX = Math.max(tempX - stepSize, -10);
	            }
	        } else if (counters[0] >= 11 && counters[0] <= 17) {
	            frameIndex = 13;
	            tempY = 185;
	        }

	        counters[0]++;
	        if (counters[0] >= 18) {
	            frameIndex = 13;

	            if (characterId <= 2) {
	                game.rightOutcome += 2;
	                game.leftOutcome--;
	            } else if (characterId >= 3) {
	                game.rightOutcome--;
	                game.leftOutcome += 2;
	            }
	            game.stateCounter = 26;

	            clearCounters();
	            action = STATE_IDLE;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    else if (action == 47) {
	        frameIndex = 17;

	        // Reaction from move 24 over 35 frames on counters[2]. Frames 2 to 8 raise the canvas
	        // fade by 32 per frame, capped at 255, which reaches 224 after seven steps from 0.
	        // Frames 9 to 23 take 6 health each at five effect offsets, 90 in all. Frames 24 to 34
	        // reset the fade and lay the fighter at y 185.
	        if (counters[2] >= 2 && counters[2] <= 8) {
	            game.fadeInActive = true;
	            game.fadeAlpha = Math.min(game.fadeAlpha + 32, 255);
	        } else if (counters[2] >= 9 && counters[2] <= 11) {
	            game.setEffect(2, posX + 20, posY - 10);
	            health -= 6;
	        } else if (counters[2] >= 12 && counters[2] <= 14) {
	            game.setEffect(2, posX - 5, posY - 15);
	            health -= 6;
	        } else if (counters[2] >= 15 && counters[2] <= 17) {
	            game.setEffect(2, posX, posY + 5);
	            health -= 6;
	        } else if (counters[2] >= 18 && counters[2] <= 20) {
	            game.setEffect(2, posX + 9, posY - 20);
	            health -= 6;
	        } else if (counters[2] >= 21 && counters[2] <= 23) {
	            game.setEffect(2, posX - 10, posY);
	            health -= 6;
	        } else if (counters[2] >= 24 && counters[2] <= 34) {
	            game.fadeInActive = false;
	            game.fadeAlpha = 0;
	            frameIndex = 13;
	            tempY = 185;
	        }

	        counters[2]++;
	        if (counters[2] >= 35) {
	            if (health > 0) {
	                busy = false;
	                frameIndex = 0;
	                tempY = groundY;
	                action = STATE_IDLE;
	            } else if (health <= 0) {
	                frameIndex = 13;
	                if (characterId <= 2) {
	                    game.rightOutcome += 2;
	                    game.leftOutcome--;
	                } else if (characterId >= 3) {
	                    game.rightOutcome--;
	                    game.leftOutcome += 2;
	                }

	                game.stateCounter = 26;
	            }

	            clearCounters();
	            action = STATE_IDLE;
	            // The guard is dropped here as well, since checkHit starts 47 without testing
	            // isBlocking.
	            isBlocking = false;

	            if (characterId <= 2) {
	                game.command = 0;
	                game.stance = Fighter.STATE_IDLE;
	            }
	        }
	    }
	    // Single write-back of the position computed by whichever branch ran; an action code with
	    // no branch leaves the position unchanged.
	    setPosition(tempX, tempY);
	}

	/**
	 * Idle upkeep that drives the canvas key state. canAct follows counters[0]. Keys count as
	 * consumed while a counters[0] or counters[2] move runs or once stateCounter reaches 26, and
	 * then counters[1] is reset so that a walk cannot continue under another move. The idle
	 * animation plays, with hitType cleared, only when the command is 0 and every counter is 0.
	 */
	public void updateIdle(Fighter enemy, int facing) {
		if(counters[0]==0)
			canAct = true;
		else
			canAct = false;
		if(counters[0]== 0 && counters[2]== 0 && game.stateCounter<26)
			game.keyConsumed = false;
		else if(counters[0]!= 0 || counters[2]!=0 || game.stateCounter>=26){
			game.keyConsumed = true;
			counters[1]=0;
		}
	    if(game.command == 0 && counters[0] == 0 && counters[1] == 0 && counters[2] == 0) {
			performAction(Fighter.STATE_IDLE, facing, enemy);
			hitType = 0;
			action = STATE_IDLE;
	    }
	}


	/**
	 * Same upkeep without any canvas key state: counters[1] is reset during other moves, and the
	 * idle animation runs only while health is above 0, so a fighter at 0 health keeps its last
	 * frame.
	 */
	public void updateOpponentIdle(Fighter enemy,int facing) {
		if(counters[0]==0)
			canAct = true;
		else
			canAct = false;
		if(counters[0]!= 0 || counters[2]!=0){
			counters[1]=0;
		}
	    if(counters[0] == 0 && counters[1] == 0 && counters[2] == 0 && health>0) {
			performAction(Fighter.STATE_IDLE, facing, enemy);
			hitType = 0;
			action = STATE_IDLE;
	    }
	}

	/**
	 * Shifts x by -moveX and clamps only on the side it moves toward: moveX -5 from 108 gives 113,
	 * capped to 110, and moveX 5 from -8 gives -13, raised to -10. A non-zero moveY sets y to
	 * groundY - yOffset + moveY, while 0 keeps the current y.
	 */
	public void moveTo(int moveX, int moveY, int yOffset) {
		int tempX = posX - moveX;
		int tempY = posY;

		if (moveX < 0) tempX = (tempX <= 110) ? tempX : 110;
		else if (moveX > 0) tempX = (tempX >= -10) ? tempX : -10;

		if (moveY != 0) {
			tempY = groundY - yOffset + moveY;
		}

		setPosition(tempX, tempY);
	}

	/**
	 * Draws the current cell by clipping to a frameWidth x frameHeight box whose bottom-left
	 * corner is (posX, posY) and shifting the whole sheet so that the cell falls in it. With 5
	 * columns and frameIndex 7 (column 2, row 1), the sheet is drawn at posX - 2*frameWidth, posY
	 * - 2*frameHeight. The clip is then reset to the full screen.
	 */
	public void draw(Graphics g, Image sheet)
	{
	    int row = 0;
	    int col = 0;

	    
	        col = frameIndex % frameColumns;
	        row = frameIndex / frameColumns;

	    int srcX = (posX - (col * frameWidth));
	    int srcY = (posY - ((row + 1) * frameHeight));
	    g.setClip(posX, posY - frameHeight, frameWidth, frameHeight);
	    g.drawImage(sheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);
	    g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight);
	}
/**
 * Same as draw for flip 0; flip 1 draws the cell mirrored, and any other value draws nothing.
 */
public void drawTiled(Graphics g, Image sheet, int flip)
{
    int row = 0;
    int col = 0;

    col = frameIndex % frameColumns;
    row = frameIndex / frameColumns;
	



    int srcX = (posX - (col * frameWidth));
    int srcY = (posY - ((row + 1) * frameHeight));

	// Mirrored drawing: one-pixel-wide clip columns taken from the opposite side
	if (flip == 1) {
        // Clip column i shows sheet x = posX + i - (flippedSrcX + 2i) = col*frameWidth +
        // frameWidth - 1 - i. Screen column 0 therefore shows the cell's last column and screen
        // column frameWidth - 1 its first, at a cost of one drawImage per pixel column.
        int flippedSrcX = srcX - frameWidth + 1;

		for (int i = 0; i < frameWidth; i++) {
				g.setClip(posX + i, posY - frameHeight, 1, frameHeight);
				g.drawImage(sheet, flippedSrcX + (i * 2), srcY, Graphics.TOP | Graphics.LEFT);
			}
    } 
	else if(flip == 0) {
	    g.setClip(posX, posY - frameHeight, frameWidth, frameHeight);
	    g.drawImage(sheet, srcX, srcY, Graphics.TOP | Graphics.LEFT);
	}

	g.setClip(0, 0, FightCanvas.screenWidth, FightCanvas.screenHeight); 
}
	
	// Applies this fighter's current action to the enemy when their boxes overlap
	public void checkHit(Fighter enemy, int newAction, int facing) {
	    // A busy target is in the middle of a reaction, and no new hit lands until that reaction
	    // clears the flag.
	    if(enemy.busy) return;
		
		// Walk contact checks outside the main chain below: they can set hitType 1 and the chain
		// still runs afterwards.
		if (newAction == 9 && facing == 0) {
	        if ((posX - 15) >= enemy.posX) {
	            hitType = 1;
		}}
		else if (newAction == 7 && facing == 1) {
	        if ((posX + 18 <= enemy.posX)) {
	            hitType = 1;
		}}

	    // hitType 6 halts a walk away from the opponent once the gap is 125 pixels or more. The
	    // jump checks below set hitType 2 only against an idle opponent with posX - 30 <=
	    // enemy.posX (mirrored when facing 1) whose posY is no more than 40 below this fighter's.
	    if ((newAction == 7 && facing == 0)) {
	        if (((enemy.posX - posX) >= 125)) {
	            hitType = 6;
	        }
	    } else if ((newAction == 9 && facing == 1)) {
	        if (((posX - enemy.posX) >= 125)) {
	            hitType = 6;
	        }
	    } 
	    else if (newAction == 12 && facing == 0 && enemy.action == STATE_IDLE) {
	    if (((posX - 30 <= enemy.posX)) && ((posY + 40) >= enemy.posY)) {
	            hitType = 2;
	        }
	    } else if (newAction == 10 && facing == 1 && enemy.action == STATE_IDLE) {
	        if (((posX + 30 >= enemy.posX)) && ((posY + 40) >= enemy.posY)) {
	            hitType = 2;
	        }
	    }

	    else if (newAction == STATE_HIT && facing == 0) {
	        // The target point lies 30 pixels in from the opponent's right cell edge and must fall
	        // within 65 pixels right of posX; posX 40 and an opponent at 60 with 50-wide cells
	        // gives 80, inside 40..105. A grounded, unguarded target loses 3 and is stunned, or
	        // goes to 46 at 0 health or below. A guarded one only shows effect 3. An airborne one
	        // within 40 pixels of height drops into knockdown 44 at counters[0] = 4.
	        int tempHitBoxPosX = enemy.posX + enemy.frameWidth - 30;

	        if (posX <= tempHitBoxPosX && tempHitBoxPosX <= posX + 65) {
	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
						enemy.busy = true;
			            enemy.health = enemy.health - 3;
			            // Clearing counters[2] restarts the reaction timer for targets whose
			            // action code is at most STATE_BLOCK; stun and the knockdown codes above
			            // it keep their timers.
			            if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			            if(enemy.health>0)
			            	enemy.action = STATE_STUN;
			            else if(enemy.health<=0)
				    		enemy.action = 46;
			            hitType = 3;
		            } else {
			            hitType = 3;
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
			        // Adds, then clamps: 78 + 4 = 82 is stored as 80.
			        comboMeter = (comboMeter += 4) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 40) {
	                enemy.health -= 3;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                // Writes 2 into the target's slot (characterId / 3) * 3 of the canvas's
	                // animFrames; clean knockdowns from moves 18 and 21 write 1 instead, and move
	                // 15 writes 0.
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(0, posX + 25, posY - 25);
	                comboMeter = (comboMeter += 4) <= 80 ? comboMeter : 80;
	            }
	        }
	    } else if (newAction == STATE_HIT && facing == 1) {
		// Facing 1 swaps the roles: the point comes from this fighter's own cell and must lie
		// within 65 pixels right of the opponent's posX.
		int tempHitBoxPosX = posX + frameWidth - 30;

	        if (enemy.posX <= tempHitBoxPosX && tempHitBoxPosX <= enemy.posX + 65) {
	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			            enemy.health-=3;
			            enemy.busy = true;
			            if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			            if(enemy.health>0)
			            	enemy.action = STATE_STUN;
			            else if(enemy.health<=0)
				    		enemy.action = 46;
			            hitType = 3;
			        } else {
			            hitType = 3;
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 4) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 40) {
	                enemy.health -= 3;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(0, posX - 15, posY - 25);
	                comboMeter = (comboMeter += 4) <= 80 ? comboMeter : 80;
	            }
	        }
	    }

	        else if (newAction == 14 && facing == 0) {
	        // Same pattern as STATE_HIT, with a 70-pixel reach, 6 damage and reaction 42, but only
	        // while counters[2] <= 4; the combo gain is 5 on the ground and 8 in the air.
	        if (posX <= enemy.posX + enemy.frameWidth - 30 && enemy.posX + enemy.frameWidth - 30 <= posX + 70 && counters[2] <= 4) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			            enemy.busy = true;
			            enemy.health -= 6;
			            if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			            if(enemy.health>0)
			            	enemy.action = 42;
			            else if(enemy.health<=0)
				    		enemy.action = 46;
			            hitType = 3;
			        } else {
			            hitType = 3;
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 5) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 40) {
	                enemy.health -= 6;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX + 40, posY - 10);
	                comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            }
	        }

	    } else if (newAction == 14 && facing == 1) {
	        // The reach is 68 here instead of 70, with the cell roles swapped as in the STATE_HIT
	        // case.
	        if (enemy.posX <= posX + frameWidth - 30 && posX + frameWidth - 30 <= enemy.posX + 68 && counters[2] <= 4) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			                enemy.health -= 6;
			                enemy.busy = true;
			                if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			            if(enemy.health>0)
			            	enemy.action = 42;
			            else if(enemy.health<=0)
				    		enemy.action = 46;
			            hitType = 3;
			        } else {
			            hitType = 3;
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 5) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 40) {
	                enemy.health -= 6;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX - 5, posY - 10);
	                comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            }
	        }
	}
	    else if(newAction == 15 && facing == 0) {
	        // Move 15 lands only from counters[2] >= 1. It sends a grounded target to knockdown 43
	        // with hitType 4, so this fighter's own frames push it back. Airborne targets count
	        // within 55 pixels of height rather than 40.
	        if(posX <= enemy.posX + enemy.frameWidth - 30 && enemy.posX + enemy.frameWidth - 30 <= posX + 70 && counters[2] >= 1) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			                enemy.busy = true;
			                if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			                enemy.action = 43;
					hitType = 4;
			                enemy.health -= 6;
			                game.animFrames[(enemy.characterId / 3) * 3] = 0;
			        } else {
			            hitType = 4;
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 55) {
	                enemy.health -= 6;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX + 40, posY - 10);
	                comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            }
	        }

	    } else if(newAction == 15 && facing == 1) {
	                if(enemy.posX <= posX + frameWidth - 30 && posX + frameWidth - 30 <= enemy.posX + 68 && counters[2] >= 1) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			                enemy.busy = true;
			                if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			                enemy.action = 43;
					hitType = 4;
			                enemy.health -= 6;
			                game.animFrames[(enemy.characterId / 3) * 3] = 0;
			            } else {
			            hitType = 4;
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 55) {
	                enemy.health -= 6;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX - 5, posY - 10);
	                comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            }
	        }
	    }	    
	else if(newAction == 17 && facing == 0) {
	        // The window starts 28 pixels in and ends at the full cell width. A grounded hit also
	        // needs posY - 18 >= enemy.posY - 50, while the airborne case uses !enemy.canAct with
	        // posY - 18 <= enemy.posY. No hitType is set, so the attacker never recoils.
	        if(posX + 28 <= enemy.posX + enemy.frameWidth - 30 && enemy.posX + enemy.frameWidth - 30 <= posX + frameWidth) {

	            if(enemy.canAct && posY - 18 >= enemy.posY - 50) {
	            	if(!enemy.isBlocking){
			            	enemy.busy = true;
			            enemy.health -= 5;
			            if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			            enemy.action = 42;
			                game.setEffect(2, enemy.posX + 20, posY - 10);
			        } else {
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            } else if(!enemy.canAct && posY - 18 <= enemy.posY) {
	                enemy.health -= 5;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX + 40, posY + 15);
	                comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            }
	        }

	    }
	else if(newAction == 17 && facing == 1) {
	        // Facing 1 uses 20 instead of 18 in the grounded height test.
	        if(enemy.posX + 28 <= posX + frameWidth - 30 && posX + frameWidth - 30 <= enemy.posX + frameWidth) {

	            if(enemy.canAct && posY - 20 >= enemy.posY - 50) {
	            	if(!enemy.isBlocking){
			                enemy.busy = true;
			            enemy.health -= 5;
			            if(enemy.action <= STATE_BLOCK) enemy.counters[2] = 0;
			            enemy.action = 42;
			                game.setEffect(2, enemy.posX, posY - 10);
			        } else {
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            } else if(!enemy.canAct && posY - 18 <= enemy.posY) {
	                enemy.health -= 5;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX - 5, posY + 15);
	                comboMeter = (comboMeter += 6) <= 80 ? comboMeter : 80;
	            }
	        }}
	else  if(newAction == 18 && facing == 0) {
	                // A clean hit costs 8 and goes straight to knockdown 44 at counters[0] = 3, so
	                // the 48-pixel first rise is played; airborne targets enter 44 at 4.
	                if(posX + 22 <= enemy.posX + enemy.frameWidth - 30 && enemy.posX + enemy.frameWidth - 30 <= posX + frameWidth) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			            enemy.busy = true;
			                enemy.action = 44;
			                enemy.counters[0] = 3;
			                enemy.counters[2] = 0;
			            enemy.health -= 8;

			                game.animFrames[(enemy.characterId / 3) * 3] = 1;
			                game.setEffect(2, enemy.posX + 20, posY - 10);
			        } else {
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 55) {
	                enemy.health -= 8;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX + 40, posY - 10);
	                comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            }
	        }

	            }
	else if(newAction == 18 && facing == 1) {
	                if(enemy.posX + 22 <= posX + frameWidth - 30 && posX + frameWidth - 30 <= enemy.posX + frameWidth) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){
			                enemy.busy = true;
			                enemy.action = 44;
			                enemy.counters[0] = 3;
			                enemy.counters[2] = 0;
			            enemy.health -= 8;

			                game.animFrames[(enemy.characterId / 3) * 3] = 1;
			                game.setEffect(2, enemy.posX, posY - 10);
			        } else {
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 55) {
	                enemy.health -= 8;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, posX - 5, posY - 10);
	                comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            }
	        }

	            }
	else if(newAction == 20 && facing == 0) {
	                int tempHitBoxPosX = enemy.posX + enemy.frameWidth - 30;
	                // The hitbox follows the projectile. It starts 20 * (counters[2] - 5) pixels
	                // ahead, the same offset performAction uses for effect 10 + facing, and is 99
	                // pixels wide. The grounded case sets no busy flag and resets the target's
	                // counters[2], so each later call while the two overlap can hit again and
	                // restart reaction 42.
	                int tempPosX = posX + (20 * (counters[2]-5));

	            if(tempPosX <=  tempHitBoxPosX && tempHitBoxPosX <= tempPosX + 99) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){

			            enemy.health -= 3;
			            if(enemy.health>0)
					    enemy.action = 42;
			            else if(enemy.health<=0)
					    enemy.action = 46;
					enemy.counters[2] = 0;
		                	game.setEffect(2, enemy.posX + 20, posY - 10);
			        } else {
			            game.setEffect(3, enemy.posX + 22, posY - 35);
			        }
					comboMeter = (comboMeter += 3) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 55) {
	                enemy.health -= 8;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, enemy.posX + 20, posY - 10);
	                comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            }
	        }

	    }
		else if(newAction == 20 && facing == 1) {
	                // For facing 1, the projectile point moves left from this fighter's cell, and
	                // the target's posX must be at that point or up to 99 pixels right of it.
	                int tempHitBoxPosX = posX + frameWidth - 30 - (20 * (counters[2]-5));

	            if(enemy.posX>=  tempHitBoxPosX && tempHitBoxPosX + 99>=enemy.posX ) {

	            if(enemy.canAct) {
	            	if(!enemy.isBlocking){

		            enemy.health -= 3;
			            if(enemy.health>0)
				    enemy.action = 42;
			            else if(enemy.health<=0)
				    enemy.action = 46;
		            enemy.counters[2] = 0;
		                game.setEffect(2, enemy.posX, posY - 10);
		        } else {
		            game.setEffect(3, enemy.posX + 22, posY - 35);
		        }
				comboMeter = (comboMeter += 3) <= 80 ? comboMeter : 80;
	            } else if(posY <= enemy.posY + 55) {
	                enemy.health -= 8;
	                enemy.action = 44;
	                enemy.busy = true;
	                enemy.counters[0] = 4;
	                game.animFrames[(enemy.characterId / 3) * 3] = 2;
	                game.setEffect(2, enemy.posX, posY - 10);
	                comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
	            }
	        }

	    }
		else if (newAction == 21 && facing == 0) {
	        // Counts only from counters[0] >= 4, after the wind-up. A grounded hit costs 4 and
	        // gives reaction 42; from frame 15 on it becomes knockdown 44 at 3 with 6 more damage.
	        // Airborne targets lose 12. This branch adds nothing to comboMeter, and like move 20
	        // its grounded case without the knockdown sets no busy flag.
	        int tempHitBoxPosX = enemy.posX + enemy.frameWidth - 30;

	        if (posX <= tempHitBoxPosX && tempHitBoxPosX <= posX + 99) {
			if(counters[0]>=4){
		            if(enemy.canAct) {
		            	if(!enemy.isBlocking){
					enemy.health-=4;
					if(enemy.health>0)
						    enemy.action = 42;
					else if(enemy.health<=0)
						    enemy.action = 46;
					if(counters[0]>=15) {
						enemy.action = 44;
						enemy.busy = true;
						enemy.counters[0] = 3;
				            	enemy.health-=6;
						game.animFrames[(enemy.characterId / 3) * 3] = 1;
					}
				    enemy.counters[2] = 0;
			                game.setEffect(2, enemy.posX + 20, posY - 10);
				} else {
				    game.setEffect(3, enemy.posX + 22, posY - 35);
				}
			    } else if(posY <= enemy.posY + 55) {
				enemy.health-=12;
			        	enemy.action = 44;
			        	enemy.busy = true;
			        enemy.counters[0] = 4;
			        game.animFrames[(enemy.characterId / 3) * 3] = 2;
			
		game.setEffect(2, enemy.posX + 20, posY - 10);

			    }
		}
	        }

	    } 
		else if (newAction == 21 && facing == 1) {
		int tempHitBoxPosX = posX + frameWidth - 30;

	         if (enemy.posX <= tempHitBoxPosX && tempHitBoxPosX <= enemy.posX + 99) {

			 if(counters[0]>=4){
		    	    if(enemy.canAct) {
		            	if(!enemy.isBlocking){
	     		            enemy.health-=4;
				    if(enemy.health>0)
						    enemy.action = 42;
					    else if(enemy.health<=0)
						    enemy.action = 46;
				    if(counters[0]>=15) {
					    enemy.action = 44;
					    enemy.busy = true;
					    enemy.counters[0] = 3;
					    enemy.health-=6;
					    game.animFrames[(enemy.characterId / 3) * 3] = 1;
				    }
				    enemy.counters[2] = 0;
			            game.setEffect(2, enemy.posX, posY - 10);
		        } else {
		            game.setEffect(3, enemy.posX + 22, posY - 35);
		        }
	                 } else if(posY <= enemy.posY + 55) {
			    enemy.health-=12;
		            	enemy.action = 44;
		            	enemy.busy = true;
		            enemy.counters[0] = 4;
		            game.animFrames[(enemy.characterId / 3) * 3] = 2;
		            game.setEffect(2, enemy.posX, posY - 10);
	                 }
		    }
		 }
		}
		else if (newAction == 22 && facing == 0) {
	        // Move 22 has a 90-pixel reach and deals 2 when facing 0 but 3 when facing 1 on the
	        // ground, and 8 in the air.
	        int tempHitBoxPosX = enemy.posX + enemy.frameWidth - 30;

	        if (posX <= tempHitBoxPosX && tempHitBoxPosX <= posX +90) {
		            if(enemy.canAct) {
		            	if(!enemy.isBlocking){
	     		            enemy.health-=2;
					if(enemy.health>0)
					    enemy.action = 42;
				    else if(enemy.health<=0)
					    enemy.action = 46;
				    enemy.counters[2] = 0;
				    game.setEffect(2, enemy.posX + 20, posY - 10);
				} else {
				    game.setEffect(3, enemy.posX + 22, posY - 35);
				}
					comboMeter = (comboMeter += 3) <= 80 ? comboMeter : 80;
		            } else if(posY <= enemy.posY + 55) {
				enemy.health-=8;
		                enemy.action = 44;
		                enemy.busy = true;
		                enemy.counters[0] = 4;
		                game.animFrames[(enemy.characterId / 3) * 3] = 2;
		           game.setEffect(2, enemy.posX + 20, posY - 10);
				comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
			    }
	        }

	    } 
		else if (newAction == 22 && facing == 1) {
		int tempHitBoxPosX = posX + frameWidth - 30;

	         if (enemy.posX <= tempHitBoxPosX && tempHitBoxPosX <= enemy.posX + 90) {
		            if(enemy.canAct) {
		            	if(!enemy.isBlocking){
	     		            enemy.health-=3;
				    if(enemy.health>0)
						    enemy.action = 42;
					    else if(enemy.health<=0)
						    enemy.action = 46;
				    enemy.counters[2] = 0;
			            game.setEffect(2, enemy.posX, posY - 10);
		        } else {
		            game.setEffect(3, enemy.posX + 22, posY - 35);
		        }
	                comboMeter = (comboMeter += 3) <= 80 ? comboMeter : 80;
		            } else if(posY <= enemy.posY + 55) {
		                enemy.health-=8;
		            	enemy.action = 44;
		            	enemy.busy = true;
		            enemy.counters[0] = 4;
		            game.animFrames[(enemy.characterId / 3) * 3] = 2;
		            game.setEffect(2, enemy.posX, posY - 10);
				comboMeter = (comboMeter += 8) <= 80 ? comboMeter : 80;
		    }
	         }
		}
		else if (newAction == 23 && facing == 0) {
	        // Grab check for move 23. While counters[0] <= 20 and the target's posY is within 55
	        // pixels below this fighter's, an unguarded target is put into reaction 45. It is
	        // pinned 10 pixels ahead of and 15 above this fighter and given this fighter's
	        // counters[0], so both moves stay in step. canAct is not tested, so airborne targets
	        // are caught too.
	        int tempHitBoxPosX = enemy.posX + enemy.frameWidth - 30;

	        if (posX <= tempHitBoxPosX && tempHitBoxPosX <= posX +65 && counters[0]<=20 && posY<=enemy.posY+55) {
			if(!enemy.isBlocking){
				    enemy.action = 45;
				    enemy.busy = true;
				    enemy.posX = posX + 10;
				    enemy.posY = posY - 15;
				    enemy.counters[0] = counters[0];
				    enemy.counters[2] = 0;
			        	}else{
					game.setEffect(3, enemy.posX + 15, posY - 30);
				}
	        	} 
		} else if (newAction == 23 && facing == 1) {
	        	int tempHitBoxPosX = posX + frameWidth - 30;

	       	  	if (enemy.posX<= tempHitBoxPosX && tempHitBoxPosX <=(enemy.posX + 65) && counters[0]<=20 && posY<=enemy.posY+55) 	{
			if(!enemy.isBlocking){
		           enemy.action = 45;
		           enemy.busy = true;
		          	enemy.posX = posX - 10;
		           enemy.posY = posY - 15;
		           enemy.counters[0] = counters[0];
			   enemy.counters[2] = 0;
			}else{
				game.setEffect(3, enemy.posX + 22, posY - 35);
			}		    
	        	}
	    	}
		else if (newAction == 24 && facing == 0) {
	        // Move 24 ignores isBlocking and canAct: any overlap within 65 pixels across and 55 of
	        // height starts reaction 47 with both of the target's counters cleared.
	        int tempHitBoxPosX = enemy.posX + enemy.frameWidth - 30;

	        if (posX <= tempHitBoxPosX && tempHitBoxPosX <= posX +65 && posY<=enemy.posY+55) {
		    enemy.action = 47;
		    enemy.busy = true;
		    enemy.counters[0] = 0;
		    enemy.counters[2] = 0;
	        } 
		} else if (newAction == 24 && facing == 1) {
	        	int tempHitBoxPosX = posX + frameWidth - 30;

	       	  	if (enemy.posX<= tempHitBoxPosX && tempHitBoxPosX <=(enemy.posX + 65) && posY<=enemy.posY+55) 	{
	       	    	enemy.action = 47;
	       	    	enemy.busy = true;
	       	    	enemy.counters[0] = 0;
	       	    	enemy.counters[2] = 0; 
	        	}
	    }	
	}
	    
	
	/**
	 * Chooses the next action only when every counter is 0, so a running move is never replaced.
	 * Rows 0 and 1 read moveTableA, rows 2 to 4 read moveTableB[row - 2], and row 5 uses moveIndex
	 * itself as the action code. Larger rows change nothing, while a negative row or a moveIndex
	 * past the row's end throws ArrayIndexOutOfBoundsException.
	 */
	public void setActionFromTable(int moveIndex, int row)
	{
		if (counters[0] == 0 && counters[1] == 0 &&counters[2]==0){

			if (row <= 1) {
				action = moveTableA[row][moveIndex];

			} else if (row >= 2 && row <= 4) {
				action = moveTableB[row - 2][moveIndex];

			} else if (row == 5) {
				action = moveIndex;
			}
		}
	}

	/**
	 * Zeroing all three counters is what lets the idle updates and setActionFromTable start
	 * something new.
	 */
	public void clearCounters(){
		counters[0]=0;
		counters[1]=0;
		counters[2]=0;
	}

	/**
	 * Turns a walk away from the facing direction (7 while facing 0, 9 while facing 1) into
	 * STATE_BLOCK when neither counters[0] nor counters[2] is running. These pairs match the keys
	 * the block branch waits on, 4 and 6. counters[1] is not checked, so a walk already in
	 * progress is also converted.
	 */
	public void blockIfBackingAway(int facing) {

	    if (counters[0] != 0 || counters[2] != 0) return;
		
		if (action == 7 && facing == 0) {
			isBlocking = true;
			action = STATE_BLOCK;
		} 
		else if (action == 9 && facing == 1) {
			isBlocking = true;
			action = STATE_BLOCK;
		}
	}

}
