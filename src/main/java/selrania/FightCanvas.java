/*
 * Runs a two-fighter game screen on a full-screen Nokia canvas, driven by its own thread. That
 * thread calls updateState, then repaint and serviceRepaints, then sleeps frameDelay milliseconds,
 * and repeats. The int field state chooses both the update handler and the paint branch for each
 * tick. The key callbacks only store codes in pendingKey, command and stance, and the handlers
 * read them on the next tick. In battle, updateState picks a random opponent action from the
 * fighters' distance, then updateOpponentAi and updatePlayer drive the two Fighter objects. Both
 * call applyActionFrame, which moves the shared scenery coordinates and nudges the other fighter,
 * while saveState and restoreState keep eight values while a menu covers the battle.
 */
package selrania;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Acts as its own Runnable, so the loop thread started in loadResources runs run on this same
 * object and shares every field below with the platform's key and paint callbacks.
 */
public class FightCanvas extends FullCanvas implements Runnable {

	
	/**
	 * Values held in state; updateState and paint branch on them, and keyPressed decides from them
	 * how a key is latched.
	 */
	private static final int	STATE_INTRO			= 0;
	private static final int	STATE_MENU			= 1;
	private static final int	STATE_CHAR_SELECT	= 2;
	private static final int	STATE_BATTLE		= 3;
	private static final int	STATE_TRANSITION	= 4;
	private static final int	STATE_OPTIONS		= 5;
	private static final int	STATE_HELP			= 6;
	private static final int	STATE_GAME_MENU	= 7;
	private static final int	STATE_PAUSE			= 8;
	private static final int	STATE_CONGRATS		= 9;
	/**
	 * Codes as passed to keyPressed: the soft and direction keys are negative, and the digit keys
	 * use the character codes of '0' to '9' (48 to 57).
	 */
	public static final int		KEY_SOFT_LEFT		= -6;
	public static final int		KEY_SOFT_RIGHT		= -7;
	public static final int		KEY_FIRE			= -5;
	public static final int		KEY_UP				= -1;
	public static final int		KEY_DOWN			= -2;
	public static final int		KEY_LEFT			= -3;
	public static final int		KEY_RIGHT			= -4;
	public static final int		KEY_0				= 48;
	public static final int		KEY_1				= 49;
	public static final int		KEY_2				= 50;
	public static final int		KEY_3				= 51;
	public static final int		KEY_4				= 52;
	public static final int		KEY_5				= 53;
	public static final int		KEY_6				= 54;
	public static final int		KEY_7				= 55;
	public static final int		KEY_8				= 56;
	public static final int		KEY_9				= 57;
	/**
	 * Battle moves stored in command or stance. They are multiples of 1000, so they never equal a
	 * key code, and command can also hold raw codes such as KEY_7, KEY_9, KEY_8 or KEY_DOWN
	 * without a clash.
	 */
	public static final int		ACTION_JUMP		= 20000;
	public static final int		ACTION_MOVE_LEFT	= 1000;
	public static final int		ACTION_MOVE_RIGHT	= 2000;
	public static final int		ACTION_LEAP_LEFT	= 3000;
	public static final int		ACTION_LEAP_RIGHT	= 4000;
	public static final int		ACTION_SHAKE		= 5000;
	public static final int		ACTION_DASH_LEFT	= 6000;
	public static final int		ACTION_DASH_RIGHT	= 7000;
	public static final int		ACTION_BACKDASH_LEFT	= 8000;
	public static final int		ACTION_BACKDASH_RIGHT	= 9000;
	/**
	 * The two STUNT_READY values are only ever written to stance, never to command; a later 7 or 9
	 * press turns them into ACTION_STUNT.
	 */
	public static final int		ACTION_STUNT_READY_RIGHT	= 11000;
	public static final int		ACTION_STUNT_READY_LEFT	= 10000;
	public static final int		ACTION_DASH_LEFT_STUNT	= 12000;
	public static final int		ACTION_DASH_RIGHT_STUNT	= 13000;
	public static final int		ACTION_BURST		= 14000;
	public static final int		ACTION_STUNT		= 15000;
	public static final int		ACTION_LEAP_LEFT_STUNT	= 16000;
	public static final int		ACTION_LEAP_RIGHT_STUNT	= 17000;
	public static final int		ACTION_JUMP_STUNT	= 18000;
	/**
	 * Callers shift nextInt() right with >>> 1 so that the value is never negative before they
	 * take a modulo.
	 */
	Random						rng					= new Random();
	/**
	 * Static and set once from getWidth and getHeight at construction; the draw helpers use them
	 * to restore a full-screen clip.
	 */
	public static int			screenWidth;
	public static int			screenHeight;
	/**
	 * Last key pressed. keyReleased sets it to 0, and most update handlers clear it after reading,
	 * so a nonzero value usually means a key is still held or not yet handled.
	 */
	private int					pendingKey;
	/**
	 * command is the current battle move, either an ACTION_ value or a raw key code. stance is a
	 * modifier that arms or selects a stunt. Both are set to 0 on every tick of the battle
	 * opening.
	 */
	int							stance, command;
	/**
	 * A left or right key is recorded here only if it was released while leftFighter.counters[1]
	 * was nonzero or the fighter was blocking; a second press of the same key then becomes a dash
	 * or backdash. applyActionFrame sets it back to 0 when a move or dash cycle ends.
	 */
	public int					releasedKey;
	/**
	 * Milliseconds slept per tick: 85 in the menus and fades, 30 during battle.
	 */
	private int					frameDelay;
	/**
	 * Moves in steps of 13 within 96..184 and jumps back to 134 when a step would leave that
	 * range.
	 */
	int							menuCursorX;
	/**
	 * Offsets of the scrolling tile strips, moved by +2 and -2 each frame and wrapped at ±48, one
	 * tile step.
	 */
	int							scrollA, scrollB;
	int							menuIndex;
	int							transitionFrame;
	/**
	 * Current position of the foreground layer, moved by applyActionFrame.
	 */
	int							frontX, frontY, gaugeSpan;
	/**
	 * Resting position of the foreground, copied from the per-stage values in resetRound; the jump
	 * bob and the shake always return frontY to frontBaseY.
	 */
	int							frontBaseX, frontBaseY;
	int							backX, backY, backBaseX, backBaseY;
	/**
	 * Slots 0 and 3 run the vertical bob and the shake, 1 and 4 the walk, 2 and 5 the dash and
	 * backdash. A running bob or dash forces the walk slot back to 0.
	 */
	int[]						animFrames			= new int[6];					// 0~2: left fighter, 3~5: right fighter
	/**
	 * Drift counters for the cloud images in drawBackground, advanced by one per drawn frame and
	 * wrapped per stage.
	 */
	int							sceneScroll, sceneScrollB;
	/**
	 * -1 means no effect. setEffect and setSpecialEffect fill these in, and drawEffects draws them
	 * and resets them to -1.
	 */
	int							effectX, effectY, specialX, specialY, effectType, specialType;
	/**
	 * [0] and [1] cycle 0..3 for special types 5 and 6. [2] counts the three columns of a sprite
	 * effect and goes back to 0 after the third.
	 */
	int[]						effectFrames		= new int[3];
	/**
	 * Advances 0..3 on each HUD draw and picks the row of the mana gauge strip, offset by 4 for
	 * the right side.
	 */
	int							blinkFrame;
	/**
	 * Set to 8 in resetRound. The jump bob sums stepWidth >> 1, >> 2 and so on, so it sets the
	 * bob's depth.
	 */
	int							stepWidth;
	/**
	 * 0 or 1, used to index playerSheets and opponentSheets. A round starts with 0 on the left and
	 * 1 on the right.
	 */
	int							leftFacing, rightFacing;
	/**
	 * Player character 0..2. Each stage sets opponentId to 3, 4 or 5, so the two fighters never
	 * share an id.
	 */
	int							charChoice;
	int							opponentId;
	/**
	 * Y of the in-game menu cursor, one of 73, 88, 103 or 118, in step with gameMenuIndex 0..3.
	 */
	int							gameMenuCursorY;
	int							gameMenuIndex;
	/**
	 * Top of the help text, scrolled between 6 and -230.
	 */
	int							helpY;
	/**
	 * Chooses what STATE_TRANSITION does: 1 loads a battle, 2 ends a match, 3 starts the next
	 * round, 4 returns to the menu, 5 exits.
	 */
	int							transitionKind;
	/**
	 * updateState treats 1 or 2 as a round won by that side and 3 or more as a match decided.
	 */
	int							leftOutcome, rightOutcome;
	/**
	 * Eight values written by saveState and read back by restoreState.
	 */
	int[]						savedState			= new int[8];
	/**
	 * X of the two portraits slid in by drawTransition: -48 moves right to 12 and 176 moves left
	 * to 116, 24 per frame.
	 */
	int							playerPortraitX, opponentPortraitX;
	/**
	 * Starts at 208 and rises 10 per tick for 20 ticks; a key press during the scroll jumps it to
	 * 28.
	 */
	int							congratsY;
	/**
	 * Alpha of the white overlay, raised by 32 per step and capped at 255.
	 */
	int							fadeAlpha			= 0;
	/**
	 * Counts intro ticks; at 35 drawIntro switches to the menu. drawTitleMenu then counts it up to
	 * 3 again.
	 */
	private int					introTimer;
	/**
	 * 0 plays music, 1 keeps it stopped; updateOptions toggles it and enforces it every options
	 * tick.
	 */
	private int					musicMode;
	private int					congratsTimer;
	/**
	 * Cycles 0..4 to animate the title banner drawn from menuImages[4].
	 */
	private int					titleFrame;
	int							state;
	int							stageIndex;
	/**
	 * Shared counter. In battle it times the opening (1..25) and then the outcome phases from 26.
	 * In exit transition 5 it counts down the delay. In help and options, 0 means they were opened
	 * from the main menu and nonzero means from a battle.
	 */
	int							stateCounter;
	/**
	 * Set by any key on the intro and congratulation screens, and cleared once the handler has
	 * used it.
	 */
	boolean						startPressed;
	/**
	 * While true, keyPressed ignores further keys in the latched states, so only the first press
	 * between two ticks is kept. The update handlers clear it after reading.
	 */
	boolean						keyConsumed;
	/**
	 * While a side's super is active its comboMeter drains by one per tick until it reaches 0,
	 * which clears the flag.
	 */
	boolean						leftSuperActive;
	boolean						rightSuperActive;
	/**
	 * When true, drawBattle fills the play area red behind the fighters; resetRound clears it.
	 */
	boolean						redFlash;
	boolean						flashActive, freezeActive, fadeInActive, fadeOutActive, finalRound, transitionActive;
	Image						logoImage;
	Image[]						menuImages			= new Image[6];
	Image[]						backdropImages		= new Image[3];
	Image						soundIcon, soundBackImage, soundOffIcon, soundOnIcon;
	Image						netImage;
	Image[]						roleImages			= new Image[3];
	Image						spareImage;
	Image						frontImage, backImage, cloudImage;
	/**
	 * Only loadStageAssets and advanceStage for stage 2 fill this array, and only drawBattle and
	 * drawBackground for stage 2 read it.
	 */
	Image[]						staticImages		= new Image[3];					// stage 3 only
	/**
	 * Indexed by leftFacing; opponentSheets is indexed by rightFacing.
	 */
	Image[]						playerSheets		= new Image[2];
	Image[]						opponentSheets		= new Image[2];
	Image[]						attackImages		= new Image[7];
	Image						cursorImage;
	Image						charImage;
	Image						statusStrip;
	Image						vsImage;
	Image						hpImage, mpImage;
	Image						victoryImage;
	/**
	 * Both are built with a reference to this canvas, so Fighter code can call the public members
	 * here, such as setEffect or isKeyFree.
	 */
	Fighter						leftFighter, rightFighter;
	Player						music;
	PngImageLoader				spriteLoader;
	Graphics					cachedGraphics;
	int idleTimer = 0;

	/**
	 * Any exception from loading is only printed. If an image is missing, later fields stay null
	 * and the loop thread may never start.
	 */
	public FightCanvas() {
		try {
			this.loadResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the game in the intro state, loads the menu and HUD images, and starts the loop thread.
	 * The thread starts only if every image above it loaded, because the first failed createImage
	 * throws straight out to the constructor.
	 */
	private void loadResources() throws Exception {
		this.state = STATE_INTRO;
		// Read once here and stored in static fields.
		screenWidth = getWidth();
		screenHeight = getHeight();
		this.titleFrame = 0;
		this.introTimer = 0;
		this.startPressed = false;
		this.keyConsumed = false;
		this.fadeInActive = false;
		// 85 ms per tick for the intro and menus; loadStageAssets drops it to 30 for battle.
		this.frameDelay = 85;
		this.stageIndex = 0;
		this.charChoice = 0;
		this.musicMode = 0;
		// 3 matches the opponent of stage 0, which loadStageAssets sets again.
		this.opponentId = 3;
		for (int i = 0; i < 8; i++) {
			this.savedState[i] = 0;
		}
		this.leftFighter = new Fighter(this);
		this.rightFighter = new Fighter(this);
		this.spriteLoader = new PngImageLoader();
		this.logoImage = Image.createImage("/res/logo.png");
		this.backdropImages[0] = Image.createImage("/res/vsback1.png");
		this.backdropImages[1] = Image.createImage("/res/vsback2.png");
		this.backdropImages[2] = Image.createImage("/res/vsback3.png");
		this.menuImages[0] = Image.createImage("/res/menu0.png");
		this.menuImages[1] = Image.createImage("/res/menu1.png");
		this.menuImages[2] = Image.createImage("/res/menu2.png");
		this.menuImages[3] = Image.createImage("/res/menu3.png");
		this.menuImages[4] = Image.createImage("/res/menu4.png");
		this.menuImages[5] = Image.createImage("/res/name.png");
		this.roleImages[0] = Image.createImage("/res/roles0.png");
		this.roleImages[1] = Image.createImage("/res/roles1.png");
		this.roleImages[2] = Image.createImage("/res/roles2.png");
		this.soundIcon = Image.createImage("/res/sound.png");
		this.soundBackImage = Image.createImage("/res/soundback.png");
		this.soundOffIcon = Image.createImage("/res/off.png");
		this.soundOnIcon = Image.createImage("/res/on.png");
		this.vsImage = Image.createImage("/res/vs.png");
		this.statusStrip = Image.createImage("/res/haid.png");
		this.netImage = Image.createImage("/res/net.png");
		// running is set before start, so the loop's first check of running already passes.
		this.loopThread = new Thread(this);
		this.running = true;
		this.loopThread.start();
		try {
			// Plays 3.mid once, with no loop count, unlike playMusic. Media and IO failures are
			// ignored and the game runs silently.
			this.music = Manager.createPlayer(
					getClass().getResourceAsStream("/res/3.mid"), "audio/midi");
			this.music.prefetch();
			this.music.start();
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Restores main-menu defaults before the menu is shown: cursor, scroll strips, stage 0,
	 * outcomes, counters, portrait start positions and menu speed. menuIndex keeps its last value.
	 */
	private void resetMenu() {
		this.menuCursorX = 134;
		this.scrollA = 0;
		this.scrollB = 0;
		this.keyConsumed = false;
		this.pendingKey = 0;
		this.command = 0;
		this.stageIndex = 0;
		this.helpY = 6;
		this.leftOutcome = 0;
		this.rightOutcome = 0;
		this.stateCounter = 0;
		this.transitionFrame = 0;
		this.congratsTimer = 0;
		// Starting just off-screen lets drawTransition slide both portraits in during its first
		// frames.
		this.playerPortraitX = -48;
		this.opponentPortraitX = 176;
		this.congratsY = 208;
		this.finalRound = false;
		this.frameDelay = 85;
		// With music on, restarts the track for stage 0, which resetMenu just set.
		if (this.musicMode == 0) {
			playMusic(this.stageIndex);
		}
	}

	/**
	 * Called once transition kind 1 has run 18 frames. It loads the stage's scenery and the
	 * opponent sheets through loadRecoloredImage with four per-stage arrays. The player sheets for
	 * charChoice go through plain loadImage. Then both fighters are initialised from their sheet
	 * sizes and the round is reset.
	 */
	private void loadStageAssets() {
		try {
			int[] paletteA;
			int[] paletteB;
			int[] paletteC;
			int[] paletteD;
			// Each stage branch loads the same resource name into both opponentSheets slots with a
			// different long argument, giving one sheet per facing index.
			if (this.stageIndex == 0) {
				paletteA = new int[] { 79, 79, 136, 184, 188, 232, 251 };
				paletteB = new int[] { 88, 97, 128, 176, 212, 232, 255 };
				paletteC = new int[] { 95, 119, 128, 176, 240, 232, 255 };
				paletteD = new int[] { 1974564, 1975597, 3420465, 4604739,
						4739419, 5789784, 5789784 };
				this.frontImage = Image.createImage("/res/front1.png");
				this.backImage = Image.createImage("/res/back1.png");
				this.cloudImage = Image.createImage("/res/yun1.png");
				this.opponentSheets[0] = this.spriteLoader
						.loadRecoloredImage("/res/xl.bin", 11301L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentSheets[1] = this.spriteLoader
						.loadRecoloredImage("/res/xl.bin", 0L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentId = 3;
			} else if (this.stageIndex == 1) {
				paletteA = new int[] { 70, 103, 164, 246, 107, 217 };
				paletteB = new int[] { 14, 31, 45, 49, 111, 97 };
				paletteC = new int[] { 0, 5, 12, 5, 92, 14 };
				paletteD = new int[] { 11833, 660942, 278356, 3946653, 5131098,
						682629 };
				this.frontImage = Image.createImage("/res/front2.png");
				this.backImage = Image.createImage("/res/back2.png");
				this.cloudImage = Image.createImage("/res/yun2.png");
				this.opponentSheets[0] = this.spriteLoader
						.loadRecoloredImage("/res/xh.bin", 10066L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentSheets[1] = this.spriteLoader
						.loadRecoloredImage("/res/xh.bin", 0L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentId = 4;
			} else if (this.stageIndex == 2) {
				paletteA = new int[] { 130, 173, 219, 208, 229, 245 };
				paletteB = new int[] { 68, 93, 115, 129, 160, 212 };
				paletteC = new int[] { 0, 4, 0, 52, 0, 50 };
				paletteD = new int[] { 8519684, 11338760, 14352389, 15016448,
						13644861, 16083250 };
				this.frontImage = Image.createImage("/res/front3.png");
				this.backImage = Image.createImage("/res/back3.png");
				this.cloudImage = Image.createImage("/res/yun3.png");
				this.staticImages[0] = Image.createImage("/res/static1.png");
				this.staticImages[1] = Image.createImage("/res/static2.png");
				this.staticImages[2] = Image.createImage("/res/static3.png");
				this.opponentSheets[0] = this.spriteLoader
						.loadRecoloredImage("/res/bs.bin", 0L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentSheets[1] = this.spriteLoader
						.loadRecoloredImage("/res/bs.bin", 15441L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentId = 5;
			}
			// For characters 0 and 1 the 0L load fills slot 1; for character 2 it fills slot 0,
			// the same pairing as the opponent's copy of that resource.
			if (this.charChoice == 0) {
				this.playerSheets[1] = this.spriteLoader.loadImage(
						"/res/xl.bin", 0L);
				this.playerSheets[0] = this.spriteLoader.loadImage(
						"/res/xl.bin", 11301L);
			} else if (this.charChoice == 1) {
				this.playerSheets[1] = this.spriteLoader.loadImage(
						"/res/xh.bin", 0L);
				this.playerSheets[0] = this.spriteLoader.loadImage(
						"/res/xh.bin", 10066L);
			} else if (this.charChoice == 2) {
				this.playerSheets[0] = this.spriteLoader.loadImage(
						"/res/bs.bin", 0L);
				this.playerSheets[1] = this.spriteLoader.loadImage(
						"/res/bs.bin", 15441L);
			}
			// The attack, gauge, cursor and victory images are shared by all stages, so they load
			// only while cursorImage is still null, which is on the first battle.
			if (this.cursorImage == null) {
				this.attackImages[0] = Image.createImage("/res/att1.png");
				this.attackImages[1] = Image.createImage("/res/att2.png");
				this.attackImages[2] = Image.createImage("/res/att3.png");
				this.attackImages[3] = Image.createImage("/res/att4.png");
				this.attackImages[4] = Image.createImage("/res/att5.png");
				this.attackImages[5] = Image.createImage("/res/att6.png");
				this.attackImages[6] = Image.createImage("/res/att7.png");
				this.charImage = Image.createImage("/res/char.png");
				this.hpImage = Image.createImage("/res/hp.png");
				this.mpImage = Image.createImage("/res/mp.png");
				this.cursorImage = Image.createImage("/res/cursor.png");
				this.victoryImage = Image.createImage("/res/vic.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each fighter gets the width and height of its current-facing sheet, the constants 5, 4
		// and 0, and its id: 0..2 for the player, 3..5 for the opponent.
		this.leftFighter.init(this.playerSheets[this.leftFacing].getWidth(),
				this.playerSheets[this.leftFacing].getHeight(), 5, 4, 0,
				this.charChoice);
		this.rightFighter.init(this.opponentSheets[this.rightFacing]
				.getWidth(), this.opponentSheets[this.rightFacing].getHeight(),
				5, 4, 0, this.opponentId);
		resetRound();
		this.leftOutcome = 0;
		this.rightOutcome = 0;
		this.stateCounter = 0;
		// Battle runs at 30 ms per tick; resetMenu and the fade phases set it back to 85.
		this.frameDelay = 30;
		if (this.musicMode == 0)
			playMusic(this.stageIndex);
	}

	/**
	 * Called after updateState has increased stageIndex and opponentId. It reloads only the
	 * scenery and the opponent, keeps the player's sheets and stats, and initialises only
	 * rightFighter. It then clears both combo meters and resets the round, ready for the next
	 * transition.
	 */
	private void advanceStage() {
		try {
			int[] paletteA;
			int[] paletteB;
			int[] paletteC;
			int[] paletteD;
			if (this.stageIndex == 0) {
				paletteA = new int[] { 79, 79, 136, 184, 188, 232, 251 };
				paletteB = new int[] { 88, 97, 128, 176, 212, 232, 255 };
				paletteC = new int[] { 95, 119, 128, 176, 240, 232, 255 };
				paletteD = new int[] { 1974564, 1975597, 3420465, 4604739,
						4739419, 5789784, 5789784 };
				this.frontImage = Image.createImage("/res/front1.png");
				this.backImage = Image.createImage("/res/back1.png");
				this.cloudImage = Image.createImage("/res/yun1.png");
				this.opponentSheets[1] = this.spriteLoader
						.loadRecoloredImage("/res/xl.bin", 0L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentSheets[0] = this.spriteLoader
						.loadRecoloredImage("/res/xl.bin", 11301L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentId = 3;
				this.rightFighter.init(
						this.opponentSheets[this.rightFacing].getWidth(),
						this.opponentSheets[this.rightFacing].getHeight(), 5,
						4, 0, this.opponentId);
			} else if (this.stageIndex == 1) {
				paletteA = new int[] { 70, 103, 164, 246, 107, 217 };
				paletteB = new int[] { 14, 31, 45, 49, 111, 97 };
				paletteC = new int[] { 0, 5, 12, 5, 92, 14 };
				paletteD = new int[] { 11833, 660942, 278356, 3946653, 5131098,
						682629 };
				this.frontImage = Image.createImage("/res/front2.png");
				this.backImage = Image.createImage("/res/back2.png");
				this.cloudImage = Image.createImage("/res/yun2.png");
				this.opponentSheets[1] = this.spriteLoader
						.loadRecoloredImage("/res/xh.bin", 0L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentSheets[0] = this.spriteLoader
						.loadRecoloredImage("/res/xh.bin", 10066L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentId = 4;
				this.rightFighter.init(
						this.opponentSheets[this.rightFacing].getWidth(),
						this.opponentSheets[this.rightFacing].getHeight(), 5,
						4, 0, this.opponentId);
			} else if (this.stageIndex == 2) {
				paletteA = new int[] { 130, 173, 219, 208, 229, 245 };
				paletteB = new int[] { 68, 93, 115, 129, 160, 212 };
				paletteC = new int[] { 0, 4, 0, 52, 0, 50 };
				paletteD = new int[] { 8519684, 11338760, 14352389, 15016448,
						13644861, 16083250 };
				this.frontImage = Image.createImage("/res/front3.png");
				this.backImage = Image.createImage("/res/back3.png");
				this.cloudImage = Image.createImage("/res/yun3.png");
				this.staticImages[0] = Image.createImage("/res/static1.png");
				this.staticImages[1] = Image.createImage("/res/static2.png");
				this.staticImages[2] = Image.createImage("/res/static3.png");
				this.opponentSheets[0] = this.spriteLoader
						.loadRecoloredImage("/res/bs.bin", 0L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentSheets[1] = this.spriteLoader
						.loadRecoloredImage("/res/bs.bin", 15441L, paletteD,
								paletteA, paletteB, paletteC);
				this.opponentId = 5;
				this.rightFighter.init(
						this.opponentSheets[this.rightFacing].getWidth(),
						this.opponentSheets[this.rightFacing].getHeight(), 5,
						4, 0, this.opponentId);
			}
			// Asks for a collection after the new images are loaded, so the previous stage's
			// images, no longer referenced, can be reclaimed.
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both meters start empty on a new stage; resetRound leaves them alone, so they carry over
		// between rounds of the same stage.
		this.leftFighter.comboMeter = 0;
		this.rightFighter.comboMeter = 0;
		resetRound();
		this.leftOutcome = 0;
		this.rightOutcome = 0;
		if (this.musicMode == 0)
			playMusic(this.stageIndex);
		// Resets the portrait slide and transition frame count for the next drawTransition.
		this.playerPortraitX = -48;
		this.opponentPortraitX = 176;
		this.transitionFrame = 0;
		this.frameDelay = 30;
	}

	/**
	 * Resets fighters, scene positions and effects for a new round.
	 */
	private void resetRound() {
		// Player on the left facing 0 and opponent facing 1; resetRound on each Fighter gets 20 or
		// 74.
		this.leftFacing = 0;
		this.rightFacing = 1;
		this.leftFighter.resetRound(20);
		this.rightFighter.resetRound(74);
		this.pendingKey = 0;
		this.command = 0;
		this.stance = 0;
		// Per-stage scenery offsets. Each current value is copied into its base, so bobs and
		// shakes settle back onto these exact positions.
		if (this.stageIndex == 0) {
			this.backX = -20;
			this.backY = 25;
			this.frontX = -43;
			this.frontY = 24;
			this.backBaseX = -20;
			this.backBaseY = 25;
			this.frontBaseX = -43;
			this.frontBaseY = 24;
			this.gaugeSpan = 24;
		} else if (this.stageIndex == 1) {
			this.backX = -20;
			this.backY = 25;
			this.frontX = -43;
			this.frontY = 36;
			this.backBaseX = -20;
			this.backBaseY = 25;
			this.frontBaseX = -43;
			this.frontBaseY = 36;
			this.gaugeSpan = 36;
		} else if (this.stageIndex == 2) {
			this.backX = -20;
			this.backY = 28;
			this.frontX = -43;
			this.frontY = 58;
			this.backBaseX = -20;
			this.backBaseY = 28;
			this.frontBaseX = -43;
			this.frontBaseY = 58;
			this.gaugeSpan = 36;
		}
		// stepWidth 8 gives the jump bob depths 4, 6 and 7 traced in applyActionFrame.
		this.stepWidth = 8;
		this.effectX = 0;
		this.effectY = 0;
		this.specialX = 0;
		this.specialY = 0;
		// -1 marks both effect slots empty for drawEffects.
		this.specialType = -1;
		this.effectType = -1;
		this.effectFrames[0] = 0;
		this.effectFrames[1] = 0;
		this.effectFrames[2] = 0;
		this.blinkFrame = 0;
		for (int i = 0; i <= 5; i++) {
			this.animFrames[i] = 0;
		}
		this.sceneScroll = 0;
		this.keyConsumed = false;
		this.leftSuperActive = false;
		this.redFlash = false;
		this.flashActive = false;
		this.freezeActive = false;
		// 0 restarts the 25-tick battle opening in updateState, during which input is discarded.
		this.stateCounter = 0;
	}

	/**
	 * Called by the platform on key presses. It only records the key. In most states a press is
	 * kept only while keyConsumed is false, so extra presses before the next tick are dropped. The
	 * help state always takes the latest key, and the intro and congratulation states just set
	 * startPressed.
	 */
	protected void keyPressed(int keyCode) {
		if (this.state == STATE_INTRO) {
			this.startPressed = true;
		} else if (this.state == STATE_MENU) {
			if (!this.keyConsumed) {
				this.command = keyCode;
				this.keyConsumed = true;
			}
		} else if (this.state == STATE_CHAR_SELECT) {
			if (!this.keyConsumed) {
				this.pendingKey = keyCode;
				this.keyConsumed = true;
			}
		} else if (this.state == STATE_HELP) {
			this.pendingKey = keyCode;
		} else if (this.state == STATE_PAUSE) {
			if (!this.keyConsumed) {
				this.pendingKey = keyCode;
				this.keyConsumed = true;
			}
		} else if (this.state == STATE_CONGRATS) {
			this.startPressed = true;
		} else if (this.state == STATE_OPTIONS) {
			if (!this.keyConsumed) {
				this.pendingKey = keyCode;
				this.keyConsumed = true;
			}
		} else if (this.state == STATE_GAME_MENU) {
			if (!this.keyConsumed) {
				this.pendingKey = keyCode;
				this.keyConsumed = true;
			}
		} else if (this.state == STATE_BATTLE) {
			// Translates a battle key into command, and sometimes stance, for updatePlayer on the
			// next tick.
			if (!this.keyConsumed) {
				// Numeric and direction keys share moves: 2 or up jumps, 1 and 3 leap left and
				// right.
				if ((keyCode == KEY_2) || (keyCode == KEY_UP)) {
					this.command = ACTION_JUMP;
				} else if (keyCode == KEY_1) {
					this.command = ACTION_LEAP_LEFT;
				} else if (keyCode == KEY_3) {
					this.command = ACTION_LEAP_RIGHT;
				} else if ((keyCode == KEY_4) || (keyCode == KEY_LEFT)) {
					// A press equal to releasedKey is a double tap. Facing right (0), tapping left
					// twice backdashes; facing left (1), it dashes forward. Example: facing 0, 4
					// released during a move leaves releasedKey = KEY_4, so the next 4 gives
					// ACTION_BACKDASH_LEFT.
					if ((this.leftFacing == 0) && (keyCode == this.releasedKey)) {
						this.command = ACTION_BACKDASH_LEFT;
					} else if ((this.leftFacing == 1) && (keyCode == this.releasedKey)) {
						this.command = ACTION_DASH_LEFT;
					} else {
						this.command = ACTION_MOVE_LEFT;
					}
					// Facing left, pressing left just after a recorded right release arms the
					// stunt in stance. A 7 or 9 before stance is cleared then fires ACTION_STUNT.
					if ((this.leftFacing == 1) && ((this.releasedKey == KEY_RIGHT) || (this.releasedKey == KEY_6))) {
						this.stance = ACTION_STUNT_READY_LEFT;
					}
				} else if ((keyCode == KEY_6) || (keyCode == KEY_RIGHT)) {
					if ((this.leftFacing == 0) && (keyCode == this.releasedKey)) {
						this.command = ACTION_DASH_RIGHT;
					} else if ((this.leftFacing == 1) && (keyCode == this.releasedKey)) {
						this.command = ACTION_BACKDASH_RIGHT;
					} else {
						this.command = ACTION_MOVE_RIGHT;
					}
					if ((this.leftFacing == 0) && ((this.releasedKey == KEY_LEFT) || (this.releasedKey == KEY_4))) {
						this.stance = ACTION_STUNT_READY_RIGHT;
					}
				} else if ((keyCode == KEY_5) || (keyCode == KEY_FIRE)) {
					// Burst is accepted only when the meter is exactly 80; at any other value 5 or
					// fire leaves command unchanged.
					if (this.leftFighter.comboMeter == 80) {
						this.command = ACTION_BURST;
					}
				} else if ((keyCode == KEY_7) || (keyCode == KEY_9)) {
					// 7/9 after left+right triggers the stunt (a super stunt while bursting up)
					if ((this.stance == ACTION_STUNT_READY_LEFT) && (this.leftFacing == 1)) {
						this.command = ACTION_STUNT;
					} else if ((this.stance == ACTION_STUNT_READY_RIGHT) && (this.leftFacing == 0)) {
						this.command = ACTION_STUNT;
					} else {
						this.command = keyCode;
					}
					// An idle opponent reacts to the player's 7 or 9 by half the distance between
					// them. ≤25 picks from four responses, 30..40 and 48..64 from other sets, and
					// 26..29, 41..47 or above 64 leave it idle. If the opponent stands left of the
					// player, the difference is negative and >>> 1 turns it into a large positive
					// value, so no band matches.
					if (this.rightFighter.action == Fighter.STATE_IDLE) {
						int roll = this.rng.nextInt() >>> 1;
						if (this.rightFighter.posX - this.leftFighter.posX >>> 1 <= 25) {
							// The %3 test runs first, so the %4 tests only see rolls not divisible
							// by 3. Example: roll 4 gives 4%3 = 1 and 4%4 = 0, so nothing is set
							// and the opponent stays idle.
							if (roll % 3 == 0) {
								this.rightFighter.action = Fighter.STATE_BLOCK;
							} else if (roll % 4 == 1) {
								this.rightFighter.action = Fighter.STATE_HIT;
							} else if (roll % 4 == 2) {
								this.rightFighter.action = 14;
							} else if (roll % 4 == 3) {
								this.rightFighter.action = 15;
							}
						} else if ((this.rightFighter.posX - this.leftFighter.posX >>> 1 >= 30)
								&& (this.rightFighter.posX - this.leftFighter.posX >>> 1 <= 40)) {
							if (roll % 4 == 0) {
								this.rightFighter.action = Fighter.STATE_BLOCK;
							} else if (roll % 4 == 1) {
								this.rightFighter.action = 14;
							} else if (roll % 4 == 2) {
								this.rightFighter.action = 18;
							} else if (roll % 4 == 3) {
								this.rightFighter.action = 20;
							}
						} else if ((this.rightFighter.posX - this.leftFighter.posX >>> 1 >= 48)
								&& (this.rightFighter.posX - this.leftFighter.posX >>> 1 <= 64)) {
							if (roll % 5 == 0) {
								this.rightFighter.action = Fighter.STATE_BLOCK;
							} else if (roll % 3 == 1) {
								this.rightFighter.action = 18;
							} else if (roll % 3 == 2) {
								this.rightFighter.action = 20;
							}
						}
					}
				} else if ((keyCode == KEY_8) || (keyCode == KEY_DOWN)) {
					this.command = keyCode;
				}
				this.keyConsumed = true;
			} else if ((this.keyConsumed) && ((keyCode == KEY_7) || (keyCode == KEY_9))) {
				// A 7 or 9 pressed while a dash, leap or jump is still latched turns that move
				// into its stunt version through stance, and command is kept.
				if (this.command == ACTION_DASH_LEFT) {
					this.stance = ACTION_DASH_LEFT_STUNT;
				} else if (this.command == ACTION_DASH_RIGHT) {
					this.stance = ACTION_DASH_RIGHT_STUNT;
				} else if (this.command == ACTION_LEAP_LEFT) {
					this.stance = ACTION_LEAP_LEFT_STUNT;
				} else if (this.command == ACTION_LEAP_RIGHT) {
					this.stance = ACTION_LEAP_RIGHT_STUNT;
				}
				if (this.command == ACTION_JUMP) {
					this.stance = ACTION_JUMP_STUNT;
				}
			}
		}
		// Every press ends up in pendingKey, in every state, so battle soft keys reach
		// updatePlayer even when the latch dropped the command.
		this.pendingKey = keyCode;
	}

	/**
	 * A released direction is recorded only while leftFighter.counters[1] is nonzero or the
	 * fighter blocks, which limits double taps to that window. Every release clears pendingKey,
	 * which isKeyFree reads.
	 */
	protected void keyReleased(int keyCode) {
		if ((keyCode == KEY_LEFT) || (keyCode == KEY_4)) {
			if ((this.leftFighter.counters[1] != 0) || (this.leftFighter.action == Fighter.STATE_BLOCK)) {
				this.releasedKey = keyCode;
			}
		} else if ((keyCode == KEY_RIGHT) || (keyCode == KEY_6)) {
			if ((this.leftFighter.counters[1] != 0) || (this.leftFighter.action == Fighter.STATE_BLOCK)) {
				this.releasedKey = keyCode;
			}
		}
		this.pendingKey = 0;
	}

	/**
	 * A key pressed during the first 35 ticks jumps the timer to 35; drawIntro then switches to
	 * the menu on its next paint.
	 */
	private void tickIntro() {
		if (this.startPressed) {
			if ((this.introTimer >= 0) && (this.introTimer <= 34)) {
				this.introTimer = 35;
			}
			this.startPressed = false;
		}
		this.introTimer += 1;
	}

	/**
	 * Fire or 5 toggles music, and left soft leaves. Each tick the player is then brought in line
	 * with musicMode. With music on, a player that is neither realized nor started, such as a
	 * closed one, is rebuilt by playMusic for the current stage.
	 */
	private void updateOptions() {
		if ((this.pendingKey == KEY_FIRE) || (this.pendingKey == KEY_5)) {
			this.musicMode = ((this.musicMode + 1) % 2);
		}
		// stateCounter tells where options was opened from: 0 goes back to the main menu, nonzero
		// resumes the saved battle.
		if (this.pendingKey == KEY_SOFT_LEFT) {
			if (this.stateCounter == 0) {
				this.state = STATE_MENU;
			} else {
				this.state = STATE_BATTLE;
				restoreState();
			}
			System.gc();
		}
		if (this.musicMode == 0) {
			if (this.music != null) {
				int musicState = this.music.getState();
				if ((musicState != Player.REALIZED) && (musicState != Player.STARTED)) {
					playMusic(this.stageIndex);
				}
			}
		} else if (this.musicMode == 1) {
			stopMusic();
		}
		this.keyConsumed = false;
		this.pendingKey = 0;
	}

	/**
	 * menuIndex runs 0..7 and each entry covers two values: menuIndex >> 1 gives 0 start, 1
	 * options, 2 help, 3 exit. menuCursorX moves 13 per step.
	 */
	private void updateMenu() {
		if ((this.command == KEY_DOWN) || (this.command == KEY_8)) {
			// Stepping down from 96 or up from 184 would leave the range, so the cursor jumps back
			// to 134.
			this.menuCursorX = (this.menuCursorX - 13 >= 96) ? this.menuCursorX - 13 : 134;
			this.menuIndex = ((this.menuIndex + 1) % 8);
		} else if ((this.command == KEY_UP) || (this.command == KEY_2)) {
			this.menuCursorX = (this.menuCursorX + 13 <= 184) ? this.menuCursorX + 13 : 134;
			this.menuIndex = ((this.menuIndex - 1 >= 0) ? this.menuIndex - 1 : 7);
		} else if ((this.command == KEY_FIRE) || (this.command == KEY_SOFT_LEFT)) {
			// Fire or left soft acts on the entry that holds the current index.
			if (this.menuIndex >> 1 == 0) {
				this.state = STATE_CHAR_SELECT;
			} else if (this.menuIndex >> 1 == 1) {
				this.state = STATE_OPTIONS;
			} else if (this.menuIndex >> 1 == 2) {
				this.helpY = 6;
				this.state = STATE_HELP;
			} else if (this.menuIndex >> 1 == 3) {
				// Exit runs transition kind 5: a logo overlay, then the program quits 20 ticks
				// later.
				this.transitionKind = 5;
				this.transitionActive = true;
				this.stateCounter = 0;
				this.state = STATE_TRANSITION;
			}
		}
		// The latch and command are cleared only on even indexes. From an even index one press
		// moves to the odd index, and the same command then runs again next tick. Example: index
		// 0, down → 1 (kept) → 2 (cleared), one whole entry per press.
		if (this.menuIndex % 2 == 0) {
			this.keyConsumed = false;
			this.command = 0;
		}
		this.pendingKey = 0;
	}

	/**
	 * Cycles charChoice and starts the battle transition or returns to the menu. It clears the
	 * latch every tick, so each new press counts.
	 */
	private void updateCharSelect() {
		if ((this.pendingKey == KEY_LEFT) || (this.pendingKey == KEY_4)) {
			// Left steps 0 → 1 → 2 → 0 and right steps the other way. Portraits 0, 2 and 1 are
			// drawn left to right, so left moves the highlight one column left, wrapping from the
			// first column to the last.
			if (this.charChoice == 0) {
				this.charChoice = 1;
			} else if (this.charChoice == 1) {
				this.charChoice = 2;
			} else if (this.charChoice == 2) {
				this.charChoice = 0;
			}
		} else if ((this.pendingKey == KEY_RIGHT) || (this.pendingKey == KEY_6)) {
			if (this.charChoice == 0) {
				this.charChoice = 2;
			} else if (this.charChoice == 2) {
				this.charChoice = 1;
			} else if (this.charChoice == 1) {
				this.charChoice = 0;
			}
		} else if ((this.pendingKey == KEY_SOFT_LEFT) || (this.pendingKey == KEY_FIRE)) { // choice made, start the battle
			// Kind 1 waits 18 drawn transition frames, then loads the stage in updateState.
			this.transitionKind = 1;
			this.state = STATE_TRANSITION;
		} 
		if (this.pendingKey == KEY_SOFT_RIGHT) { // back to the menu
			this.state = STATE_MENU;
			System.gc();
		}
		this.keyConsumed = false;
		this.pendingKey = 0;
	}

	/**
	 * Scrolls the text up over 20 ticks; a key press finishes the scroll at once, and a later
	 * press resets to the main menu.
	 */
	private void updateCongrats() {
		// Untouched, congratsY goes 208 → 8 after 20 ticks of -10.
		if (this.congratsTimer <= 19) {
			this.congratsTimer += 1;
			this.congratsY -= 10;
			if (this.startPressed) {
				this.congratsTimer = 20;
				this.congratsY = 28;
				this.startPressed = false;
			}
		} else if ((this.congratsTimer >= 20) && (this.startPressed)) {
			resetMenu();
			this.state = STATE_MENU;
			this.startPressed = false;
			System.gc();
		}
	}

	private void updateHelp() {
		// Help keys are stored without the latch and pendingKey is only cleared by the soft key or
		// a release, so a held direction scrolls 10 per tick. -230 leaves the last line, at helpY
		// + 400, at y = 170.
		if ((this.pendingKey == KEY_DOWN) || (this.pendingKey == KEY_8)) {
			this.helpY = (this.helpY - 10 >= -230) ? this.helpY - 10 : -230;
		} else if ((this.pendingKey == KEY_UP) || (this.pendingKey == KEY_2)) {
			this.helpY = (this.helpY + 10 <= 6) ? this.helpY + 10 : 6;
		}
		// As in options, stateCounter 0 returns to the main menu and any other value resumes the
		// saved battle.
		if (this.pendingKey == KEY_SOFT_LEFT) {
			if (this.stateCounter == 0) {
				this.state = STATE_MENU;
			} else {
				this.state = STATE_BATTLE;
				restoreState();
			}
			this.pendingKey = 0;
			System.gc();
		}
	}

	/**
	 * In-game menu: index 0 resume, 1 options, 2 help, 3 main menu. Cursor y is 73 + 15 × index.
	 */
	private void updateGameMenu() {
		if ((this.pendingKey == KEY_DOWN) || (this.pendingKey == KEY_8)) {
			// Down from 118 would reach 133 > 123, so it wraps to 73; up from 73 wraps to 118.
			// Both keep the cursor in step with the index modulo 4.
			this.gameMenuCursorY = (this.gameMenuCursorY + 15 <= 123) ? this.gameMenuCursorY + 15 : 73;
			this.gameMenuIndex = ((this.gameMenuIndex + 1) % 4);
		} else if ((this.pendingKey == KEY_UP) || (this.pendingKey == KEY_2)) {
			this.gameMenuCursorY = (this.gameMenuCursorY - 15 >= 73) ? this.gameMenuCursorY - 15 : 118;
			this.gameMenuIndex = ((this.gameMenuIndex - 1 >= 0) ? this.gameMenuIndex - 1 : 3);
		} else if ((this.pendingKey == KEY_FIRE) || (this.pendingKey == KEY_5)) {
			// Options and help keep stateCounter, which is nonzero once the battle opening has
			// passed, so leaving them returns to the battle.
			if (this.gameMenuIndex == 3) {
				resetMenu();
				this.state = STATE_MENU;
			} else if (this.gameMenuIndex == 0) {
				this.state = STATE_BATTLE;
				restoreState();
			} else if (this.gameMenuIndex == 2) {
				this.helpY = 6;
				this.state = STATE_HELP;
			} else if (this.gameMenuIndex == 1) {
				this.state = STATE_OPTIONS;
			}
		} else if (this.pendingKey == KEY_SOFT_LEFT) {
			this.state = STATE_BATTLE;
			restoreState();
		}
		this.keyConsumed = false;
		this.pendingKey = 0;
	}

	/**
	 * Advances the player one tick. Actions already set on the fighter (block, stun, 42..47) are
	 * checked first, so a fresh command cannot interrupt them. Otherwise command picks the move
	 * and the code passed to performAction, and applyActionFrame moves the scenery. Afterwards the
	 * soft keys, idle update, facing and super drain are handled.
	 */
	private void updatePlayer() {
		if (this.leftFighter.action == Fighter.STATE_BLOCK) {
			this.leftFighter.performAction(Fighter.STATE_BLOCK, this.leftFacing, this.rightFighter);
		} else if (this.leftFighter.action == Fighter.STATE_STUN) {
			this.leftFighter.performAction(Fighter.STATE_STUN, this.leftFacing, this.rightFighter);
		} else if (this.leftFighter.action == 42) {
			this.leftFighter.performAction(42, this.leftFacing, this.rightFighter);
		} else if (this.leftFighter.action == 46) {
			this.leftFighter.performAction(46, this.leftFacing, this.rightFighter);
		} else if (this.leftFighter.action == 47) {
			this.leftFighter.performAction(47, this.leftFacing, this.rightFighter);
		} else if (this.leftFighter.action == 43) {
			this.leftFighter.performAction(43, this.leftFacing, this.rightFighter);
			// Over counters[0] 3..9 the scenery bobs through slot 0; over 10..16 the fighter is
			// drawn 7 lower (17 for character 2), and at 17 it returns to frontY.
			if ((this.leftFighter.counters[0] >= 3) && (this.leftFighter.counters[0] <= 9)) {
				applyActionFrame(ACTION_JUMP, this.leftFighter, this.rightFighter, 0);
			} else if ((this.leftFighter.counters[0] >= 10) && (this.leftFighter.counters[0] < 17)) {
				if (this.charChoice <= 1) {
					this.leftFighter.moveTo(0, this.frontY + 7, this.frontBaseY);
				} else if (this.charChoice == 2) {
					this.leftFighter.moveTo(0, this.frontY + 17, this.frontBaseY);
				}
			} else if (this.leftFighter.counters[0] == 17) {
				this.leftFighter.moveTo(0, this.frontY, this.frontBaseY);
			}
		} else if (this.leftFighter.action == 44) {
			this.leftFighter.performAction(44, this.leftFacing, this.rightFighter);
			if ((this.leftFighter.counters[0] >= 3) && (this.leftFighter.counters[0] <= 9)) {
				applyActionFrame(ACTION_JUMP, this.leftFighter, this.rightFighter, 0);
			} else if ((this.leftFighter.counters[0] >= 10) && (this.leftFighter.counters[0] < 17)) {
				if (this.charChoice <= 1) {
					this.leftFighter.moveTo(0, this.frontY + 7, this.frontBaseY);
				} else if (this.charChoice == 2) {
					this.leftFighter.moveTo(0, this.frontY + 17, this.frontBaseY);
				}
			} else if (this.leftFighter.counters[0] == 17) {
				this.leftFighter.moveTo(0, this.frontY, this.frontBaseY);
			}
		} else if (this.leftFighter.action == 45) {
			this.leftFighter.performAction(45, this.leftFacing, this.rightFighter);
		} else if (this.command == ACTION_JUMP) {
			// A jump with a jump stunt armed also runs code 17 with a hit check in the same tick.
			this.leftFighter.performAction(Fighter.STATE_JUMP, this.leftFacing, this.rightFighter);
			if (stance == ACTION_JUMP_STUNT) {
				this.leftFighter.performAction(17, this.leftFacing, this.rightFighter);
				this.leftFighter.checkHit(this.rightFighter, 17, this.leftFacing);
			}
			// A landed attack bobs the scenery through slot 0 until the bob wraps to 0, which
			// clears attackLanded.
			if (this.leftFighter.attackLanded) {
				applyActionFrame(ACTION_JUMP, this.leftFighter, this.rightFighter, 0);
				if (this.animFrames[0] == 0) {
					this.leftFighter.attackLanded = false;
				}
			}
		} else if (this.command == ACTION_LEAP_RIGHT) {
			this.leftFighter.performAction(12, this.leftFacing, this.rightFighter);
			if (this.stance == ACTION_LEAP_RIGHT_STUNT) {
				this.leftFighter.performAction(17, this.leftFacing, this.rightFighter);
				this.leftFighter.checkHit(this.rightFighter, 17, this.leftFacing);
			}
			if (this.leftFighter.attackLanded) {
				// Leap right bobs and scrolls with ACTION_LEAP_LEFT, and leap left with
				// ACTION_LEAP_RIGHT.
				applyActionFrame(ACTION_LEAP_LEFT, this.leftFighter, this.rightFighter, 0);
				if (this.animFrames[0] == 0) {
					this.leftFighter.attackLanded = false;
				}
			}
		} else if (this.command == ACTION_LEAP_LEFT) {
			this.leftFighter.performAction(10, this.leftFacing, this.rightFighter);
			if (this.stance == ACTION_LEAP_LEFT_STUNT) {
				this.leftFighter.performAction(17, this.leftFacing, this.rightFighter);
				this.leftFighter.checkHit(this.rightFighter, 17, this.leftFacing);
			}
			if (this.leftFighter.attackLanded) {
				applyActionFrame(ACTION_LEAP_RIGHT, this.leftFighter, this.rightFighter, 0);
				if (this.animFrames[0] == 0) {
					this.leftFighter.attackLanded = false;
				}
			}
		} else if (this.command == ACTION_BACKDASH_LEFT) {
			this.leftFighter.performAction(4, this.leftFacing, this.rightFighter);
			applyActionFrame(ACTION_BACKDASH_RIGHT, this.leftFighter, this.rightFighter, 2);
		} else if (this.command == ACTION_DASH_LEFT) {
			if (this.stance != ACTION_DASH_LEFT_STUNT) {
				this.leftFighter.performAction(1, this.leftFacing, this.rightFighter);
			} else if (this.stance == ACTION_DASH_LEFT_STUNT) {
				this.leftFighter.performAction(18, this.leftFacing, this.rightFighter);
				this.leftFighter.checkHit(this.rightFighter, 18, this.leftFacing);
			}
			applyActionFrame(ACTION_DASH_RIGHT, this.leftFighter, this.rightFighter, 2);
		} else if (this.command == ACTION_MOVE_LEFT) {
			// A walk checks for contact before moving, the reverse of the attacks below.
			// applyActionFrame reads hitType 1 to hold the target still, so hitType is set back to
			// 0 only after that call.
			this.leftFighter.checkHit(this.rightFighter, 7, this.leftFacing);
			this.leftFighter.performAction(7, this.leftFacing, this.rightFighter);
			applyActionFrame(ACTION_MOVE_RIGHT, this.leftFighter, this.rightFighter, 1);
			if (this.leftFighter.hitType == 1) {
				this.leftFighter.hitType = 0;
			}
		} else if (this.command == ACTION_DASH_RIGHT) {
			if (this.stance != ACTION_DASH_RIGHT_STUNT) {
				this.leftFighter.performAction(3, this.leftFacing, this.rightFighter);
			} else if (this.stance == ACTION_DASH_RIGHT_STUNT) {
				this.leftFighter.performAction(18, this.leftFacing, this.rightFighter);
				this.leftFighter.checkHit(this.rightFighter, 18, this.leftFacing);
			}
			applyActionFrame(ACTION_DASH_LEFT, this.leftFighter, this.rightFighter, 2);
		} else if (this.command == ACTION_BACKDASH_RIGHT) {
			this.leftFighter.performAction(6, this.leftFacing, this.rightFighter);
			applyActionFrame(ACTION_BACKDASH_LEFT, this.leftFighter, this.rightFighter, 2);
		} else if (this.command == ACTION_MOVE_RIGHT) {
			this.leftFighter.checkHit(this.rightFighter, 9, this.leftFacing);
			this.leftFighter.performAction(9, this.leftFacing, this.rightFighter);
			applyActionFrame(ACTION_MOVE_LEFT, this.leftFighter, this.rightFighter, 1);
			if (this.leftFighter.hitType == 1) {
				this.leftFighter.hitType = 0;
			}
		} else if (this.command == KEY_7) {
			this.leftFighter.performAction(Fighter.STATE_HIT, this.leftFacing, this.rightFighter);
			this.leftFighter.checkHit(this.rightFighter, Fighter.STATE_HIT, this.leftFacing);
		} else if (this.command == KEY_9) {
			this.leftFighter.performAction(14, this.leftFacing, this.rightFighter);
			this.leftFighter.checkHit(this.rightFighter, 14, this.leftFacing);
		} else if ((this.command == KEY_8) || (this.command == KEY_DOWN)) {
			this.leftFighter.performAction(15, this.leftFacing, this.rightFighter);
			this.leftFighter.checkHit(this.rightFighter, 15, this.leftFacing);
		} else if (this.command == ACTION_BURST) { //burst up
			// Burst turns super mode on and shakes the foreground through slot 0.
			if (!this.leftSuperActive) {
				this.leftSuperActive = true;
			}
			this.leftFighter.performAction(19, this.leftFacing, this.rightFighter);
			applyActionFrame(ACTION_SHAKE, this.leftFighter, this.rightFighter, 0);
		} else if (this.command == ACTION_STUNT) {
			// Stunts use codes by character, normal (20, 22, 24) or super while bursting (21, 23,
			// 25); checkHit gets its own code.
			if (!this.leftSuperActive) {
				if (this.leftFighter.characterId == 0) {
					this.leftFighter.performAction(20, this.leftFacing, this.rightFighter);
					this.leftFighter.checkHit(this.rightFighter, 20, this.leftFacing);
				} else if (this.leftFighter.characterId == 1) {
					this.leftFighter.performAction(22, this.leftFacing, this.rightFighter);
					this.leftFighter.checkHit(this.rightFighter, 22, this.leftFacing);
				} else if (this.leftFighter.characterId == 2) {
					this.leftFighter.performAction(24, this.leftFacing, this.rightFighter);
					this.leftFighter.checkHit(this.rightFighter, 22, this.leftFacing);
				}
			} else if (this.leftSuperActive) {
				if (this.leftFighter.characterId == 0) {
					this.leftFighter.performAction(21, this.leftFacing, this.rightFighter);
					this.leftFighter.checkHit(this.rightFighter, 21, this.leftFacing);
				} else if (this.leftFighter.characterId == 1) {
					this.leftFighter.performAction(23, this.leftFacing, this.rightFighter);
					this.leftFighter.checkHit(this.rightFighter, 23, this.leftFacing);
				} else if (this.leftFighter.characterId == 2) {
					this.leftFighter.performAction(25, this.leftFacing, this.rightFighter);
					this.leftFighter.checkHit(this.rightFighter, 24, this.leftFacing);
				}
			}
		}
		// The soft keys save the battle and open the game menu (left) or pause (right). The rest
		// of this tick still runs below.
		if (this.pendingKey == KEY_SOFT_LEFT) {
			saveState();
			this.gameMenuIndex = 0;
			this.gameMenuCursorY = 73;
			this.state = STATE_GAME_MENU;
			this.command = 0;
			this.pendingKey = 0;
			this.keyConsumed = false;
		} else if (this.pendingKey == KEY_SOFT_RIGHT) {
			saveState();
			this.state = STATE_PAUSE;
			this.command = 0;
			this.pendingKey = 0;
			this.keyConsumed = false;
		}
		// updateIdle runs every tick, whatever branch ran above.
		this.leftFighter.updateIdle(this.rightFighter, this.rightFacing);
		// A bob or dash in progress cancels the walk cycle in slot 1.
		if ((this.animFrames[0] != 0) || (this.animFrames[2] != 0)) {
			this.animFrames[1] = 0;
		}
		// Facing is re-checked only when counters[0] and counters[2] are both 0.
		if ((this.leftFighter.counters[0] == 0) && (this.leftFighter.counters[2] == 0)) {
			updateFacing();
		}
		// The meter drains only while the fighter's action is below STATE_HIT. Example: a full
		// meter of 80 lasts 80 such ticks before super mode ends.
		if ((this.leftSuperActive) && (this.leftFighter.action < Fighter.STATE_HIT)) {
			this.leftFighter.comboMeter -= 1;
			if (this.leftFighter.comboMeter <= 0) {
				this.leftSuperActive = false;
			}
		}
	}

	// Moves the scenery for one frame of an action, the opposite way to the fighter
	// (a move right scrolls it by ACTION_MOVE_LEFT); slot indexes animFrames.
	private void applyActionFrame(int action, Fighter attacker,
			Fighter target, int slot) {
		// The jump case runs a seven-frame bob. step goes 1, 2, 3, 4, 3, 2, 1 for frames 0..6.
		// With stepWidth 8 the offset is the sum of 8 >> 1, 8 >> 2 and so on, giving 4, 6, 7, 7,
		// 7, 6, 4. frontY = frontBaseY + offset and backY = backBaseY + step, except at frame 3.
		// On the eighth call the frame wraps to 0 and both layers go back to base.
		int step;
		if (action == ACTION_JUMP) {
			int offset = 0;
			step = 0;
			int frame = this.animFrames[slot];
			if (frame <= 3) {
				step = frame + 1;
			} else if ((frame >= 4) && (frame <= 6)) {
				step = 7 - frame;
			}
			for (int n = 0; n < step; n++) {
				offset += (this.stepWidth >> n + 1);
			}
			this.frontY = (this.frontBaseY + offset);
			if (frame != 3) {
				this.backY = (this.backBaseY + step);
			}
			if (++frame >= 7) {
				frame = 0;
				this.frontY = this.frontBaseY;
				this.backY = this.backBaseY;
			}
			// A target that can act is moved to the new frontY, so it rides the bob with the
			// ground.
			if (target.canAct) {
				target.moveTo(0, this.frontY, this.frontBaseY);
			}
			this.animFrames[slot] = frame;
		}
		else if (action == ACTION_LEAP_LEFT) {
			int offset = 0;
			step = 0;
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			// While the target's posX is at least -9, the scenery slides left 4 front and 2 back,
			// clamped at -80 and -40. The target moves +4 to hold its place on the ground, but not
			// once the front layer reaches -80.
			if ((target.posX >= -9)) {
				newFrontX = (newFrontX - 4 > -80) ? newFrontX - 4 : -80;
				newBackX = (newBackX - 2 > -40) ? newBackX - 2 : -40;
				if ((target.canAct) && (newFrontX > -80)) {
					target.moveTo(4, 0, 0);
				}
			}
			if (frame <= 3) {
				step = frame + 1;
			} else if ((frame >= 4) && (frame <= 6)) {
				step = 7 - frame;
			}
			for (int n = 0; n < step; n++) {
				offset += (this.stepWidth >> n + 1);
			}
			this.frontY = (this.frontBaseY + offset);
			if (frame != 3) {
				this.backY = (this.backBaseY + step);
			}
			if (++frame >= 7) {
				frame = 0;
				this.frontY = this.frontBaseY;
				this.backY = this.backBaseY;
			}
			if (target.canAct) {
				target.moveTo(0, this.frontY, this.frontBaseY);
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_LEAP_RIGHT) {
			int offset = 0;
			step = 0;
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			// Mirror of the left leap: posX must be at most 114, the layers move right to -3 and
			// 0, and the target moves -4 until the front clamp is hit.
			if (target.posX <= 114) {
				newFrontX = (newFrontX + 4 < -3) ? newFrontX + 4 : -3;
				newBackX = (newBackX + 2 < 0) ? newBackX + 2 : 0;
				if ((target.canAct) && (newFrontX < -3)) {
					target.moveTo(-4, 0, 0);
				}
			}
			if (frame <= 3) {
				step = frame + 1;
			} else if ((frame >= 4) && (frame <= 6)) {
				step = 7 - frame;
			}
			for (int n = 0; n < step; n++) {
				offset += (this.stepWidth >> n + 1);
			}
			this.frontY = (this.frontBaseY + offset);
			if (frame != 3) {
				this.backY = (this.backBaseY + step);
			}
			if (++frame >= 7) {
				frame = 0;
				this.frontY = this.frontBaseY;
				this.backY = this.backBaseY;
			}
			if (target.canAct) {
				target.moveTo(0, this.frontY, this.frontBaseY);
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_BACKDASH_RIGHT) {
			// The two-pixel cases shift front by 2 and back by 1 per frame, with the same clamps
			// and posX limits as the leaps. A backdash or walk lasts 4 frames and a dash 5. At the
			// end releasedKey is cleared, so the next press of that direction is a plain move
			// again.
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			if (target.posX <= 114) {
				newFrontX = (newFrontX + 2 < -3) ? newFrontX + 2 : -3;
				newBackX = (newBackX + 1 < 0) ? newBackX + 1 : 0;
				if ((target.canAct) && (newFrontX < -3)) {
					target.moveTo(-2, 0, 0);
				}
			}
			if (++frame >= 4) {
				this.releasedKey = 0;
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_DASH_RIGHT) {
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			if (target.posX <= 114) {
				newFrontX = (newFrontX + 2 < -3) ? newFrontX + 2 : -3;
				newBackX = (newBackX + 1 < 0) ? newBackX + 1 : 0;
				if ((target.canAct) && (newFrontX < -3)) {
					target.moveTo(-2, 0, 0);
				}
			}
			// Dash runs one frame longer than the backdash and the walk, ending on the fifth call.
			if (++frame >= 5) {
				this.releasedKey = 0;
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_MOVE_RIGHT) {
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			if (target.posX <= 114) {
				newFrontX = (newFrontX + 2 < -3) ? newFrontX + 2 : -3;
				newBackX = (newBackX + 1 < 0) ? newBackX + 1 : 0;
				if ((target.canAct) && (newFrontX < -3)) {
					// When the walker's hitType is 1 the target is not pushed, so walking into
					// contact does not shove it back.
					if (attacker.hitType == 1) {
						target.moveTo(0, 0, 0);
					} else {
						target.moveTo(-2, 0, 0);
					}
				}
			}
			if (++frame >= 4) {
				this.releasedKey = 0;
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_DASH_LEFT) {
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			if (target.posX >= -9) {
				newFrontX = (newFrontX - 2 > -80) ? newFrontX - 2 : -80;
				newBackX = (newBackX - 1 > -40) ? newBackX - 1 : -40;
				if ((target.canAct) && (newFrontX > -80)) {
					target.moveTo(2, 0, 0);
				}
			}
			if (++frame >= 5) {
				this.releasedKey = 0;
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_BACKDASH_LEFT) {
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			if (target.posX >= -9) {
				newFrontX = (newFrontX - 2 > -80) ? newFrontX - 2 : -80;
				newBackX = (newBackX - 1 > -40) ? newBackX - 1 : -40;
				if ((target.canAct) && (newFrontX > -80)) {
					target.moveTo(2, 0, 0);
				}
			}
			if (++frame >= 4) {
				this.releasedKey = 0;
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_MOVE_LEFT) {
			int frame = this.animFrames[slot];
			int newFrontX = this.frontX;
			int newBackX = this.backX;
			if (target.posX >= -9) {
				newFrontX = (newFrontX - 2 > -80) ? newFrontX - 2 : -80;
				newBackX = (newBackX - 1 > -40) ? newBackX - 1 : -40;
				if ((target.canAct) && (newFrontX > -80)) {
					if (attacker.hitType == 1) {
						target.moveTo(0, 0, 0);
					} else {
						target.moveTo(2, 0, 0);
					}
				}
			}
			if (++frame >= 4) {
				this.releasedKey = 0;
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontX = newFrontX;
			this.backX = newBackX;
		} else if (action == ACTION_SHAKE) {
			// Shake moves the foreground one pixel down on even frames and back to base on odd
			// ones, over seven frames.
			int frame = this.animFrames[slot];
			int newFrontY = frame % 2 == 0 ? this.frontBaseY + 1 : this.frontBaseY;
			if (++frame >= 7) {
				frame = 0;
			}
			this.animFrames[slot] = frame;
			this.frontY = newFrontY;
		}
	}

	/**
	 * Opponent counterpart of updatePlayer. It follows rightFighter.action instead of command,
	 * uses slots 3..5, and calls leftFighter.blockIfBackingAway before each attack's hit check.
	 * Block, idle update, facing and super drain run after the chain.
	 */
	private void updateOpponentAi() {
		if (this.rightFighter.action == Fighter.STATE_STUN) {
			this.rightFighter.performAction(Fighter.STATE_STUN, this.rightFacing, this.leftFighter);
		} else if (this.rightFighter.action == 42) {
			this.rightFighter.performAction(42, this.rightFacing, this.leftFighter);
		} else if (this.rightFighter.action == 46) {
			this.rightFighter.performAction(46, this.rightFacing, this.leftFighter);
		} else if (this.rightFighter.action == 47) {
			this.rightFighter.performAction(47, this.rightFacing, this.leftFighter);
		} else if (this.rightFighter.action == 43) {
			this.rightFighter.performAction(43, this.rightFacing, this.leftFighter);
			if ((this.rightFighter.counters[0] >= 3) && (this.rightFighter.counters[0] <= 9)) {
				applyActionFrame(ACTION_JUMP, this.rightFighter, this.leftFighter, 3);
			} else if ((this.rightFighter.counters[0] >= 10) && (this.rightFighter.counters[0] < 17)) {
				// Opponents 3 and 4 drop 7 during the landing frames and opponent 5 drops 17, as
				// characters 0..2 do in updatePlayer.
				if (this.opponentId <= 4) {
					this.rightFighter.moveTo(0, this.frontY + 7, this.frontBaseY);
				} else if (this.opponentId == 5) {
					this.rightFighter.moveTo(0, this.frontY + 17, this.frontBaseY);
				}
			} else if (this.rightFighter.counters[0] == 17) {
				this.rightFighter.moveTo(0, this.frontY, this.frontBaseY);
			}
		} else if (this.rightFighter.action == 44) {
			this.rightFighter.performAction(44, this.rightFacing, this.leftFighter);
			if ((this.rightFighter.counters[0] >= 3) && (this.rightFighter.counters[0] <= 9)) {
				applyActionFrame(ACTION_JUMP, this.rightFighter, this.leftFighter, 3);
			} else if ((this.rightFighter.counters[0] >= 10) && (this.rightFighter.counters[0] < 17)) {
				if (this.opponentId <= 4) {
					this.rightFighter.moveTo(0, this.frontY + 7, this.frontBaseY);
				} else if (this.opponentId == 5) {
					this.rightFighter.moveTo(0, this.frontY + 17, this.frontBaseY);
				}
			} else if (this.rightFighter.counters[0] == 17) {
				this.rightFighter.moveTo(0, this.frontY, this.frontBaseY);
			}
		} else if (this.rightFighter.action == 45) {
			this.rightFighter.performAction(45, this.rightFacing, this.leftFighter);
		} else if ((this.rightFighter.action == Fighter.STATE_JUMP) || (this.rightFighter.action == 17)) {
			// A jumping opponent also runs code 17 when its action is 17; a landed hit bobs the
			// scenery through slot 3.
			this.rightFighter.performAction(Fighter.STATE_JUMP, this.rightFacing, this.leftFighter);
			if (this.rightFighter.action == 17) {
				this.rightFighter.performAction(17, this.rightFacing, this.leftFighter);
			}
			if (this.rightFighter.attackLanded) {
				applyActionFrame(ACTION_JUMP, this.rightFighter, this.leftFighter, 3);
				if (this.animFrames[3] == 0) {
					this.rightFighter.attackLanded = false;
				}
			}
		} else if ((this.rightFighter.action == 12) || (this.rightFighter.action == 17)) {
			this.rightFighter.performAction(12, this.rightFacing, this.leftFighter);
			if (this.rightFighter.action == 17) {
				this.rightFighter.performAction(17, this.rightFacing, this.leftFighter);
			}
			if (this.rightFighter.attackLanded) {
				applyActionFrame(ACTION_LEAP_LEFT, this.rightFighter, this.leftFighter, 3);
				if (this.animFrames[3] == 0) {
					this.rightFighter.attackLanded = false;
				}
			}
		} else if ((this.rightFighter.action == 10) || (this.rightFighter.action == 17)) {
			this.rightFighter.performAction(10, this.rightFacing, this.leftFighter);
			if (this.rightFighter.action == 17) {
				this.rightFighter.performAction(17, this.rightFacing, this.leftFighter);
			}
			if (this.rightFighter.attackLanded) {
				applyActionFrame(ACTION_LEAP_RIGHT, this.rightFighter, this.leftFighter, 3);
				if (this.animFrames[3] == 0) {
					this.rightFighter.attackLanded = false;
				}
			}
		} else if (this.rightFighter.action == 4) {
			this.rightFighter.performAction(4, this.rightFacing, this.leftFighter);
			applyActionFrame(ACTION_BACKDASH_RIGHT, this.rightFighter, this.leftFighter, 5);
		} else if (this.rightFighter.action == 6) {
			this.rightFighter.performAction(6, this.rightFacing, this.leftFighter);
			applyActionFrame(ACTION_BACKDASH_LEFT, this.rightFighter, this.leftFighter, 5);
		} else if (this.rightFighter.action == 1) {
			this.rightFighter.performAction(1, this.rightFacing, this.leftFighter);
			applyActionFrame(ACTION_DASH_RIGHT, this.rightFighter, this.leftFighter, 5);
		} else if (this.rightFighter.action == 3) {
			this.rightFighter.performAction(3, this.rightFacing, this.leftFighter);
			applyActionFrame(ACTION_DASH_LEFT, this.rightFighter, this.leftFighter, 5);
		} else if (this.rightFighter.action == 7) {
			this.rightFighter.checkHit(this.leftFighter, 7, this.rightFacing);
			this.rightFighter.performAction(7, this.rightFacing, this.leftFighter);
			applyActionFrame(ACTION_MOVE_RIGHT, this.rightFighter, this.leftFighter, 4);
			if (this.rightFighter.hitType == 1) {
				this.rightFighter.hitType = 0;
			}
		} else if (this.rightFighter.action == 9) {
			this.rightFighter.checkHit(this.leftFighter, 9, this.rightFacing);
			this.rightFighter.performAction(9, this.rightFacing, this.leftFighter);
			applyActionFrame(ACTION_MOVE_LEFT, this.rightFighter, this.leftFighter, 4);
			if (this.rightFighter.hitType == 1) {
				this.rightFighter.hitType = 0;
			}
		} else if (this.rightFighter.action == Fighter.STATE_HIT) {
			this.rightFighter.performAction(Fighter.STATE_HIT, this.rightFacing, this.leftFighter);
			leftFighter.blockIfBackingAway(this.leftFacing);
			this.rightFighter.checkHit(this.leftFighter, Fighter.STATE_HIT, this.rightFacing);
		} else if (this.rightFighter.action == 14) {
			this.rightFighter.performAction(14, this.rightFacing, this.leftFighter);
			leftFighter.blockIfBackingAway(this.leftFacing);
			this.rightFighter.checkHit(this.leftFighter, 14, this.rightFacing);
		} else if (this.rightFighter.action == 15) {
			this.rightFighter.performAction(15, this.rightFacing, this.leftFighter);
			leftFighter.blockIfBackingAway(this.leftFacing);
			this.rightFighter.checkHit(this.leftFighter, 15, this.rightFacing);
		} else if (this.rightFighter.action == 18) {
			this.rightFighter.performAction(18, this.rightFacing, this.leftFighter);
			leftFighter.blockIfBackingAway(this.leftFacing);
			this.rightFighter.checkHit(this.leftFighter, 18, this.rightFacing);
		} else if ((this.rightFighter.action == 19)) { //burst up	
			// The opponent's burst works only if its meter is exactly 80 when action 19 arrives;
			// otherwise nothing happens that tick.
			if (!this.rightSuperActive) {
				if (this.rightFighter.comboMeter == 80) {
					this.rightSuperActive = true;
				}
			}
			if (this.rightSuperActive) {
				this.rightFighter.performAction(19, this.rightFacing, this.leftFighter);
				applyActionFrame(ACTION_SHAKE, this.rightFighter, this.leftFighter, 3);
			}
		} else if ((this.rightFighter.action >= 20) && (this.rightFighter.action <= 25)) { //super
			// Any action from 20 to 25 maps to the opponent's own stunt by characterId (3, 4, 5):
			// the normal code without super and the higher code with super.
			if (this.rightSuperActive) {
				if (this.rightFighter.characterId == 3) {
					this.rightFighter.performAction(21, this.rightFacing, this.leftFighter);
					leftFighter.blockIfBackingAway(this.leftFacing);
					this.rightFighter.checkHit(this.leftFighter, 21, this.rightFacing);
				} else if (this.rightFighter.characterId == 4) {
					this.rightFighter.performAction(23, this.rightFacing, this.leftFighter);
					leftFighter.blockIfBackingAway(this.leftFacing);
					this.rightFighter.checkHit(this.leftFighter, 23, this.rightFacing);
				} else if (this.rightFighter.characterId == 5) {
					this.rightFighter.performAction(25, this.rightFacing, this.leftFighter);
					leftFighter.blockIfBackingAway(this.leftFacing);
					this.rightFighter.checkHit(this.leftFighter, 24, this.rightFacing);
				}
			} else if (!this.rightSuperActive) {
				if (this.rightFighter.characterId == 3) {
					this.rightFighter.performAction(20, this.rightFacing, this.leftFighter);
					leftFighter.blockIfBackingAway(this.leftFacing);
					this.rightFighter.checkHit(this.leftFighter, 20, this.rightFacing);
				} else if (this.rightFighter.characterId == 4) {
					this.rightFighter.performAction(22, this.rightFacing, this.leftFighter);
					leftFighter.blockIfBackingAway(this.leftFacing);
					this.rightFighter.checkHit(this.leftFighter, 22, this.rightFacing);
				} else if (this.rightFighter.characterId == 5) {
					this.rightFighter.performAction(24, this.rightFacing, this.leftFighter);
					leftFighter.blockIfBackingAway(this.leftFacing);
					this.rightFighter.checkHit(this.leftFighter, 22, this.rightFacing);
				}
			}
		}
		// Block runs outside the chain, after any other action handled this tick.
		if (this.rightFighter.action == Fighter.STATE_BLOCK) {
			this.rightFighter.performAction(Fighter.STATE_BLOCK, this.rightFacing, this.leftFighter);
		}
		this.rightFighter.updateOpponentIdle(this.leftFighter, this.leftFacing);
		if ((this.animFrames[3] != 0) || (this.animFrames[5] != 0)) {
			this.animFrames[4] = 0;
		}
		if ((this.rightFighter.counters[0] == 0) && (this.rightFighter.counters[2] == 0)) {
			updateOpponentFacing();
		}
		// Unlike the player, the opponent's super drains every tick, whatever its action.
		if (this.rightSuperActive) {
			this.rightFighter.comboMeter -= 1;
			if (this.rightFighter.comboMeter <= 0) {
				this.rightSuperActive = false;
			}
		}
	}

	/**
	 * Flips the player when it crosses the opponent and moves posX 25 to match the mirrored sheet.
	 * With facings opposite, it flips only 35 past the opponent. Example: opponent at 60, player
	 * reaching 95 while facing 0 gets leftFacing 1 and posX 70. With facings equal, any crossing
	 * flips.
	 */
	private void updateFacing() {
		if (this.leftFacing != this.rightFacing) {
			if ((this.leftFighter.posX >= this.rightFighter.posX + 35) && (this.leftFacing == 0)) {
				this.leftFacing = 1;
				this.leftFighter.posX -= 25;
			} else if ((this.leftFighter.posX + 35 < this.rightFighter.posX) && (this.leftFacing == 1)) {
				this.leftFacing = 0;
				this.leftFighter.posX += 25;
			}
		} else if (this.leftFacing == this.rightFacing) {
			if ((this.leftFighter.posX >= this.rightFighter.posX) && (this.leftFacing == 0)) {
				this.leftFacing = 1;
				this.leftFighter.posX -= 25;
			} else if ((this.leftFighter.posX <= this.rightFighter.posX) && (this.leftFacing == 1)) {
				this.leftFacing = 0;
				this.leftFighter.posX += 25;
			}
		}
	}

	/**
	 * Mirror of updateFacing for the opponent, moving posX +25 or -25 the other way.
	 */
	private void updateOpponentFacing() {
		if (this.leftFacing != this.rightFacing) {
			if ((this.leftFighter.posX >= this.rightFighter.posX + 35) && (this.rightFacing == 1)) {
				this.rightFacing = 0;
				this.rightFighter.posX += 25;
			} else if ((this.leftFighter.posX + 35 < this.rightFighter.posX) && (this.rightFacing == 0)) {
				this.rightFacing = 1;
				this.rightFighter.posX -= 25;
			}
		} else if (this.leftFacing == this.rightFacing) {
			if ((this.leftFighter.posX >= this.rightFighter.posX) && (this.rightFacing == 1)) {
				this.rightFacing = 0;
				this.rightFighter.posX += 25;
			} else if ((this.leftFighter.posX <= this.rightFighter.posX) && (this.rightFacing == 0)) {
				this.rightFacing = 1;
				this.rightFighter.posX -= 25;
			}
		}
	}

	/**
	 * Draws the logo, and once introTimer reaches 35 it also resets the menu and changes state
	 * from inside paint.
	 */
	private void drawIntro(Graphics g) {
		if ((this.introTimer >= 0) && (this.introTimer <= 34)) {
			g.drawImage(this.logoImage, 35, 70, 0);
		} else if (this.introTimer >= 35) {
			g.drawImage(this.logoImage, 35, 70, 0);
			resetMenu();
			this.state = STATE_MENU;
			this.introTimer = 0;
		}
	}

	/**
	 * Draws the animated banner, the scrolling strip, the menu images and the selector frame
	 * chosen by menuIndex. It also advances the scroll and banner counters, so these animations
	 * move once per paint.
	 */
	private void drawTitleMenu(Graphics g) {
		drawMenuFrame(g, 4, 8, 80, this.titleFrame, 5, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 5; i++) {
			g.drawImage(this.menuImages[3], this.scrollA + (i - 1)
					* 48, 60, 0);
		}
		this.scrollA += 2;
		this.scrollB -= 2;
		if (this.scrollA >= 48) {
			this.scrollA = 0;
		}
		if (this.scrollB <= -48) {
			this.scrollB = 0;
		}
		g.drawImage(this.menuImages[1], 27, 60, 0);
		g.drawImage(this.menuImages[2], 0, 130, 0);
		this.titleFrame = ((this.titleFrame + 1) % 5);
		drawMenuFrame(g, 0, 66, 130, this.menuIndex, 4, Graphics.TOP | Graphics.LEFT);
		if (this.introTimer <= 2) {
			this.introTimer += 1;
		}
	}

	/**
	 * Draws the three portraits and covers the two that are not chosen with netImage. With w the
	 * net width, the free column is 8 for choice 0, 8 + w for choice 2 and 8 + 2w for choice 1, in
	 * two rows at 45 and 99.
	 */
	private void drawCharSelect(Graphics g) {
		int netWidth = this.netImage.getWidth();
		for (int j = 0; j < 5; j++) {
			g.drawImage(this.menuImages[3], this.scrollA + (j - 1)
					* 48, 20, 0);
			g.drawImage(this.menuImages[3], this.scrollB + j * 48,
					156, 0);
		}
		drawMenuFrame(g, 5, 66, 25, 2, 3, 0);
		drawMenuFrame(g, 5, 10, 161, 0, 3, 0);
		drawMenuFrame(g, 5, 120, 161, 1, 3, 0);
		this.scrollA += 2;
		this.scrollB -= 2;
		if (this.scrollA >= 48) {
			this.scrollA = 0;
		}
		if (this.scrollB <= -48) {
			this.scrollB = 0;
		}
		g.drawImage(this.roleImages[0], 8, 45, 0);
		g.drawImage(this.roleImages[2], 64, 45, 0);
		g.drawImage(this.roleImages[1], 120, 45, 0);
		if (this.charChoice == 0) {
			g.drawImage(this.netImage, 8 + netWidth, 45, 0);
			g.drawImage(this.netImage, 8 + netWidth, 99, 0);
			g.drawImage(this.netImage, 8 + 2 * netWidth, 45, 0);
			g.drawImage(this.netImage, 8 + 2 * netWidth, 99, 0);
		} else if (this.charChoice == 1) {
			g.drawImage(this.netImage, 8 + netWidth, 45, 0);
			g.drawImage(this.netImage, 8 + netWidth, 99, 0);
			g.drawImage(this.netImage, 8, 45, 0);
			g.drawImage(this.netImage, 8, 99, 0);
		} else if (this.charChoice == 2) {
			g.drawImage(this.netImage, 8 + 2 * netWidth, 45, 0);
			g.drawImage(this.netImage, 8 + 2 * netWidth, 99, 0);
			g.drawImage(this.netImage, 8, 45, 0);
			g.drawImage(this.netImage, 8, 99, 0);
		}
	}

	private void drawHelp(Graphics g) {
		g.drawImage(this.backdropImages[2], 0, 0, 0);
		g.setColor(0x00FF00);
		g.drawString("Keyboard Instruction:", 88, this.helpY, Graphics.HCENTER | Graphics.TOP);
		g.drawString("1: Leap Left", 2, this.helpY + 20, 0);
		g.drawString("2/up: Jump", 2, this.helpY + 40, 0);
		g.drawString("3: Leap Right", 2, this.helpY + 60, 0);
		g.drawString("4/left: Move Left", 2, this.helpY + 80, 0);
		g.drawString("5/Select: Burst Up", 2, this.helpY + 100, 0); 
		g.drawString("6/right: Move Right", 2, this.helpY + 120, 0);
		g.drawString("7: Hit", 2, this.helpY + 140, 0);
		g.drawString("8/down: Fierce Swipe", 2, this.helpY + 160, 0);
		g.drawString("9: Swipe", 2, this.helpY + 180, 0);
		g.drawString("right+right: Dash", 2, this.helpY + 200, 0);
		g.drawString("Forward, could get", 10, this.helpY + 220, 0);
		g.drawString("through the opponent", 10, this.helpY + 240, 0);
		g.drawString("left+left:Dash Backward", 2, this.helpY + 260, 0);
		g.drawString("Stunt: left+right+7/9", 2, this.helpY + 280, 0);
		g.drawString("Super Stunt:", 2, this.helpY + 300, 0);
		g.drawString("  left+right+7/9,", 8, this.helpY + 320, 0);
		g.drawString("under burst up", 2, this.helpY + 340, 0);
		g.drawString("statement", 8, this.helpY + 360, 0);
		g.drawString("pause: RightSoft", 2, this.helpY + 380, 0);
		g.drawString("game menu: LeftSoft", 2, this.helpY + 400, 0);
		System.gc();
	}

	private void drawCongrats(Graphics g) {
		g.drawImage(this.backdropImages[2], 0, 0, 0);
		g.setColor(0x00FF00);
		g.drawString("Congratulation!", 2, this.congratsY, 0);
		g.drawString("You\u2019re a good fighter!", 2, this.congratsY + 20, 0);
		g.drawString("Are you sure that you", 2, this.congratsY + 40, 0);
		g.drawString("won the game within", 2, this.congratsY + 60, 0);
		g.drawString("the minimum time?", 2, this.congratsY + 80, 0);
		g.drawString("If \u201cyes\u201d, you will", 2, this.congratsY + 100, 0);
		g.drawString("be theFight King!", 2, this.congratsY + 120, 0);
		g.drawString("Dare you rise to the ", 2, this.congratsY + 140, 0);
		g.drawString("challenge?", 2, this.congratsY + 160, 0);
		System.gc();
	}

	/**
	 * Portraits are drawn only for kinds 1 and 2 while rightOutcome is at most 2 and the game is
	 * not over. Frames 0..4 show backdrops 0, 0, 1, 1, 2, and later frames the versus screen.
	 * transitionFrame advances only here, so the waits in updateState count painted frames.
	 * Example: the player portrait goes -48 → -24 → 0 → 12.
	 */
	private void drawTransition(Graphics g) {
		if ((this.transitionKind <= 2) && (this.rightOutcome <= 2)
				&& (!this.finalRound)) {
			if (this.transitionFrame <= 4) {
				g.drawImage(this.backdropImages[this.transitionFrame / 2],
						0, 0, 0);
			} else {
				g.drawImage(this.backdropImages[2], 0, 0, 0);
				g.drawImage(this.vsImage, 88, 82, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xFFFFFF);
				g.drawString("Loading...", 88, 190, Graphics.HCENTER | Graphics.TOP);
			}
			g.drawImage(this.roleImages[this.charChoice],
					this.playerPortraitX, 30, 0);
			if ((this.stageIndex == 0) && (this.leftOutcome == 0)) {
				g.drawImage(this.roleImages[0], this.opponentPortraitX, 70,
						0);
			} else if ((this.stageIndex == 0) && (this.leftOutcome != 0)) {
				g.drawImage(this.roleImages[1], this.opponentPortraitX, 70,
						0);
			} else if (this.stageIndex == 1) {
				g.drawImage(this.roleImages[2], this.opponentPortraitX, 70,
						0);
			}
			this.playerPortraitX += 24;
			this.opponentPortraitX -= 24;
			this.playerPortraitX = (this.playerPortraitX >= 12 ? 12 : this.playerPortraitX);
			this.opponentPortraitX = (this.opponentPortraitX <= 116 ? 116 : this.opponentPortraitX);
		}
		this.transitionFrame += 1;
		// The exit transition covers the screen and shows the logo for stateCounter 0..18.
		if (this.transitionActive) {
			g.setColor(254, 240, 245);
			g.fillRect(0, 0, 176, 208);
			if ((this.stateCounter >= 0) && (this.stateCounter <= 18)) {
				g.drawImage(this.logoImage, 32, 70, 0);
			}
		}
	}

	/**
	 * Draws in this order: scenery, optional red flash, both fighters, stage 2 front props,
	 * fade-in, round banner, effects, black top bar, HUD, black bottom bar and fade-out. Later
	 * layers cover earlier ones.
	 */
	private void drawBattle(Graphics g) {
		drawBackground(g);
		if (this.redFlash) {
			g.setColor(0xFF0000);
			g.fillRect(0, 28, 176, 188);
		}
		this.leftFighter.draw(g, this.playerSheets[this.leftFacing]);
		this.rightFighter.draw(g, this.opponentSheets[this.rightFacing]);
		if (this.stageIndex == 2) {
			g.drawImage(this.staticImages[1], this.frontX,
					this.frontY + 135, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.staticImages[2], this.frontX + 180,
					this.frontY + 135, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (this.fadeInActive) {
			drawTintedRect(g, 0, 28, 176, 165, this.fadeAlpha << 24
					| 0xFFFFFF);
			this.fadeAlpha = ((this.fadeAlpha + 32 <= 255) ? this.fadeAlpha + 32
					: 255);
		}
		// The banner shows frame 0 for counter 0..15 and frame 1 for 16..24. From 26 it shows
		// frame 2 or 3 by who won the round; at 25 there is none.
		if (this.stateCounter <= 15) {
			drawCharGauge(g, 52, 80, 0);
		} else if ((this.stateCounter >= 16) && (this.stateCounter <= 24)) {
			drawCharGauge(g, 52, 80, 1);
		} else if (this.stateCounter >= 26) {
			if ((this.rightOutcome == 0) && (this.leftOutcome == 2)) {
				drawCharGauge(g, 52, 80, 2);
			} else if ((this.rightOutcome == 2) && (this.leftOutcome == 0)) {
				drawCharGauge(g, 52, 80, 3);
			}
		}
		drawEffects(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, 28);
		drawHud(g);
		g.fillRect(0, 188, screenWidth, 20);
		if (this.fadeOutActive) {
			drawTintedRect(g, 0, 0, 176, 208, this.fadeAlpha << 24
					| 0xFFFFFF);
			this.fadeAlpha = ((this.fadeAlpha + 32 <= 255) ? this.fadeAlpha + 32
					: 255);
		}
	}

	/**
	 * Shifts the hp image to show remaining health. Example: the left offset is 50 - health/3, so
	 * health 90 gives 20 and the bar is drawn at x = -20. The right bar is at 142 - health/3 for
	 * opponents 3 and 4, and health/4 is used for character 2 and opponent 5.
	 */
	public void drawHud(Graphics g) {
		int leftHpOffset = 0;
		int rightHpOffset = 0;
		if (this.charChoice <= 1) {
			leftHpOffset = 50 - this.leftFighter.health / 3;
		} else if (this.charChoice == 2) {
			leftHpOffset = 50 - this.leftFighter.health / 4;
		}
		g.drawImage(this.hpImage, -leftHpOffset, 0, 0);
		// Half the meter places the mana gauge: a full 80 gives 40, which draws the green lines
		// when super is off.
		int leftMp = this.leftFighter.comboMeter / 2;
		drawMpGauge(g, -6 + leftMp, 6, this.blinkFrame);
		if (this.leftSuperActive) {
			g.setColor(0xFF0000);
			g.drawLine(34, 5, 75, 5);
			g.drawLine(34, 9, 71, 9);
			g.setColor(0);
		} else if (leftMp == 40) {
			g.setColor(0x00FF33);
			g.drawLine(34, 5, 75, 5);
			g.drawLine(34, 9, 71, 9);
			g.setColor(0);
		}
		drawStatusIcon(g, 0, 0, this.charChoice);
		if ((this.leftOutcome == 1) || (this.leftOutcome == 2)) {
			g.drawImage(this.victoryImage, 35, 12, 0);
		}
		if (this.opponentId <= 4) {
			rightHpOffset = this.rightFighter.health / 3;
		} else if (this.opponentId == 5) {
			rightHpOffset = this.rightFighter.health / 4;
		}
		g.drawImage(this.hpImage, 142 - rightHpOffset, 0, 0);
		int rightMp = this.rightFighter.comboMeter / 2;
		drawMpGauge(g, 142 - rightMp, 6, 4 + this.blinkFrame);
		if (this.rightSuperActive) {
			g.setColor(0xFF0000);
			g.drawLine(100, 5, 140, 5);
			g.drawLine(103, 9, 140, 9);
			g.setColor(0);
		} else if (rightMp == 40) {
			g.setColor(0x00FF33);
			g.drawLine(99, 5, 140, 5);
			g.drawLine(103, 9, 140, 9);
			g.setColor(0);
		}
		drawStatusIcon(g, 142, 0, this.opponentId);
		if ((this.rightOutcome == 1) || (this.rightOutcome == 2)) {
			g.drawImage(this.victoryImage, 130, 12, 0);
		}
		this.blinkFrame = ((this.blinkFrame + 1) % 4);
	}

	/**
	 * Draws each stage's sky, drifting clouds and back layer, then the foreground at frontX,
	 * frontY. Stage 0 clouds move at half speed and wrap at 452 to -80 + backX. Stage 1 draws two
	 * copies 263 apart and wraps at 526, where 526 >> 1 = 263 keeps the loop seamless.
	 */
	public void drawBackground(Graphics g) {
		if (this.stageIndex == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(this.backImage, this.backX, this.backY, 0);
			if (this.sceneScroll <= 452) {
				g.drawImage(this.cloudImage, -30
						+ (this.sceneScroll >> 1) + this.backX, -8 + this.backY,
						0);
				g.drawImage(this.cloudImage, -10
						+ (this.sceneScroll >> 1) + this.backX, 3 + this.backY, 0);
				this.sceneScroll += 1;
			} else if (this.sceneScroll > 452) {
				this.sceneScroll = (-80 + this.backX);
			}
			if (this.sceneScrollB <= 256) {
				g.drawImage(this.cloudImage, 60 + this.sceneScrollB
						+ this.backX, this.backY, 0);
				this.sceneScrollB += 1;
			} else if (this.sceneScrollB > 256) {
				this.sceneScrollB = (-120 + this.backX);
			}
		} else if (this.stageIndex == 1) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(this.cloudImage, this.sceneScroll >> 1, 28, 0);
			g.drawImage(this.cloudImage, -263
					+ (this.sceneScroll >> 1), 28, 0);
			this.sceneScroll += 1;
			if (this.sceneScroll >= 526) {
				this.sceneScroll = 0;
			}
			g.drawImage(this.backImage, this.backX, this.backY, 0);
		} else if (this.stageIndex == 2) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(this.staticImages[0], 79 + this.backX, 40, 0);
			if (this.sceneScroll <= 452) {
				g.drawImage(this.cloudImage, -90 + this.sceneScroll
						+ this.backX, 36, 0);
				this.sceneScroll += 1;
			} else if (this.sceneScroll > 452) {
				this.sceneScroll = (-80 + this.backX);
			}
			if (this.sceneScrollB <= 256) {
				g.drawImage(this.cloudImage, 60 + this.sceneScrollB
						+ this.backX, 73, 0);
				g.drawImage(this.cloudImage, -10 + this.sceneScrollB
						+ this.backX, 64, 0);
				this.sceneScrollB += 1;
			} else if (this.sceneScrollB > 256) {
				this.sceneScrollB = (-120 + this.backX);
			}
			g.drawImage(this.backImage, this.backX, this.backBaseY, 0);
		}
		g.drawImage(this.frontImage, this.frontX, this.frontY, 0);
	}

	/**
	 * Called on the paint thread; the loop forces it with serviceRepaints after each update, so
	 * each tick gets one frame.
	 */
	protected void paint(Graphics g) {
		if (this.state == STATE_INTRO) {
			g.setColor(254, 240, 245);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawIntro(g);
		} else if (this.state == STATE_MENU) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawTitleMenu(g);
		} else if (this.state == STATE_CHAR_SELECT) {
			g.drawImage(this.backdropImages[2], 0, 0, 0);
			drawCharSelect(g);
		} else if (this.state == STATE_CONGRATS) {
			drawCongrats(g);
		} else if (this.state == STATE_HELP) {
			drawHelp(g);
		} else if (this.state == STATE_PAUSE) {
			// Pause covers the screen with a 4 × 4 grid of netImage at 48 × 54 steps.
			for (int i = 0; i <= 15; i++) {
				g.drawImage(this.netImage, i % 4 * 48, i / 4 * 54, 0);
			}
		} else if (this.state == STATE_GAME_MENU) {
			g.drawImage(this.backdropImages[2], 0, 0, 0);
			g.drawImage(this.cursorImage, 50, this.gameMenuCursorY, 0);
			g.drawImage(this.menuImages[0], 88, 70, Graphics.HCENTER | Graphics.TOP);
		} else if (this.state == STATE_OPTIONS) {
			g.drawImage(this.backdropImages[2], 0, 0, 0);
			g.drawImage(this.soundBackImage, 0, 80, 0);
			g.drawImage(this.soundIcon, 27, 81, 0);
			if (this.musicMode == 0) {
				g.drawImage(this.soundOnIcon, 124, 81, 0);
			} else if (this.musicMode == 1) {
				g.drawImage(this.soundOffIcon, 124, 81, 0);
			}
		} else if (this.state == STATE_TRANSITION) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawTransition(g);
		} else if (this.state == STATE_BATTLE) {
			drawBattle(g);
		}
	}

	private Thread loopThread;
	private boolean running;

	/**
	 * Runs until stopThread clears running. serviceRepaints returns only after the frame is
	 * painted, so updates and drawing take turns, and each tick lasts its work plus frameDelay.
	 */
	private void runLoop() {
		while (this.running) {
			updateState();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(this.frameDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs one tick of the current state's logic, then paint draws it.
	 */
	private void updateState() {
		switch (this.state) {
		case STATE_INTRO:
			tickIntro();
			break;
		case STATE_MENU:
			updateMenu();
			break;
		case STATE_CHAR_SELECT:
			updateCharSelect();
			break;
		case STATE_BATTLE:
			// The first 25 battle ticks count the opening; command and stance are cleared, so no
			// input acts.
			if (this.stateCounter <= 24) {
				this.stateCounter += 1;
				this.command = 0;
				this.stance = 0;
				break;
			} else if ((this.rightOutcome != 2) && (this.rightOutcome != 1)) {
				// A match lost by the player fades out over counter 26..36 at 85 ms, then runs
				// transition 2 at 37. A match won by the player fades over 26..32 and leaves at
				// 33.
				if ((this.leftOutcome != 2) && (this.leftOutcome != 1)) {
					if (this.rightOutcome >= 3) {
						if ((this.stateCounter >= 26) && (this.stateCounter <= 36)) {
							this.fadeOutActive = true;
							this.frameDelay = 85;
							int alpha = this.fadeAlpha + 32;
							this.fadeAlpha = (alpha <= 255 ? alpha : 255);
							this.stateCounter += 1;
							break;
						} else if (this.stateCounter == 37) {
							this.fadeOutActive = false;
							this.frameDelay = 30;
							this.fadeAlpha = 0;
							this.transitionKind = 2;
							this.state = STATE_TRANSITION;
							break;
						}
					} else if (this.leftOutcome >= 3) {
						if ((this.stateCounter >= 26) && (this.stateCounter <= 32)) {
							this.fadeOutActive = true;
							int alpha = this.fadeAlpha + 32;
							this.fadeAlpha = (alpha <= 255 ? alpha : 255);
							this.stateCounter += 1;
							break;
						} else if (this.stateCounter == 33) {
							this.fadeOutActive = false;
							this.fadeAlpha = 0;
							this.transitionKind = 2;
							this.state = STATE_TRANSITION;
							break;
						}
					}
				} else if ((this.stateCounter >= 26) && (this.stateCounter <= 39)) {
					// A round won by either side waits counter 26..39, then at 40 runs transition
					// 3, which resets the round.
					this.stateCounter += 1;
					break;
				} else if (this.stateCounter == 40) {
					this.transitionKind = 3;
					this.state = STATE_TRANSITION;
					break;
				}
			} else if ((this.stateCounter >= 26) && (this.stateCounter <= 39)) {
				this.stateCounter += 1;
				break;
			} else if (this.stateCounter == 40) {
				this.transitionKind = 3;
				this.state = STATE_TRANSITION;
				break;
			}
			// While the opponent's action is below STATE_BLOCK, a new one is drawn by half
			// distance: ≤16, 20..36, 48..64 or other. Each band passes a random 0..89 and its own
			// table number (2, 3, 4 or rightFacing) to setActionFromTable. An opponent in actions
			// 10..12 switches to 17 with odds 1/4, 1/3 and 1/2 in the first three bands.
			if (this.rightFighter.action < Fighter.STATE_BLOCK) {
				if (this.rightFighter.posX - this.leftFighter.posX >>> 1 <= 16) {
					if ((this.rightFighter.action >= 10)
							&& (this.rightFighter.action <= 12)) {
						if (((this.rng.nextInt() >>> 1) % 4 == 0)
								|| (this.rightFighter.action == 17)) {
							this.rightFighter.setActionFromTable(17, 5);
						}
					} else {
						this.rightFighter.setActionFromTable(
								(this.rng.nextInt() >>> 1) % 90, 2);
					}
				} else if ((this.rightFighter.posX - this.leftFighter.posX >>> 1 >= 20)
						&& (this.rightFighter.posX - this.leftFighter.posX >>> 1 <= 36)) {
					if ((this.rightFighter.action >= 10)
							&& (this.rightFighter.action <= 12)) {
						if (((this.rng.nextInt() >>> 1) % 3 == 0)
								|| (this.rightFighter.action == 17)) {
							this.rightFighter.setActionFromTable(17, 5);
						}
					} else {
						this.rightFighter.setActionFromTable(
								(this.rng.nextInt() >>> 1) % 90, 3);
					}
				} else if ((this.rightFighter.posX - this.leftFighter.posX >>> 1 >= 48)
						&& (this.rightFighter.posX - this.leftFighter.posX >>> 1 <= 64)) {
					if ((this.rightFighter.action >= 10)
							&& (this.rightFighter.action <= 12)) {
						if (((this.rng.nextInt() >>> 1) % 2 == 0)
								|| (this.rightFighter.action == 17)) {
							this.rightFighter.setActionFromTable(17, 5);
						}
					} else {
						this.rightFighter.setActionFromTable(
								(this.rng.nextInt() >>> 1) % 90, 4);
					}
				} else {
					this.rightFighter.setActionFromTable(
							(this.rng.nextInt() >>> 1) % 90, this.rightFacing);
				}
			}
			// Opponent moves before the player each tick, so the player's hit checks see the
			// opponent's new position.
			updateOpponentAi();
			updatePlayer();
			break;
		case STATE_TRANSITION:
			// Kind 1 stops the music each tick until 18 frames are drawn, then loads the stage and
			// starts the battle.
			if (this.transitionKind == 1) {
				stopMusic();
				if (this.transitionFrame >= 18) {
					loadStageAssets();
					this.state = STATE_BATTLE;
				}
			} else if (this.transitionKind == 2) {
				if (this.leftOutcome >= 3) {
					// After a won match, stages 0 and 1 advance with the next id and stage 2 shows
					// the congratulations. finalRound keeps drawTransition from drawing portraits.
					if (this.stageIndex <= 1) {
						stopMusic();
						if (this.transitionFrame >= 18) {
							this.stageIndex += 1;
							this.opponentId += 1;
							advanceStage();
							this.state = STATE_BATTLE;
						}
					} else if (this.stageIndex == 2) {
						stopMusic();
						this.finalRound = true;
						this.frameDelay = 85;
						this.state = STATE_CONGRATS;
					}
				} else if (this.rightOutcome >= 3) {
					// A lost match goes straight back to the main menu.
					stopMusic();
					resetMenu();
					this.state = STATE_MENU;
				}
			} else if (this.transitionKind == 3) {
				// Kind 3 resets only the round: meters, stage and outcomes stay as they are.
				if ((this.leftOutcome == 2) || (this.leftOutcome == 1)) {
					resetRound();
					this.state = STATE_BATTLE;
				} else if ((this.rightOutcome == 2) || (this.rightOutcome == 1)) {
					resetRound();
					this.state = STATE_BATTLE;
				}
			} else if (this.transitionKind == 4) {
				stopMusic();
				resetMenu();
				this.state = STATE_MENU;
			} else if (this.transitionKind == 5) {
				// Kind 5 waits 20 ticks, enough for the logo overlay, then stops music and the
				// loop and calls FGMIDlet.exit.
				this.stateCounter += 1;
				if (this.stateCounter >= 20) {
					stopMusic();
					stopThread();
					FGMIDlet.exit();
				}
			}
			break;
		case STATE_OPTIONS:
			updateOptions();
			break;
		case STATE_HELP:
			updateHelp();
			break;
		case STATE_GAME_MENU:
			updateGameMenu();
			break;
		case STATE_PAUSE:
			// Only the right soft key leaves pause; every other key is dropped with the latch.
			if (this.pendingKey == KEY_SOFT_RIGHT) {
				this.state = STATE_BATTLE;
				restoreState();
			}
			this.keyConsumed = false;
			this.pendingKey = 0;
			break;
		case STATE_CONGRATS:
			updateCongrats();
		}
	}

	/**
	 * The loop ends at its next check of running, after the current tick and sleep.
	 */
	private void stopThread() {
		this.running = false;
		this.loopThread = null;
	}

	/**
	 * Thread entry; any exception from the loop is printed, which ends the thread.
	 */
	public void run() {
		try {
			runLoop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clips to one band of the frame strip, of height image height / frameCount, and shifts the
	 * image up. Example: frame 2 of 4 in a 120 px image shows rows 60..89. Index 0 moves by 8 and
	 * 7 in turn, a second copy one image height lower filling below. Frame 3: (4/2)×8 + (3/2)×7 =
	 * 23.
	 */
	private void drawMenuFrame(Graphics g, int index, int x,
			int y, int frame, int frameCount, int anchor) {
		int height = this.menuImages[index].getHeight();
		int width = this.menuImages[index].getWidth();
		int frameHeight = this.menuImages[index].getHeight() / frameCount;
		g.setClip(x, y, width, frameHeight);
		if (index == 0) {
			g.drawImage(this.menuImages[index], x,
					y - (frame + 1) / 2 * 8 - frame / 2 * 7,
					anchor);
			g.drawImage(this.menuImages[index], x, y
					+ height - (frame + 1) / 2 * 8 - frame / 2 * 7, anchor);
		} else {
			g.drawImage(this.menuImages[index], x,
					y - frame * frameHeight, anchor);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws column frame of a three-column strip, with its bottom-left corner at (x, y).
	 */
	private void drawAttackSprite(Graphics g, int index,
			int x, int y, int frame) {
		int frameWidth = this.attackImages[index].getWidth() / 3;
		int height = this.attackImages[index].getHeight();
		g.setClip(x, y - height, frameWidth, height);
		g.drawImage(this.attackImages[index], x - frame
				* frameWidth, y, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one cell of a 2 × 2 grid, column frame % 2 and row frame / 2, clipped to the cell just
	 * above y. Example: frame 2 puts the image top at y - 2h, so row 1 fills the clip.
	 */
	private void drawAttackHalf(Graphics g, int index,
			int x, int y, int frame) {
		int frameWidth = this.attackImages[index].getWidth() / 2;
		int frameHeight = this.attackImages[index].getHeight() / 2;
		g.setClip(x, y - frameHeight, frameWidth, frameHeight);
		g.drawImage(this.attackImages[index], x - frame
				% 2 * frameWidth, y - (frame / 2 + 1) * frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one cell of a 2 × 3 grid chosen by a fighter id. Example: id 5 is column 1, row 2.
	 */
	private void drawStatusIcon(Graphics g, int x, int y,
			int frame) {
		int frameWidth = this.statusStrip.getWidth() / 2;
		int frameHeight = this.statusStrip.getHeight() / 3;
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(this.statusStrip, x - frame % 2 * frameWidth,
				y - frame / 2 * frameHeight, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one of four frames stacked vertically in charImage; drawBattle passes 0..3 for the
	 * banner.
	 */
	private void drawCharGauge(Graphics g, int x, int y,
			int frame) {
		int width = this.charImage.getWidth();
		int frameHeight = this.charImage.getHeight() / 4;
		g.setClip(x, y, width, frameHeight);
		g.drawImage(this.charImage, x, y - frame
				* frameHeight, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one of eight rows of mpImage: rows 0..3 for the left side, 4..7 for the right.
	 */
	private void drawMpGauge(Graphics g, int x, int y,
			int frame) {
		int width = this.mpImage.getWidth();
		int frameHeight = this.mpImage.getHeight() / 8;
		g.setClip(x, y, width, frameHeight);
		g.drawImage(this.mpImage, x, y - frame * frameHeight,
				0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Fully opaque colours use fillRect and alpha 0 draws nothing. Any other alpha fills a width ×
	 * height buffer and draws it with drawRGB and alpha processing on. Example: fadeAlpha 255
	 * gives 0xFFFFFFFF, so fillRect paints solid white.
	 */
	public void drawTintedRect(Graphics g, int x, int y,
			int width, int height, int argb) {
		if ((width <= 0) || (height <= 0))
			return;
		if ((argb & 0xFF000000) == 0xFF000000) {
			g.setColor(argb);
			g.fillRect(x, y, width, height);
		} else if ((argb & 0xFF000000) != 0) {
			int size = width * height;
			int[] pixels = new int[size];
			pixels[0] = argb;
			// fill the buffer by doubling the already filled block
			int count;
			// Copies the filled prefix onto itself, doubling it each pass. Example: 10 pixels fill
			// 1 → 2 → 4 → 8, then the last pass copies just 2.
			for (int filled = 1; filled < pixels.length; filled += count) {
				count = filled;
				if (filled + count > pixels.length)
					count = pixels.length - filled;
				System.arraycopy(pixels, 0, pixels, filled, count);
			}
			g.drawRGB(pixels, 0, width, x, y,
					width, height, true);
		}
	}

	/**
	 * Draws for one frame only, because drawEffects sets specialType back to -1 after drawing, so
	 * a caller must set it again for each frame.
	 */
	public void setSpecialEffect(int type, int x, int y) {
		this.specialType = type;
		this.specialX = x;
		this.specialY = y;
	}

	/**
	 * Sprite types 0, 2 and 3 play three frames; type 1 shows for one frame.
	 */
	public void setEffect(int type, int x, int y) {
		this.effectType = type;
		this.effectX = x;
		this.effectY = y;
	}

	/**
	 * Directions use keypad digits: 2 up, 1, 3, 4 left, 6 right. True unless pendingKey holds that
	 * direction, and false for any other number. Since releases clear pendingKey, false means the
	 * direction is the key now held.
	 */
	public boolean isKeyFree(int direction) {
		if (direction == 2) {
			if ((this.pendingKey != KEY_UP) && (this.pendingKey != KEY_2))
				return true;
		} else if (direction == 1) {
			if (this.pendingKey != KEY_1)
				return true;
		} else if (direction == 3) {
			if (this.pendingKey != KEY_3)
				return true;
		} else if (direction == 4) {
			if ((this.pendingKey != KEY_4) && (this.pendingKey != KEY_LEFT))
				return true;
		} else if ((direction == 6) && ((this.pendingKey != KEY_6) && (this.pendingKey != KEY_RIGHT)))
			return true;
		return false;
	}

	/**
	 * Special types 10 and 11 draw cell 2 of images 3 and 4. Types 0 and 1 draw images 3 and 4 at
	 * effectFrames[0], and types 3 and 4 at effectFrames[1]. Types 5 and 6 draw image 5 and
	 * advance their counter. Each special is drawn once and then cleared.
	 */
	public void drawEffects(Graphics g) {
		if ((this.specialType == 10) || (this.specialType == 11)) {
			drawAttackHalf(g, this.specialType - 7, this.specialX,
					this.specialY, 2);
			this.specialType = -1;
		} else if ((this.specialType == 0) || (this.specialType == 1)) {
			drawAttackHalf(g, this.specialType + 3, this.specialX,
					this.specialY, this.effectFrames[0]);
			this.specialType = -1;
		} else if ((this.specialType == 3) || (this.specialType == 4)) {
			drawAttackHalf(g, this.specialType, this.specialX,
					this.specialY, this.effectFrames[1]);
			this.specialType = -1;
		} else if (this.specialType == 5) {
			drawAttackHalf(g, 5, this.specialX, this.specialY,
					this.effectFrames[0]);
			this.effectFrames[0] = ((this.effectFrames[0] + 1) % 4);
			this.specialType = -1;
		} else if (this.specialType == 6) {
			drawAttackHalf(g, 5, this.specialX, this.specialY,
					this.effectFrames[1]);
			this.effectFrames[1] = ((this.effectFrames[1] + 1) % 4);
			this.specialType = -1;
		}
		if ((this.effectType == 0) || (this.effectType == 2)) {
			drawAttackSprite(g, this.effectType, this.effectX,
					this.effectY, this.effectFrames[2]);
			this.effectFrames[2] += 1;
			if (this.effectFrames[2] >= 3) {
				this.effectType = -1;
				this.effectFrames[2] = 0;
			}
		} else if (this.effectType == 1) {
			g.drawImage(this.attackImages[1], this.effectX, this.effectY,
					Graphics.BOTTOM | Graphics.LEFT);
			this.effectType = -1;
		} else if (this.effectType == 3) {
			drawAttackSprite(g, 6, this.effectX, this.effectY,
					this.effectFrames[2]);
			this.effectFrames[2] += 1;
			if (this.effectFrames[2] >= 3) {
				this.effectType = -1;
				this.effectFrames[2] = 0;
			}
		}
	}

	/**
	 * Replaces any player with one for /res/<track>.mid that loops forever (-1). Example: stage 1
	 * plays /res/1.mid. Media or IO errors are ignored, leaving the field as whatever was assigned
	 * before the failure.
	 */
	private void playMusic(int track) {
		if (this.music != null) {
			stopMusic();
		}
		try {
			this.music = Manager.createPlayer(getClass().getResourceAsStream(
					"/res/" + track + ".mid"), "audio/midi");
			this.music.prefetch();
			this.music.setLoopCount(-1);
			this.music.start();
		} catch (MediaException e) {
		}
		catch (IOException e) {
		}
	}

	/**
	 * Stops a started player, then always closes it. The field keeps the closed player, so a later
	 * playMusic must create a new one.
	 */
	private void stopMusic() {
		if (this.music == null)
			return;
		if (this.music.getState() == Player.STARTED) {
			try {
				this.music.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		this.music.close();
	}

	/**
	 * Called by the platform when the canvas is hidden; an active battle is saved and paused, so
	 * it resumes with the right soft key.
	 */
	public void hideNotify() {
		if (this.state == STATE_BATTLE) {
			saveState();
			this.state = STATE_PAUSE;
		}
	}

	/**
	 * Keeps the player's command and the opponent's action with three counters of each fighter.
	 * The menu handlers clear command, so restoreState puts it back when the battle resumes.
	 */
	public void saveState() {
		this.savedState[0] = this.command;
		this.savedState[1] = this.leftFighter.counters[0];
		this.savedState[2] = this.leftFighter.counters[1];
		this.savedState[3] = this.leftFighter.counters[2];
		this.savedState[4] = this.rightFighter.action;
		this.savedState[5] = this.rightFighter.counters[0];
		this.savedState[6] = this.rightFighter.counters[1];
		this.savedState[7] = this.rightFighter.counters[2];
	}

	/**
	 * Called on every return to battle from pause, the game menu, help or options.
	 */
	public void restoreState() {
		this.command = this.savedState[0];
		this.leftFighter.counters[0] = this.savedState[1];
		this.leftFighter.counters[1] = this.savedState[2];
		this.leftFighter.counters[2] = this.savedState[3];
		this.rightFighter.action = this.savedState[4];
		this.rightFighter.counters[0] = this.savedState[5];
		this.rightFighter.counters[1] = this.savedState[6];
		this.rightFighter.counters[2] = this.savedState[7];
	}

}
