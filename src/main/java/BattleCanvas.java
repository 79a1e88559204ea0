/*
 * Runs a lane-based side-on brawler on a full-screen canvas, and advances all game logic inside
 * paint. paint dispatches on gameScene: title, menus and text pages, stage intros that load
 * sprites, battle waves, walk-offs, fades and the ending. keyPressed changes the scene, the menu
 * cursors and the player's action. A battle frame copies the cached background built in backBuffer
 * and draws the bars and the clock. updateFrame then steps each enemy through updateEnemy, which
 * rerolls through chooseEnemyAction and rollAction, and the player through updatePlayer, in lane
 * order. Nearly all state lives in shared static fields and in parallel per-enemy arrays that
 * spawnEnemies reallocates for each wave.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas gives the whole screen with no commands. The soft keys therefore reach keyPressed as
 * -6 and -7, and the arrow keys as -1 (up) to -4 (right). Digit keys and '#' arrive as their
 * character codes, 48 to 57 and 35.
 */
public class BattleCanvas extends FullCanvas {
	static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static final Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int NO_TARGET = -999;
	public final int colorWhite = 0xFFFFFF;
	/**
	 * paint draws anything only when this is 5. Values 0, 1, 2 and -20 form a chain in keyPressed
	 * in which any key press moves one step, and the chain always ends at 5.
	 */
	int screenState = 5;
	/**
	 * At 4 the light attack deals 2 instead of 1, and a heavy hit taken in enemy state 8 deals 6
	 * instead of 3. Key 9 then starts the longer strong skill 1000 instead of skill 6.
	 */
	static int powerLevel;
	int pendingAction;
	/**
	 * Priority of the sound now playing. playSound interrupts that sound only for a strictly
	 * higher priority, and sets this back to 0 after a playback failure.
	 */
	private volatile int soundPriority;
	/**
	 * Tone-format data played at priority 1 on each press of the light, heavy or skill key.
	 */
	byte[] attackSound;
	static long startTime;
	static DirectGraphics directGraphics = null;
	/**
	 * These shift the 120 by 120 play field so it sits in the middle of the screen. Every world
	 * coordinate is drawn at x + offsetX, y + offsetY.
	 */
	static int offsetX;
	static int offsetY;
	static Image[] enemyFrames;
	static Image[] otherEnemyFrames;
	static Image attackEffect;
	/**
	 * The per-enemy arrays that follow are parallel, indexed by enemy id, and allocated together
	 * by spawnEnemies with the wave's size. aliveFlags is 1 while the enemy is updated and drawn,
	 * and becomes 0 when its death animation ends; allEnemiesDefeated reads it.
	 */
	static int[] aliveFlags;
	/**
	 * Damage dealt to the player when this enemy's light attack (state 2) connects.
	 */
	static int[] damageDealt;
	/**
	 * Damage dealt by this enemy's strong-attack melee hit (state 22) and by its projectile.
	 */
	static int[] attackPower;
	static int[] animPhase;
	/**
	 * Counts light hits taken in state 5; at 3 the enemy is knocked back. Knockback then counts it
	 * down through states 6 and 7 to -2, after which it is reset to 0.
	 */
	static int[] hitTimer;
	/**
	 * 1 faces lower x and is drawn as loaded; 0 faces higher x and is drawn with FLIP_HORIZONTAL.
	 * Every reach test uses this to decide on which side of the enemy the player must stand.
	 */
	static int[] enemyFacing;
	static int[] healthPoints;
	/**
	 * Index into faceImages for the portrait shown when this enemy is hit. Kind 0 also turns every
	 * chosen attack into the charging attack 23, and in scene 46 its death starts the split
	 * cut-scene.
	 */
	static int[] enemyKind;
	/**
	 * Frames left to show this enemy's portrait and health bar. Each hit sets it to 3, and
	 * drawEnemyHealthBar counts it down.
	 */
	static int[] hitFlashTimer;
	/**
	 * Alternates 0 and 1 across the two frames of a lane change or a step. The second frame brings
	 * the enemy back to state 0.
	 */
	static int[] animToggle;
	/**
	 * Enemy state. 0 idle, 1 lane change, 2 light attack, 3 step away, 4 step toward, 5 hit, 6
	 * knocked back, 7 down, 8 heavy hit taken, 9 held by the player's skill, 10 turn, 22 strong
	 * attack, 23 charging attack, 100 dying.
	 */
	static int[] actionState;
	/**
	 * A counter used three ways. It records a start on the upper lane during a lane change, counts
	 * hurt frames in state 5, and counts death-animation frames in state 100.
	 */
	static int[] actionCounter;
	static int[] frameIndex;
	/**
	 * 0 melee, 1 ranged and ready to throw, 2 projectile in flight. A strong attack (22) moves 1
	 * to 2, drawProjectile moves it back to 1, and the player's skill resets 2 to 1.
	 */
	static int[] engageMode;
	static int[] projectileFacing;
	static int[] projectileX;
	static int[] projectileY;
	int[] posX;
	static int[] posY;
	/**
	 * Player health, at most 75. Any battle scene that finds it at 0 or below switches to
	 * game-over scene 50, and the item refills it up to 75.
	 */
	static int playerHealth;
	Font currentFont;
	static Image[] faceImages;
	/**
	 * Distance an enemy is shoved at each half-step of knockback state 6, so 16 px per frame.
	 */
	static int moveStep;
	/**
	 * Cursor of the pause menu (scene 150), cycling over 0 resume, 1 restart and 2 main menu.
	 */
	int menuSelection;
	static volatile boolean exitRequested;
	int centerX;
	static Image[] heroFrames;
	int screenHeight;
	int helpPage = 0;
	final String[][] helpText;
	static int stageCounter;
	/**
	 * Consecutive hits the player has taken. At 3 or more, hit stun becomes knockback. Recovery
	 * state 22 then counts it down one per frame, so it also sets how many recovery frames follow.
	 */
	static int comboCount;
	/**
	 * Same convention as enemyFacing: 1 faces lower x and is drawn as loaded, 0 faces higher x.
	 */
	static int playerFacing;
	/**
	 * Direction of the current move as an arrow-key code (-1 up, -2 down, -3 left, -4 right).
	 * keyPressed sets it even when the move began from a digit key, and updatePlayer state 1 reads
	 * it.
	 */
	static int lastKey;
	/**
	 * Frame step within the player's current move, light attack, heavy attack or walk-off. It is
	 * reset to 0 when the player goes back to idle.
	 */
	static int subState;
	/**
	 * Frame step of skill 6 (0 to 4) and strong skill 1000 (0 to 8); it is reset to 0 when the
	 * skill lands.
	 */
	static int attackStep;
	static int playerAction/* 0=idle 1=move 2=pushed back 3=hit 4=light attack 5=heavy attack 6=skill 10=walk off 22=recover 100=thrown back 1000=strong skill */;
	/**
	 * Hit-stun frames left in player state 3; each enemy hit sets it to 3.
	 */
	static int actionTimer;
	/**
	 * Player x in play-field coordinates. Movement keeps it between about 4 and 98 while fighting;
	 * the walk-off pushes it to 130 or beyond.
	 */
	static int playerX;
	/**
	 * Player lane: 90 upper, 106 lower, and 98 while changing between them. Every hit test
	 * requires an exact match with the other party's y.
	 */
	static int playerY;
	/**
	 * One frame's snapshot of enemy y values and player y for updateFrame. Its five slots hold
	 * four enemies plus the player.
	 */
	static int[] lanePosY;
	static Image itemImage;
	boolean paused;
	private volatile boolean suspended;
	boolean loadingDone;
	/**
	 * 1 while the stage's healing item lies on the ground; picking it up sets it to 0.
	 */
	static int itemActive;
	/**
	 * Health the item restores. Scene 21 raises it to 13 and scene 144 to 17.
	 */
	static int healAmount;
	static int itemX;
	static int itemY;
	/**
	 * Main-menu cursor 0 to 3, wrapping in both directions.
	 */
	static int selectedMenu;
	/**
	 * 1 while '#' has paused the game. paint then draws only the pause label, and the battle key
	 * handler ignores movement and attack keys.
	 */
	static int overlayFlag;
	int unusedCounter = 0;
	Random random;
	boolean isFirstRun = true;
	boolean startFlag = true;
	long introStart;
	long lastTime;
	/**
	 * Set by every scene that needs another frame, and by the message helpers. paint clears it
	 * only on the path that draws the pause overlay.
	 */
	static volatile boolean redrawNeeded;
	/**
	 * Skill energy, 0 to 25, drawn as that many pixels. A skill costs 9, and an enemy entering its
	 * death state gives back 3.
	 */
	static int energyBar;
	/**
	 * Height in pixels reached by the closing bars of fades, game over and the stage-one curtain.
	 * It grows 8 per frame and returns to 0 when the scene changes.
	 */
	static int transitionY;
	private Sound sound;
	static Image[] spriteEffects;
	/**
	 * Tone-format data for the title screen. Scene 188 passes it to playSound at priority 1 on
	 * every frame.
	 */
	byte[] titleTune;
	/**
	 * Scene number that paint and keyPressed dispatch on.
	 */
	public int gameScene;
	/**
	 * Battle frames since the clock last ticked. Battle scenes raise it, and drawTimer ticks the
	 * clock at 4.
	 */
	static int frameCount;
	long currentTime;
	long elapsed;
	long lastTick;
	long lastFrameTime;
	/**
	 * A field with several uses. It holds the scene to return to from help, key info and the pause
	 * menu; 0 means none, and only then can -7 open the pause menu. It also counts cut-scene
	 * frames in scene 47 and holds the scroll position of the story (189) and the ending (99).
	 */
	static int sceneTimer;
	/**
	 * Graphics of backImage. The map and status frame are drawn into it once per stage, and
	 * drawCachedBackground copies it out on each battle frame, so the static parts are never
	 * redrawn piece by piece.
	 */
	static Graphics backBuffer = null;
	static Image backImage = null;
	/**
	 * Scene that restart in the pause menu jumps to. Each stage intro stores here the scene that
	 * spawns that stage's first wave.
	 */
	int sceneReturn;
	/**
	 * Stage clock counted in ticks of four battle frames, 0 to 99. When it reaches 0 the game is
	 * over.
	 */
	static int timeLeft;
	/**
	 * Countdown for the save-message scene 101, dropping 10 per frame.
	 */
	static int scrollY;
	static Image[] projectileFrames;
	int screenWidth;

	static {
		exitRequested = false;
		timeLeft = 99;
		frameCount = 0;
		powerLevel = 0;
		overlayFlag = 0;
		// The static defaults describe a fresh game: full health 75, full energy 25, the clock at
		// 99, and the player idle at x 50 on the upper lane.
		playerHealth = 75;
		energyBar = 25;
		itemImage = null;
		heroFrames = null;
		attackEffect = null;
		enemyFrames = null;
		otherEnemyFrames = null;
		faceImages = null;
		spriteEffects = null;
		projectileFrames = null;
		moveStep = 8;
		stageCounter = 0;
		playerAction = 0;
		playerFacing = 0;
		playerX = 50;
		playerY = 90;
		subState = 0;
		attackStep = 0;
		comboCount = 0;
		lastKey = 0;
		actionTimer = 0;
		transitionY = 0;
		sceneTimer = 0;
		scrollY = 0;
		redrawNeeded = true;
		selectedMenu = 0;
		startTime = 0L;
	}

	/**
	 * Sizes the off-screen buffer to the screen, centres the play field, and loads the hero,
	 * portrait and effect images. The enemy frame arrays start empty; each stage's loading scene
	 * fills them later.
	 */
	public BattleCanvas() {
		paused = false;
		menuSelection = 0;
		sceneReturn = 188;
		pendingAction = 0;
		currentFont = null;
		loadingDone = false;
		// Seven help pages of five lines each, shown by scene 3; the fifth line of each page is
		// its caption.
		helpText = new String[][] {
				{ " \u6e38\u620f\u6bcf\u5173\u90fd\u8981\u6d88\u706d\u4e00",
						" \u5b9a\u6570\u91cf\u7684\u654c\u4eba\u624d\u80fd\u8fdb",
						" \u5165\u4e0b\u4e00\u5173 . \u82e5\u5931\u8d25\u5c31", " \u4f1a\u4ece\u7b2c\u4e00\u5173\u5f00\u59cb .",
						"\u9996\u9875... " },
				{ " \u6e38\u620f\u4e2d\u8981\u5408\u7406\u4f7f\u7528\u8f7b",
						" \u653b,\u91cd\u653b\u548c\u6280\u80fd ,\u8f7b\u653b",
						" \u6740\u4f24\u529b\u5c0f\u4f46\u901f\u5ea6\u5feb ,",
						" \u91cd\u653b\u6740\u4f24\u529b\u5927\u4f46\u901f\u5ea6", "\u7b2c\u4e8c\u9875" },
				{ " \u6162 , \u6280\u80fd\u53ef\u4ee5\u6740\u5168\u5c4f",
						" \u7684\u602a\u7269 , \u4f46\u5982\u679c\u4f60\u7684",
						" \u80fd\u91cf\u69fd\u91cc\u6ca1\u6709\u8db3\u591f\u80fd",
						" \u91cf\u5c31\u65e0\u6cd5\u518d\u6b21\u4f7f\u7528 .", "\u7b2c\u4e09\u9875" },
				{ " \u6e38\u620f\u4e2d\u6709\u65f6\u4f1a\u51fa\u73b0\u4e00",
						" \u4e9b\u7269\u54c1\u53ef\u4ee5\u8865\u5145\u4f60\u7684",
						" \u751f\u547d\u503c , \u6d88\u706d\u654c\u4eba\u4e4b",
						" \u540e\u4f60\u7684\u80fd\u91cf\u69fd\u4e5f\u4f1a\u8865", "\u7b2c\u56db\u9875" },
				{ " \u6ee1 . \u5c3d\u91cf\u4e0d\u8981\u8ba9\u654c\u4eba",
						" \u628a\u4f60\u56f4\u4f4f , \u6700\u597d\u662f\u628a",
						" \u654c\u4eba\u5f15\u5230\u4e00\u8fb9\u518d\u7528\u4f60",
						" \u7684\u91cd\u653b\u7ed9\u4ed6\u4eec\u81f4\u547d\u4e00", "\u7b2c\u4e94\u9875" },
				{ " \u51fb .\u5f53\u654c\u4eba\u592a\u591a\u65f6 ,\u4f7f",
						" \u7528\u6280\u80fd\u6709\u65f6\u53ef\u4ee5\u6551\u4f60", " \u4e00\u547d! ",
						" \u5ba2\u670d\u7535\u8bdd\uff1a", "\u7b2c\u516d\u9875" },
				{ "  \u5ba2\u670d\u90ae\u7bb1:", " ", " ", " ", "    ...\u672b\u9875" } };
		suspended = false;
		sound = null;
		soundPriority = 0;
		titleTune = new byte[] { 2, 74, 58, 64, 4, 0, 73, 24, -125, 16, 53, 3, 16, 53, 3, 16, 53, 3, 12, 73, 24, 19, -127, 24, 19,
				-127, 24, 19, -127, 22, 24, -127, -88, 24, -127, -88, 24, -127, -88, 24, 98, 10, -64, -60, 18, 70, 8,
				53, 3, 16, 43, 3, 16, 73, 22, 0, 0 };
		attackSound = new byte[] { 2, 74, 58, 64, 4, 0, 9, 30, -126, 53, 49, 16, 0 };
		// Play starts at the title scene 188, which is also the restart target until the first
		// stage intro sets another.
		gameScene = 188;
		try {
			startTime = System.currentTimeMillis();
			screenWidth = getWidth();
			screenHeight = getHeight();
			centerX = screenWidth / 2;
			backImage = Image.createImage(screenWidth, screenHeight);
			backBuffer = backImage.getGraphics();
			healAmount = 8;
			itemActive = 0;
			itemX = 60;
			itemY = 90;
			random = new Random();
			// Example: on a 176 by 208 screen, offsetX = (176 - 120) / 2 = 28 and offsetY = (208 -
			// 120) / 2 = 44.
			offsetX = (screenWidth - 120) / 2;
			offsetY = (screenHeight - 120) / 2;
			otherEnemyFrames = new Image[9];
			enemyFrames = new Image[9];
			// Hero frames by index: 0 idle, 1 walk, 2 light attack, 3 heavy wind-up, 4 heavy
			// strike, 5 hit, 6 knocked back, 7 recovering, 8 skill. updatePlayer picks among them
			// by playerAction.
			heroFrames = new Image[9];
			for (int idx = 0; idx < heroFrames.length; idx++)
				heroFrames[idx] = Image.createImage("/images/heres/hero/hero_0" + (idx + 1) + ".png");
			faceImages = new Image[5];
			// drawEnemyHealthBar indexes these portraits by enemyKind. Index 2 is also drawn at
			// the left of the status frame.
			faceImages[0] = Image.createImage("/images/faces/kurosaki.png");
			faceImages[1] = Image.createImage("/images/faces/ninja.png");
			faceImages[2] = Image.createImage("/images/faces/ryohei.png");
			faceImages[3] = Image.createImage("/images/faces/ryoma.png");
			faceImages[4] = Image.createImage("/images/faces/sisio.png");
			spriteEffects = new Image[4];
			for (int idx = 0; idx < spriteEffects.length; idx++) {
				spriteEffects[idx] = Image.createImage("/images/effect/sp_" + idx + ".png");
			}
			// Two projectile frames that drawProjectile alternates using frameIndex % 2.
			projectileFrames = new Image[2];
			projectileFrames[0] = Image.createImage("/images/effect/suri_a.png");
			projectileFrames[1] = Image.createImage("/images/effect/suri_b.png");
			attackEffect = Image.createImage("/images/effect/attacka.png");
			lanePosY = new int[5];
		} catch (Exception exc) {
			System.out.println("initial exception：" + exc.toString());
		}
	}

	// Converts a hex string into bytes, two characters per byte
	private byte[] decodeHex(String hex) {
		// The output is half the input length, so an odd-length string makes charAt run past the
		// end and throw; playSoundText catches that. Each pair is read low digit first, and the
		// high digit is then added times 16.
		byte[] bytes = new byte[hex.length() / 2];
		for (int idx = 0; idx < hex.length(); idx += 2) {
			char second = hex.charAt(idx + 1);
			int low = 0;
			if (second >= '0' && second <= '9') {
				low = second - '0';
			} else if (second >= 'A' && second <= 'Z') {
				low = second - 'A' + 10;
			} else {
				low = second - 'a' + 10;
			}

			char first = hex.charAt(idx);
			if (first >= '0' && first <= '9') {
				low += (first - '0') * 16;
			} else if (first >= 'A' && first <= 'Z') {
				low += (first - 'A' + 10) * 16;
			} else {
				low += (first - 'a' + 10) * 16;
			}

			// Example: "4A" gives low = 10, then 10 + 4 * 16 = 74. Values above 127 wrap to
			// negative bytes in the cast, so "FF" stores -1.
			bytes[idx / 2] = (byte) low;
		}
		return bytes;
	}

	// Picks an action from percentage weights; whatever is left over yields 4
	public int rollAction(int idleChance, int laneChangeChance, int attackChance, int strongAttackChance, int stepAwayChance, int stepTowardChance) {
		// nextInt can be negative, so the remainder lies in -99..99. abs and +1 make the roll
		// 1..100, and each weight is compared as part of a running total.
		int roll = Math.abs(random.nextInt() % 100) + 1;

		// Example rollAction(20, 0, 35, 35, 10, 0): rolls 1-20 give 0, 21-55 give 2, 56-90 give 22
		// and 91-100 give 3. When the weights sum to less than 100, the remainder goes to 4.
		if (roll <= idleChance) return 0;

		if (roll <= idleChance + laneChangeChance) return 1;

		if (roll <= idleChance + laneChangeChance + attackChance) return 2;

		if (roll <= idleChance + laneChangeChance + attackChance + strongAttackChance) return 22;

		if (roll <= idleChance + laneChangeChance + attackChance + strongAttackChance + stepAwayChance) return 3;

		return 4;
	}

	/**
	 * True once every enemy's death animation has cleared its alive flag. A wave with no enemies
	 * counts as defeated, since 0 equals the length 0.
	 */
	public boolean allEnemiesDefeated() {
		int defeated = 0;
		for (int idx = 0; idx < aliveFlags.length; idx++) {
			if (aliveFlags[idx] == 0)
				defeated++;
		}
		return defeated == aliveFlags.length;
	}

	public void clearBackground() {
		backBuffer.setColor(0);
		backBuffer.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Builds the stage's cached background in backBuffer. It draws the map image at the play-field
	 * origin, a mirrored copy starting 59 px to the right, and a strip at screen position (5,
	 * 116). A missing image silently stops the rest and keeps what was already drawn.
	 */
	public void drawMapBackground(int stage) {
		try {
			clearBackground();
			backBuffer.drawImage(Image.createImage("/images/map/bg_" + stage + ".png"), offsetX, 5 + offsetY, 0);
			drawMirroredImage(Image.createImage("/images/map/bg_" + stage + ".png"), backBuffer, 59 + offsetX, 5 + offsetY);
			backBuffer.drawImage(Image.createImage("/images/map/_mp.png"), 5, 116, 0);
			backBuffer.setColor(colorWhite);
		} catch (Exception e) {
		}
	}

	/**
	 * Advances one frame of an enemy's state and draws it with the sprite set the caller chose for
	 * this slot. States 0 to 4, 22 and 23 end with chooseEnemyAction, which always assigns a new
	 * state, so a state written earlier in that frame is replaced. A two-frame move or attack goes
	 * on only when the same state is rolled again; animPhase or animToggle remembers where it
	 * stopped.
	 */
	public void updateEnemy(Graphics g, Image[] sprites, int enemyId) {
		DirectGraphics def = DirectUtils.getDirectGraphics(g);

		// the middle lane is only a transit position between the two lanes
		if (actionState[enemyId] != 6 && actionState[enemyId] != 7 && actionState[enemyId] != 9 && actionState[enemyId] != 1) {
			if (posY[enemyId] == 98)
				posY[enemyId] = 106;
		}

		switch (actionState[enemyId]) {
		// Idle: draws the standing frame and picks the next action at once.
		case 0:
			if (enemyFacing[enemyId] == 1)
				g.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			else
				def.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			chooseEnemyAction(enemyId);
			break;
		// Lane change, spread over two frames in this state. The first frame moves to the middle y
		// 98 and sets actionCounter when the start was the upper lane. The second frame lands on
		// the other lane: from 90 it goes 98 then 106, and from 106 it goes 98 then 90.
		case 1:
			if (enemyFacing[enemyId] == 1) {
				if (animToggle[enemyId] == 0) {
					if (posY[enemyId] == 90) actionCounter[enemyId] = 1;
					posY[enemyId] = 98;
					g.drawImage(sprites[1], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animToggle[enemyId] = 1;
				} else {
					if (actionCounter[enemyId] == 1) {
						posY[enemyId] = 106;
						actionCounter[enemyId] = 0;
					} else {
						posY[enemyId] = 90;
					}
					g.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animToggle[enemyId] = 0;
					actionState[enemyId] = 0;
				}
			} else {
				if (animToggle[enemyId] == 0) {
					if (posY[enemyId] == 90) actionCounter[enemyId] = 1;
					posY[enemyId] = 98;
					def.drawImage(sprites[1], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					animToggle[enemyId] = 1;
				} else {
					if (actionCounter[enemyId] == 1) {
						posY[enemyId] = 106;
						actionCounter[enemyId] = 0;
					} else {
						posY[enemyId] = 90;
					}
					def.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					animToggle[enemyId] = 0;
					actionState[enemyId] = 0;
				}
			}
			chooseEnemyAction(enemyId);
			break;
		// Light attack. The first frame draws the swing and tests the hit, and the second draws
		// the follow-through. A player who is knocked back, recovering or thrown is not hit.
		case 2:
			if (animPhase[enemyId] == 0) {
				if (enemyFacing[enemyId] == 1)
					g.drawImage(sprites[2], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				else
					def.drawImage(sprites[2], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

				animPhase[enemyId] = 1;

				if (playerAction == 2 || playerAction == 22 || playerAction == 100) {
					actionState[enemyId] = 0;
				} else {
					// The reach is 13 px on the same lane: an enemy with enemyFacing 1 at x 60
					// hits a player at x 47..60.
					if (((playerX - posX[enemyId]) >= -13) && enemyFacing[enemyId] == 1 && ((playerX - posX[enemyId]) <= 0) && playerY == posY[enemyId]) {
						playerHealth -= damageDealt[enemyId];
						resetTimers(2);
						// A hit also turns the player toward this enemy, so the player's next
						// knockback, which moves against the facing, carries them away from it.
						playerFacing = 0;
						comboCount++;
						actionTimer = 3;
						playerAction = 3;
					}
					// Mirror case: an enemy at x 60 facing higher x hits a player at x 60 to 73 on
					// its lane.
					if (enemyFacing[enemyId] == 0 && ((playerX - posX[enemyId]) <= 13) && ((playerX - posX[enemyId]) >= 0) && playerY == posY[enemyId]) {
						playerHealth -= damageDealt[enemyId];
						resetTimers(2);
						playerFacing = 1;
						actionTimer = 3;
						comboCount++;
						playerAction = 3;
					}
					// The third consecutive hit ends the enemy's attack. It leaves comboCount at
					// 3, which sends the player into knockback in updatePlayer state 3; recovery
					// (state 22) then counts it back to 0.
					if (comboCount == 3) {
						actionState[enemyId] = 0;
					}
				}
			} else {
				// Second frame: draws the recovery sprite and rearms the swing for the next time
				// state 2 is rolled.
				if (enemyFacing[enemyId] == 1) {
					g.drawImage(sprites[3], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animPhase[enemyId] = 0;
				} else {
					def.drawImage(sprites[3], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				animPhase[enemyId] = 0;
			}
			chooseEnemyAction(enemyId);
			break;
		// Step away: moves 3 px per frame against the facing for two frames, and only while x
		// stays inside a wide band around the field.
		case 3:
			if (enemyFacing[enemyId] == 1) {
				if (animToggle[enemyId] == 0) {
					if ((posX[enemyId] > -100) && (posX[enemyId] < 180)) posX[enemyId] += 3;
					g.drawImage(sprites[1], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animToggle[enemyId] = 1;
				} else {
					if ((posX[enemyId] > -100) && (posX[enemyId] < 180)) posX[enemyId] += 3;
					g.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animToggle[enemyId] = 0;
					actionState[enemyId] = 0;
				}
			} else {
				if (animToggle[enemyId] == 0) {
					if ((posX[enemyId] < 200) && (posX[enemyId] > -60)) posX[enemyId] -= 3;
					def.drawImage(sprites[1], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					animToggle[enemyId] = 1;
				} else {
					if ((posX[enemyId] < 200) && (posX[enemyId] > -60)) posX[enemyId] -= 3;
					def.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					animToggle[enemyId] = 0;
					actionState[enemyId] = 0;
				}
			}
			chooseEnemyAction(enemyId);
			break;
		// Step toward: moves 3 px per frame in the facing direction for two frames.
		case 4:
			if (enemyFacing[enemyId] == 1) {
				if (animToggle[enemyId] == 0) {
					if (posX[enemyId] < 200) posX[enemyId] -= 3;
					g.drawImage(sprites[1], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animToggle[enemyId] = 1;
				} else {
					if (posX[enemyId] < 200) posX[enemyId] -= 3;
					g.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animToggle[enemyId] = 0;
					actionState[enemyId] = 0;
				}
			} else {
				if (animToggle[enemyId] == 0) {
					if (posX[enemyId] > -100) posX[enemyId] += 3;
					def.drawImage(sprites[1], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					animToggle[enemyId] = 1;
				} else {
					if (posX[enemyId] > -100) posX[enemyId] += 3;
					def.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					animToggle[enemyId] = 0;
					actionState[enemyId] = 0;
				}
			}
			chooseEnemyAction(enemyId);
			break;
		// Hit by a light attack. The hurt sprite is held until 8 frames pass, which returns the
		// enemy to idle with its hit count cleared, or until three hits have landed, which starts
		// knockback. Death is checked only when knockback is not starting, and it adds 3 energy,
		// capped at 25.
		case 5:
			if (enemyFacing[enemyId] == 1) {
				g.drawImage(sprites[6], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				def.drawImage(sprites[6], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			actionCounter[enemyId]++;
			if (actionCounter[enemyId] >= 8) {
				actionCounter[enemyId] = 0;
				hitTimer[enemyId] = 0;
				actionState[enemyId] = 0;
			}
			// Each light hit resets actionCounter, so three hits each landing within 8 frames of
			// the last leave hitTimer at 3 and start knockback on this frame.
			if (hitTimer[enemyId] >= 3) {
				actionState[enemyId] = 6;
			} else {
				if (healthPoints[enemyId] <= 0) {
					energyBar += 3;
					if (energyBar > 25) energyBar = 25;
					actionCounter[enemyId] = 0;
					actionState[enemyId] = 100;
				}
			}
			break;
		// Knockback: shoves the enemy 2 * moveStep = 16 px against its facing, draws it 5 px
		// higher, and moves to state 7 after this single frame.
		case 6:
			if (enemyFacing[enemyId] == 1) {
				posX[enemyId] += moveStep;
				g.drawImage(sprites[7], posX[enemyId] + offsetX, (posY[enemyId] + offsetY) - 5, Graphics.BOTTOM | Graphics.LEFT);
				posX[enemyId] += moveStep;
			} else {
				posX[enemyId] -= moveStep;
				def.drawImage(sprites[7], posX[enemyId] + offsetX, (posY[enemyId] + offsetY) - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				posX[enemyId] -= moveStep;
			}
			hitTimer[enemyId]--;
			actionState[enemyId] = 7;
			break;
		// Down: counts hitTimer to -2 and then stands up. After a heavy hit (hitTimer 4), state 6
		// leaves 3, so this state lasts five frames (2, 1, 0, -1, -2). A death here also gives 3
		// energy.
		case 7:
			if (enemyFacing[enemyId] == 1) {
				g.drawImage(sprites[8], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				def.drawImage(sprites[8], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			hitTimer[enemyId]--;
			if (hitTimer[enemyId] <= -2) {
				actionState[enemyId] = 0;
				hitTimer[enemyId] = 0;
			}
			if (healthPoints[enemyId] <= 0) {
				energyBar += 3;
				if (energyBar > 25)
					energyBar = 25;
				actionState[enemyId] = 100;
				actionCounter[enemyId] = 0;
			}
			break;
		// Heavy hit taken. The damage is applied here, on the enemy's own frame after the player's
		// strike, and the enemy is then knocked back with hitTimer 4.
		case 8:
			if (enemyFacing[enemyId] == 1) {
				g.drawImage(sprites[6], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				def.drawImage(sprites[6], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			if (powerLevel == 4)
				healthPoints[enemyId] -= 6;
			else
				healthPoints[enemyId] -= 3;
			hitTimer[enemyId] = 4;
			actionState[enemyId] = 6;
			hitFlashTimer[enemyId] = 3;
			break;
		// Held by the player's skill: shows the hurt sprite and is not rerolled. The skill's last
		// step moves it on to state 6.
		case 9:
			if (enemyFacing[enemyId] == 1) {
				g.drawImage(sprites[6], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				def.drawImage(sprites[6], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			hitTimer[enemyId] = 4;
			hitFlashTimer[enemyId] = 3;
			break;
		// Turn: flips the facing and draws the idle frame in the new direction. The next roll
		// comes on the enemy's following frame.
		case 10:
			if (enemyFacing[enemyId] == 1) {
				enemyFacing[enemyId] = 0;
				def.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				actionState[enemyId] = 0;
			} else {
				g.drawImage(sprites[0], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				enemyFacing[enemyId] = 1;
				actionState[enemyId] = 0;
			}
			break;
		// Strong attack over three frames. First a wind-up, then a strike drawn 5 px higher that
		// either hits or fires, then recovery.
		case 22:
			if (animPhase[enemyId] == 0) {
				if (enemyFacing[enemyId] == 1) {
					g.drawImage(sprites[3], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animPhase[enemyId] = 1;
				} else {
					def.drawImage(sprites[3], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				animPhase[enemyId] = 1;
			} else if (animPhase[enemyId] == 1) {
				if (enemyFacing[enemyId] == 1) {
					g.drawImage(sprites[4], posX[enemyId] + offsetX, (posY[enemyId] + offsetY) - 5, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					def.drawImage(sprites[4], posX[enemyId] + offsetX, (posY[enemyId] + offsetY) - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				// Melee enemies hit within 19 px in front on the same lane. Setting comboCount to
				// 3 makes the player's next hit-stun frame a knockback straight away.
				if (engageMode[enemyId] == 0) {
					if ((playerAction != 2) && (playerAction != 22)) {
						if (((playerX - posX[enemyId]) > (-20)) && enemyFacing[enemyId] == 1 && ((playerX - posX[enemyId]) <= 0) && playerY == posY[enemyId]) {
							playerFacing = 0;
							resetTimers(2);
							actionTimer = 3;
							comboCount = 3;
							playerHealth -= attackPower[enemyId];
							playerAction = 3;
						}
						if (enemyFacing[enemyId] == 0 && ((playerX - posX[enemyId]) < 20) && ((playerX - posX[enemyId]) >= 0) && playerY == posY[enemyId]) {
							playerFacing = 1;
							resetTimers(2);
							playerHealth -= attackPower[enemyId];
							actionTimer = 3;
							comboCount = 3;
							playerAction = 3;
						}
					}
				} else if (engageMode[enemyId] == 1) {
					// launch a projectile from the enemy's current position
					engageMode[enemyId] = 2;
					projectileX[enemyId] = posX[enemyId];
					projectileY[enemyId] = posY[enemyId];
					projectileFacing[enemyId] = enemyFacing[enemyId];
				}
				animPhase[enemyId] = 2;
			} else {
				if (enemyFacing[enemyId] == 1) {
					g.drawImage(sprites[5], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					def.drawImage(sprites[5], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				animPhase[enemyId] = 0;
				actionState[enemyId] = 0;
			}
			chooseEnemyAction(enemyId);
			break;
		// Charging attack used by kind 0. It draws sprites[9] as an effect 10 px behind, reaches
		// 34 px, and throws the player (state 100) for a fixed 6 damage. The player is turned
		// toward the enemy, so the throw, which moves against the facing, carries them away.
		case 23:
			if (animPhase[enemyId] == 0) {
				if (enemyFacing[enemyId] == 1) {
					g.drawImage(sprites[2], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(sprites[9], (posX[enemyId] - 10) + offsetX, (posY[enemyId] + offsetY) - 5, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					def.drawImage(sprites[2], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					def.drawImage(sprites[9], (posX[enemyId] - 10) + offsetX, (posY[enemyId] + offsetY) - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				animPhase[enemyId] = 1;
				if (playerAction == 2 || playerAction == 22 || playerAction == 100) {
					actionState[enemyId] = 0;
				} else {
					if (((playerX - posX[enemyId]) > (-35)) && enemyFacing[enemyId] == 1 && ((playerX - posX[enemyId]) <= 0) && playerY == posY[enemyId]) {
						playerFacing = 0;
						playerHealth -= 6;
						resetTimers(2);
						playerAction = 100;
						playerFacing = (enemyFacing[enemyId] + 1) % 2;
					}
					if (enemyFacing[enemyId] == 0 && ((playerX - posX[enemyId]) < 35) && ((playerX - posX[enemyId]) >= 0) && playerY == posY[enemyId]) {
						playerFacing = 1;
						playerHealth -= 6;
						resetTimers(2);
						playerAction = 100;
						playerFacing = (enemyFacing[enemyId] + 1) % 2;
					}
				}
			} else {
				if (enemyFacing[enemyId] == 1) {
					g.drawImage(sprites[3], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					animPhase[enemyId] = 0;
				} else {
					def.drawImage(sprites[3], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				animPhase[enemyId] = 0;
			}
			chooseEnemyAction(enemyId);
			break;
		// Dying: blinks the down sprite on odd frames. After 6 frames it clears the alive flag and
		// moves the enemy to y 200, off every lane, so neither updateFrame nor any lane-matching
		// hit test picks it up again. Its state stays 100, which the skill loops rely on to skip
		// it.
		case 100:
			if (enemyKind[enemyId] == 0 && gameScene == 46) {
				// the final boss splits into a cut-scene
				sceneTimer = 0;
				posX[1] = posX[0];
				posX[2] = posX[0];
				// A boss on the upper lane sends both copies to the lower lane; otherwise they go
				// to the upper lane.
				if (posY[0] <= 93) {
					posY[1] = 106;
					posY[2] = 106;
				} else {
					posY[1] = 90;
					posY[2] = 90;
				}
				gameScene = 47;
			} else {
				if ((actionCounter[enemyId] % 2) == 1)
					if (enemyFacing[enemyId] == 1)
						g.drawImage(sprites[8], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					else
						def.drawImage(sprites[8], posX[enemyId] + offsetX, posY[enemyId] + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				actionCounter[enemyId]++;
				if (actionCounter[enemyId] == 6) {
					aliveFlags[enemyId] = 0;
					posY[enemyId] = 200;
				}
			}
			break;
		default:
			break;
		}
		// A projectile moves only while its owner is being updated. Once the owner is removed or
		// off the lanes, the projectile is neither moved nor drawn.
		if (engageMode[enemyId] == 2) drawProjectile(g, enemyId);
	}

	/**
	 * Advances and draws one frame of the player's action. Attack states test every enemy slot for
	 * a hit on the same lane within reach in front. A hit sets an enemy state, and updateEnemy
	 * resolves it on that enemy's next frame.
	 */
	public void updatePlayer(Graphics g) {
		DirectGraphics def = DirectUtils.getDirectGraphics(g);
		switch (playerAction) {
		// Idle: draws the standing frame and clears the sub-step, so the next action starts at its
		// first frame.
		case 0:
			subState = 0;
			if (playerFacing == 1)
				g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			else
				def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			break;
		// Move, alternating between two sub-steps. A lane change begun in keyPressed (y 98) lands
		// on 106 or 90 in the first sub-step and ends in the second. A horizontal walk adds 5 px
		// per sub-step, and this method ends it only at the edge of the field.
		case 1:
			if (subState == 0) {
				if (playerFacing == 1)
					g.drawImage(heroFrames[1], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				else
					def.drawImage(heroFrames[1], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				switch (lastKey) {
				case -4:
					if (playerX < 94) {
						playerX += 5;
						break;
					}
					playerAction = 0;
					subState = 0;
					break;
				case -3:
					if (playerX > 4) {
						playerX -= 5;
						break;
					}
					playerAction = 0;
					subState = 0;
					break;
				case -2:
					playerY = 106;
					break;
				case -1:
					playerY = 90;
					break;
				default:
					break;
				}
				subState = 1;
			} else {
				if (playerFacing == 1)
					g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				else
					def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				switch (lastKey) {
				case -4:
					if (playerX < 93) {
						playerX += 5;
					} else
						playerAction = 0;
					break;
				case -3:
					if (playerX > 4) {
						playerX -= 5;
					} else
						playerAction = 0;
					break;
				case -2:
					playerAction = 0;
					break;
				case -1:
					playerAction = 0;
					break;
				default:
					break;
				}
				subState = 0;
			}
			break;
		// Knockback lasts one frame: two moves of 8 px against the facing, each made only inside x
		// 7 to 91, followed by recovery.
		case 2:
			if (playerFacing == 1) {
				if (playerX < 91) playerX += 8;
				g.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT);
				if (playerX < 91) playerX += 8;
			} else {
				if (playerX > 7) playerX -= 8;
				def.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY - 5, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				if (playerX > 7) playerX -= 8;
			}
			playerAction = 22;
			break;
		// Hit stun. With comboCount 3 or more it turns into knockback, unless the stun timer runs
		// out on the same frame. A hit sets actionTimer to 3, so a stun without a knockback ends
		// on its third frame.
		case 3:
			if (playerFacing == 1) {
				g.drawImage(heroFrames[5], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else
				def.drawImage(heroFrames[5], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			if (comboCount >= 3)
				playerAction = 2;
			actionTimer--;
			if (actionTimer <= 0) {
				playerAction = 0;
				comboCount = 0;
			}
			break;
		// Light attack over two frames: the first strikes every enemy 0 to 20 px in front on the
		// same lane, and the second returns to idle.
		case 4:
			if (subState == 0) {
				if (playerFacing == 1) {
					g.drawImage(heroFrames[2], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					resetTimers(0);
					for (int j = 0; j < posX.length; j++) {
						// Enemies that are knocked back, down or dying are skipped, and so is one
						// whose hitTimer exceeds 3 after a heavy hit. Example: a player at x 50
						// facing 1 hits enemies at x 30 to 50.
						if (((playerX - posX[j]) >= 0) && ((playerX - posX[j]) <= 20) && playerY == posY[j] && hitTimer[j] <= 3 && actionState[j] != 6 && actionState[j] != 7 && actionState[j] != 100) {
							resetTimers(2);
							actionState[j] = 5;
							hitFlashTimer[j] = 3;
							if (powerLevel == 4)
								healthPoints[j] -= 2;
							else
								healthPoints[j]--;
							// Each hit restarts the enemy's 8-frame hurt window and adds one to
							// its hit count, which reaches 3 for a knockback.
							if (hitTimer[j] <= 3) {
								actionCounter[j] = 0;
								hitTimer[j]++;
							}
						}
					}
					subState = 1;
				} else {
					subState = 1;
					def.drawImage(heroFrames[2], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					resetTimers(0);
					for (int j = 0; j < posX.length; j++) {
						if (((playerX - posX[j]) <= 0) && ((playerX - posX[j]) >= -20) && playerY == posY[j] && hitTimer[j] <= 3 && actionState[j] != 6 && actionState[j] != 7 && actionState[j] != 100) {
							resetTimers(2);
							hitFlashTimer[j] = 3;
							actionState[j] = 5;
							if (powerLevel == 4)
								healthPoints[j] -= 2;
							else
								healthPoints[j]--;
							if (hitTimer[j] <= 3) {
								actionCounter[j] = 0;
								hitTimer[j]++;
							}
						}
					}
				}
			} else {
				if (playerFacing == 1) {
					g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					subState = 0;
					playerAction = 0;
				} else {
					subState = 0;
					def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					playerAction = 0;
				}
			}
			break;
		// Heavy attack over five frames: two wind-up frames, the strike, a held strike frame, then
		// idle.
		case 5:
			if ((subState == 0) || (subState == 1)) {
				if (playerFacing == 1)
					g.drawImage(heroFrames[3], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				else
					def.drawImage(heroFrames[3], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				subState += 1;
			} else if (subState == 2) {
				if (playerFacing == 1) {
					resetTimers(1);
					g.drawImage(heroFrames[4], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(attackEffect, playerX - 7 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					subState = 3;
					// Reach is 35 px in front. A struck enemy enters state 8, which applies the
					// damage on its own next frame.
					for (int j = 0; j < posX.length; j++) {
						if (((playerX - posX[j]) >= 0) && ((playerX - posX[j]) <= 35) && playerY == posY[j] && actionState[j] != 6 && actionState[j] != 7 && actionState[j] != 100) {
							resetTimers(2);
							actionState[j] = 8;
						}
					}
				} else {
					resetTimers(1);
					def.drawImage(heroFrames[4], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					def.drawImage(attackEffect, (playerX + 14) + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					subState = 3;
					for (int j = 0; j < posX.length; j++) {
						if (((playerX - posX[j]) <= 0) && ((playerX - posX[j]) >= -35) && playerY == posY[j] && actionState[j] != 6 && actionState[j] != 7 && actionState[j] != 100) {
							resetTimers(2);
							actionState[j] = 8;
						}
					}
				}
			} else if (subState == 3) {
				if (playerFacing == 1) {
					g.drawImage(heroFrames[4], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(attackEffect, playerX - 7 + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					def.drawImage(heroFrames[4], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					def.drawImage(attackEffect, (playerX + 14) + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				subState = 4;
			} else {
				if (playerFacing == 1) {
					g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				} else
					def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				playerAction = 0;
				subState = 0;
			}
			break;
		// Skill: four frames of effects with vibration, then on the fifth frame every enemy that
		// is not dying takes 7 damage and is knocked back. keyPressed has already spent the energy
		// and held the enemies in state 9.
		case 6:
			if (attackStep == 1)
				resetTimers(1);
			if (attackStep < 4) {
				if (playerFacing == 1) {
					switch (attackStep) {
					case 0:
						g.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						vibrate(200, 1000);
						g.drawImage(spriteEffects[0], (playerX - 10) + offsetX, (playerY + 8) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						break;
					case 1:
						g.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						vibrate(200, 1000);
						g.drawImage(spriteEffects[1], (playerX + 17) + offsetX, (playerY + 6) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						break;
					case 2:
						g.drawImage(spriteEffects[2], (playerX + 12) + offsetX, (playerY + 1) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						vibrate(200, 1000);
						break;
					case 3:
						g.drawImage(spriteEffects[3], (playerX - 16) + offsetX, (playerY + 2) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						vibrate(200, 1000);
						break;
					default:
						break;
					}
				} else {
					switch (attackStep) {
					case 0:
						def.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						vibrate(200, 1000);
						def.drawImage(spriteEffects[0], (playerX + 10) + offsetX, (playerY + 8) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						break;
					case 1:
						def.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						vibrate(200, 1000);
						def.drawImage(spriteEffects[1], (playerX - 17) + offsetX, (playerY + 6) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						break;
					case 2:
						def.drawImage(spriteEffects[2], (playerX - 12) + offsetX, (playerY + 1) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						def.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						vibrate(200, 1000);
						break;
					case 3:
						def.drawImage(spriteEffects[3], (playerX + 16) + offsetX, (playerY + 2) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						def.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						vibrate(200, 1000);
						break;
					default:
						break;
					}
				}
				attackStep++;
			} else {
				// Removed enemies keep state 100, so this loop skips them even though it runs over
				// every slot.
				for (int j = 0; j < actionState.length; j++)
					if (actionState[j] != 100) {
						actionState[j] = 6;
						healthPoints[j] -= 7;
					}
				attackStep = 0;
				if (playerFacing == 1) {
					g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					playerAction = 0;
				} else {
					def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					playerAction = 0;
				}
			}
			break;
		case 10:
			if (subState == 0) {
				def.drawImage(heroFrames[1], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				// Walk-off moves 4 px a frame to the right whatever the input. drawWalkOff ends
				// the stage once x reaches 130.
				playerX += 4;
				subState = 1;
			} else {
				def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				playerX += 4;
				subState = 0;
			}
			break;
		// Recovery: one frame for each remaining comboCount, then idle. That is three frames after
		// a three-hit knockback and four after a throw.
		case 22:
			if (playerFacing == 1) {
				g.drawImage(heroFrames[7], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				def.drawImage(heroFrames[7], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			comboCount--;
			if (comboCount == 0) {
				playerAction = 0;
				actionTimer = 0;
			}
			break;
		// Thrown: moves 8 px per frame against the facing, drawn with the knocked-back frame.
		case 100:
			if (playerFacing == 1) {
				if (playerX < 91) playerX += 8;
				g.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				if (playerX > 7) playerX -= 8;
				def.drawImage(heroFrames[6], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			// A throw moves 8 px per frame until the player is near the edge (91 or beyond, or
			// below 30), then becomes a knockback with comboCount 4.
			if ((playerFacing == 1 && playerX >= 91) || (playerFacing == 0 && playerX < 30)) {
				comboCount = 4;
				playerAction = 2;
			}
			break;
		// Strong skill (powerLevel 4): eight frames, with the full effect set drawn on odd steps.
		// Then every enemy that is not dying takes 12 damage and is knocked back.
		case 1000:
			if (attackStep == 1)
				resetTimers(1);
			if (attackStep < 8) {
				if (playerFacing == 1) {
					if (attackStep % 2 == 1) {
						g.drawImage(spriteEffects[3], (playerX - 16) + offsetX, (playerY + 2) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(spriteEffects[2], (playerX + 12) + offsetX, (playerY + 1) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					}
					g.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					vibrate(200, 1000);
					if (attackStep % 2 == 1) {
						g.drawImage(spriteEffects[0], (playerX - 10) + offsetX, (playerY + 8) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(spriteEffects[1], (playerX + 17) + offsetX, (playerY + 6) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					}
				} else {
					if (attackStep % 2 == 1) {
						def.drawImage(spriteEffects[3], (playerX + 16) + offsetX, (playerY + 2) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						def.drawImage(spriteEffects[2], (playerX - 12) + offsetX, (playerY + 1) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
					def.drawImage(heroFrames[8], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					vibrate(200, 1000);
					if (attackStep % 2 == 1) {
						def.drawImage(spriteEffects[0], (playerX + 10) + offsetX, (playerY + 8) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						def.drawImage(spriteEffects[1], (playerX - 17) + offsetX, (playerY + 6) + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
				attackStep++;
			} else {
				for (int j = 0; j < actionState.length; j++)
					if ((actionState[j] != 100) && (actionState[j] != 1000)) {
						actionState[j] = 6;
						healthPoints[j] -= 12;
					}
				attackStep = 0;
				if (playerFacing == 1) {
					g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
					playerAction = 0;
				} else {
					def.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					playerAction = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the status frame into the cached background once per stage. It draws a bevelled panel
	 * across the top of the play field, the portrait at its left, and four black bar slots. The
	 * bar methods later fill these slots at x 25 and 69, y 4 and 14.
	 */
	public void drawStatusBars() {
		backBuffer.setColor(0xc0, 0xa0, 0x80);
		backBuffer.fillRect(0 + offsetX, 2 + offsetY, 1, 18);
		backBuffer.fillRect(1 + offsetX, 1 + offsetY, 1, 20);
		backBuffer.fillRect(screenWidth - 2 + offsetX, 2 + offsetY, 1, 18);
		backBuffer.fillRect(screenWidth - 3 + offsetX, 1 + offsetY, 1, 20);
		backBuffer.fillRect(3 + offsetX, offsetY - 1, screenWidth - 7, 1);
		backBuffer.fillRect(2 + offsetX, offsetY, screenWidth - 5, 1);
		backBuffer.fillRect(3 + offsetX, 22 + offsetY, screenWidth - 7, 1);
		backBuffer.fillRect(2 + offsetX, 21 + offsetY, screenWidth - 5, 1);
		backBuffer.setColor(0xffdbab);
		backBuffer.fillRect(2 + offsetX, 1 + offsetY, screenWidth - 5, 20);
		backBuffer.drawImage(faceImages[2], 3 + offsetX, 2 + offsetY, Graphics.TOP | Graphics.LEFT);
		backBuffer.setColor(0);
		// Left slots, 25 px wide with 1 px end caps: health at y 3 to 8 and energy at y 13 to 18.
		// A full 25 px bar fills one exactly.
		backBuffer.fillRect(25 + offsetX, 3 + offsetY, 25, 6);
		backBuffer.fillRect(24 + offsetX, 4 + offsetY, 1, 4);
		backBuffer.fillRect(50 + offsetX, 4 + offsetY, 1, 4);
		backBuffer.fillRect(25 + offsetX, 13 + offsetY, 25, 6);
		backBuffer.fillRect(24 + offsetX, 14 + offsetY, 1, 4);
		backBuffer.fillRect(50 + offsetX, 14 + offsetY, 1, 4);
		// The right slots start at x 69; drawEnemyHealthBar fills the upper one with the struck
		// enemy's health.
		backBuffer.fillRect(69 + offsetX, 3 + offsetY, 25, 6);
		backBuffer.fillRect(68 + offsetX, 4 + offsetY, 1, 4);
		backBuffer.fillRect(94 + offsetX, 4 + offsetY, 1, 4);
		backBuffer.fillRect(69 + offsetX, 13 + offsetY, 25, 6);
		backBuffer.fillRect(68 + offsetX, 14 + offsetY, 1, 4);
		backBuffer.fillRect(94 + offsetX, 14 + offsetY, 1, 4);
	}

	// Draws enemies and the player lane by lane, back to front
	public void updateFrame(Graphics g, Image[] enemy1Img, Image[] enemy2Img, Image[] enemy3Img, Image[] enemy4Img, int enemyCount) {
		// y values are copied before anything moves. An enemy that changes lane during its own
		// update is then not matched again in a later tier of the same frame.
		for (int idx = 0; idx < enemyCount; idx++)
			lanePosY[idx] = posY[idx];
		// The player's y takes the slot after the last enemy, so enemyCount must not exceed 4 or
		// the per-enemy array length.
		lanePosY[enemyCount] = playerY;

		// Tiers 0, 1 and 2 match y 90, 98 and 106, so the upper lane is drawn first and the lower
		// lane over it. Anything at another y, such as a removed enemy at 200, is neither updated
		// nor drawn. Within a tier enemies go before the player.
		for (int tier = 0; tier < 3; tier++) {
			if (aliveFlags[0] == 1 && lanePosY[0] == 90 + tier * 8) {
				updateEnemy(g, enemy1Img, 0);
				drawEnemyHealthBar(g, 0);
			}
			// Slots at or beyond enemyCount are skipped even when the wave has more enemies; scene
			// 46 passes 1 so that only the boss fights.
			if (enemyCount > 1) {
				if (aliveFlags[1] == 1 && lanePosY[1] == 90 + tier * 8) {
					updateEnemy(g, enemy2Img, 1);
					drawEnemyHealthBar(g, 1);
				}
				if (enemyCount > 2) {
					if (aliveFlags[2] == 1 && lanePosY[2] == 90 + tier * 8) {
						updateEnemy(g, enemy3Img, 2);
						drawEnemyHealthBar(g, 2);
					}
					if (enemyCount > 3) {
						if (aliveFlags[3] == 1 && lanePosY[3] == 90 + tier * 8) {
							updateEnemy(g, enemy4Img, 3);
							drawEnemyHealthBar(g, 3);
						}
					}
				}
			}
			if (lanePosY[enemyCount] == 90 + tier * 8) updatePlayer(g);
		}
	}

	/**
	 * Ticks the clock once every four battle frames, sends the game to game over when it reaches
	 * 0, and prints the number in the status panel.
	 */
	public void drawTimer(Graphics g) {
		if (frameCount == 4) {
			timeLeft--;
			frameCount = 0;
		}
		if (timeLeft == 0)
			gameScene = 50;
		g.setColor(0);
		// A single digit starts 4 px further right, so it sits near where two digits would be
		// centred.
		if (timeLeft < 10) {
			g.drawString("" + timeLeft, 56 + offsetX, 4 + offsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("" + timeLeft, 52 + offsetX, 4 + offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void spawnEnemies(int count, int health, int damage, int attackPowerValue, int faceType, int engageModeValue) {
		// All per-enemy arrays are replaced, so earlier state and overrides are lost. Start
		// positions are set for up to four enemies, alternating sides and lanes. engageModeValue
		// becomes engageMode (0 melee, 1 ranged), and faceType becomes enemyKind, which indexes the
		// five face images.
		frameIndex = new int[count];
		engageMode = new int[count];
		healthPoints = new int[count];
		animToggle = new int[count];
		animPhase = new int[count];
		aliveFlags = new int[count];
		posX = new int[count];
		posY = new int[count];
		damageDealt = new int[count];
		attackPower = new int[count];
		enemyFacing = new int[count];
		actionState = new int[count];
		hitTimer = new int[count];
		actionCounter = new int[count];
		enemyKind = new int[count];
		hitFlashTimer = new int[count];
		projectileX = new int[count];
		projectileY = new int[count];
		projectileFacing = new int[count];
		// Example for count 3: enemy 0 starts at (130, 106), enemy 1 at (-20, 90) and enemy 2 at
		// (-20, 106). All start outside the 0 to 120 field and walk in.
		posX[0] = 130;
		posY[0] = 106;
		if (count > 1) {
			posX[1] = -20;
			posY[1] = 90;
			if (count > 2) {
				posX[2] = -20;
				posY[2] = 106;
				if (count > 3) {
					posX[3] = 130;
					posY[3] = 90;
				}
			}
		}
		// Every enemy starts idle, alive and facing higher x with the wave's shared stats. Callers
		// then override single slots to make mixed waves.
		for (int idx = 0; idx < count; idx++) {
			damageDealt[idx] = damage;
			attackPower[idx] = attackPowerValue;
			healthPoints[idx] = health;
			actionState[idx] = 0;
			animToggle[idx] = 0;
			aliveFlags[idx] = 1;
			enemyFacing[idx] = 0;
			animToggle[idx] = 0;
			animPhase[idx] = 0;
			hitTimer[idx] = 0;
			actionCounter[idx] = 0;
			hitFlashTimer[idx] = 0;
			engageMode[idx] = engageModeValue;
			projectileX[idx] = 0;
			projectileY[idx] = 0;
			projectileFacing[idx] = 0;
			enemyKind[idx] = faceType;
		}
	}

	/**
	 * Key handling only changes state; the battle itself advances in paint. Before the game screen
	 * (screenState below 3) any key moves one step toward 5. On the game screen, gameScene decides
	 * what each key does.
	 */
	public void keyPressed(int keyCode) {
		if (screenState < 3) {
			switch (screenState) {
			case -20:
				screenState = 2;
				break;
			case 0:
				screenState = 1;
				repaint();
				break;
			case 1:
				screenState = 2;
				repaint();
				break;
			case 2:
				screenState = 5;
				repaint();
				break;
			default:
				break;
			}
		} else if (screenState == 5) {
			switch (gameScene) {
			case 2:
				switch (keyCode) {
				case -6:
					// The left soft key opens the highlighted entry. Help and key info save the
					// menu scene in sceneTimer, so -6 there returns to it. Entry 3 sets
					// exitRequested.
					switch (selectedMenu) {
					case 0:
						gameScene = 189;
						repaint();
						break;
					case 1:
						sceneTimer = gameScene;
						helpPage = 0;
						gameScene = 3;
						repaint();
						break;
					case 2:
						sceneTimer = gameScene;
						gameScene = 29;
						repaint();
						break;
					case 3:
						exitRequested = true;
						repaint();
						break;
					default:
						break;
					}
					break;
				case -2:
					// Down and up cycle the cursor over the four entries, wrapping at both ends.
					selectedMenu++;
					if (selectedMenu == 4)
						selectedMenu = 0;
					repaint();
					break;
				case -1:
					selectedMenu--;
					if (selectedMenu == -1)
						selectedMenu = 3;
					repaint();
					break;
				// Digits 1 to 4 pick the entries directly.
				case 49:
					gameScene = 189;
					repaint();
					break;
				case 50:
					sceneTimer = gameScene;
					helpPage = 0;
					gameScene = 3;
					repaint();
					break;
				case 51:
					sceneTimer = gameScene;
					gameScene = 29;
					repaint();
					break;
				case 52:
					exitRequested = true;
					repaint();
					break;
				default:
					break;
				}
				break;
			case 3:
				if (keyCode == -6) {
					gameScene = sceneTimer;
					sceneTimer = 0;
					repaint();
					break;
				}
				if (keyCode == -3 || keyCode == 52) {
					// Adding 6 modulo 7 steps back one page with wrap-around, so page 0 goes to
					// page 6.
					helpPage += 6;
					helpPage %= 7;
					repaint();
				} else if (keyCode == -4 || keyCode == 53) {
					helpPage++;
					helpPage %= 7;
					repaint();
				}
				break;
			// Battle scenes. When no scene is saved (sceneTimer 0), the right soft key saves the
			// current scene in sceneTimer and opens pause menu 150.
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
			case 18:
			case 19:
			case 20:
			case 23:
			case 24:
			case 25:
			case 30:
			case 31:
			case 32:
			case 35:
			case 36:
			case 41:
			case 46:
			case 48:
				if (keyCode == -7 && sceneTimer == 0) {
					sceneTimer = gameScene;
					gameScene = 150;
					break;
				}
				// Every key except '#' is battle input; '#' toggles the pause overlay below.
				if (keyCode != 35) {
					// Input is taken only while unpaused and never mid lane change (y 98). A heavy
					// attack, hit reaction, knockback, recovery, throw or skill in progress blocks
					// it, but a light attack or a walk can be interrupted.
					if (overlayFlag == 0 && playerAction != 5
							&& (playerAction != 3 && playerAction != 2 && playerAction != 22 && playerAction != 6 && playerAction != 100 && playerY != 98 && playerAction != 1000)) {
						switch (keyCode) {
						// Right (arrow or 5). A player facing lower x only turns. Otherwise the
						// player takes a 5 px step and starts a walk that updatePlayer continues.
						// Pressing right again while already walking right does nothing.
						case -4:
						case 53:
							if (playerFacing != 0 || playerAction != 1) {
								if (playerFacing == 1) {
									playerFacing = 0;
									playerAction = 0;
									repaint();
								} else if (playerX < 94) {
									playerX += 5;
									playerAction = 1;
									lastKey = -4;
									repaint();
								} else {
									playerAction = 0;
								}
							}
							repaint();
							break;
						// Left (arrow or 4) mirrors right: turn first, then walk toward lower x
						// while above x 4.
						case -3:
						case 52:
							if (playerFacing == 1 && playerAction == 1)
								break;
							if (playerFacing == 0) {
								playerFacing = 1;
								playerAction = 0;
								repaint();
								break;
							}
							if (playerX > 4) {
								playerX -= 5;
								playerAction = 1;
								lastKey = -3;
								repaint();
								break;
							}
							playerAction = 0;
							break;
						// Down (arrow or 7) starts a lane change by moving to the middle y 98, and
						// updatePlayer lands it on 106 the next frame. The key is ignored on the
						// lower lane.
						case -2:
						case 55:
							if (playerY != 106) {
								subState = 0;
								playerAction = 1;
								playerY = 98;
								lastKey = -2;
								repaint();
							}
							break;
						case -1:
						case 49:
							if (playerY != 90) {
								subState = 0;
								playerY = 98;
								playerAction = 1;
								lastKey = -1;
								repaint();
							}
							break;
						// Light attack (3). The same press collects the item when it lies on the
						// player's lane less than 25 px away, healing by healAmount up to 75.
						case 51:
							playSound(1, attackSound, 1);
							playerAction = 4;
							if (itemActive == 1 && itemY == playerY && Math.abs(itemX - playerX) < 25) {
								itemActive = 0;
								playerHealth += healAmount;
								if (playerHealth > 75)
									playerHealth = 75;
							}
							repaint();
							break;
						// Heavy attack (6), with the same item pickup as the light attack.
						case 54:
							playSound(1, attackSound, 1);
							playerAction = 5;
							if (itemActive == 1 && itemY == playerY && Math.abs(itemX - playerX) < 25) {
								itemActive = 0;
								playerHealth += healAmount;
								if (playerHealth > 75)
									playerHealth = 75;
							}
							repaint();
							break;
						// Skill (9), which needs 9 energy; the sound plays even without it. Every
						// enemy that is not dying is held in state 9 until the skill lands.
						// Projectiles in flight are cancelled, so their throwers can fire again.
						case 57:
							playSound(1, attackSound, 1);
							if (energyBar >= 9) {
								if (powerLevel == 4) {
									playerAction = 1000;
								} else {
									playerAction = 6;
								}
								repaint();
								energyBar -= 9;
								for (int j = 0; j < aliveFlags.length; j++) {
									if (actionState[j] != 100) {
										actionState[j] = 9;
									}
									if (engageMode[j] == 2)
										engageMode[j] = 1;
								}
							}
							break;
						default:
							break;
						}
					}
					break;
				}
				// '#' toggles the pause overlay on and off.
				if (overlayFlag == 0) {
					overlayFlag = 1;
					break;
				}
				overlayFlag = 0;
				repaint();
				break;
			case 29:
				if (keyCode == -6) {
					gameScene = sceneTimer;
					sceneTimer = 0;
					repaint();
				}
				break;
			case 60:
				handleSimpleKey(keyCode, 0);
				break;
			case 99:
				switch (keyCode) {
				case -6:
					gameScene = 2;
					repaint();
					break;
				default:
					break;
				}
				break;
			// Pause menu. The right soft key resumes the saved scene and -6 acts on the cursor.
			// The arrows cycle the three entries, and digits 1 to 3 pick them directly.
			case 150:
				switch (keyCode) {
				case -7:
					gameScene = sceneTimer;
					sceneTimer = 0;
					repaint();
					break;
				case -6:
					switch (menuSelection) {
					case 0:
						gameScene = sceneTimer;
						sceneTimer = 0;
						repaint();
						break;
					case 1:
						gameScene = sceneReturn;
						// Restart jumps to the stage's intro scene stored in sceneReturn. playerX
						// 140 is already past 130, so the walk-off hands over at once. The
						// emptied frame arrays are refilled by the stage's load scene.
						playerX = 140;
						timeLeft = 99;
						playerAction = 0;
						playerHealth = 75;
						energyBar = 25;
						enemyFrames = new Image[9];
						otherEnemyFrames = new Image[9];
						sceneTimer = 0;
						repaint();
						break;
					case 2:
						gameScene = 2;
						repaint();
						break;
					default:
						break;
					}
					// The cursor is reset whichever entry was chosen, so the menu next opens on
					// its first entry.
					menuSelection = 0;
					break;
				case -2:
					switch (menuSelection) {
					case 0:
						menuSelection = 1;
						repaint();
						break;
					case 1:
						menuSelection = 2;
						repaint();
						break;
					case 2:
						menuSelection = 0;
						repaint();
						break;
					default:
						break;
					}
					break;
				case -1:
					switch (menuSelection) {
					case 0:
						menuSelection = 2;
						repaint();
						break;
					case 1:
						menuSelection = 0;
						repaint();
						break;
					case 2:
						menuSelection = 1;
						repaint();
						break;
					default:
						break;
					}
					break;
				case 49:
					gameScene = sceneTimer;
					sceneTimer = 0;
					menuSelection = 0;
					repaint();
					break;
				case 50:
					// Digit 2 restarts the stage the same way as the restart entry.
					gameScene = sceneReturn;
					playerX = 140;
					timeLeft = 99;
					playerAction = 0;
					playerHealth = 75;
					energyBar = 25;
					enemyFrames = new Image[9];
					otherEnemyFrames = new Image[9];
					sceneTimer = 0;
					menuSelection = 0;
					repaint();
					break;
				case 51:
					gameScene = 2;
					repaint();
					break;
				default:
					break;
				}
				break;
			// On the title and the story scroll, the left soft key skips ahead: to the menu and to
			// the new-game setup (190) respectively.
			case 188:
				if (keyCode == -6) {
					gameScene = 2;
					repaint();
				}
				break;
			case 189:
				if (keyCode == -6) {
					gameScene = 190;
					sceneTimer = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the given stage name above the centre and a fixed second line below it, in small white
	 * text over the current screen, and asks for another frame.
	 */
	public void drawCenteredMessage(Graphics gc, String msg) {
		gc.setColor(colorWhite);
		gc.setFont(fontSmall);
		gc.drawString(msg, screenWidth / 2, screenHeight / 2 - 8, Graphics.BOTTOM | Graphics.HCENTER);
		gc.drawString("正在录入....", screenWidth / 2, screenHeight / 2 + 8, Graphics.BOTTOM | Graphics.HCENTER);
		redrawNeeded = true;
	}

	/**
	 * Draws the player walking right over the cached background until x reaches 130. It then
	 * empties both enemy frame arrays, switches to nextScene and refills health to 75. From x 50
	 * at 4 px per frame, x reaches 130 after 20 frames and the switch comes on the next one.
	 */
	public void drawWalkOff(Graphics graphics, int nextScene) {
		if (playerX < 130) {
			drawCachedBackground(graphics);
			drawPlayerHealthBar(graphics);
			drawEnergyBar(graphics);
			updatePlayer(graphics);
		} else {
			enemyFrames = null;
			otherEnemyFrames = null;
			enemyFrames = new Image[9];
			otherEnemyFrames = new Image[9];
			gameScene = nextScene;
			playerHealth = 75;
		}
		redrawNeeded = true;
	}

	/**
	 * Closes black bars from the top and bottom by 8 px per frame. Once they pass half the height
	 * plus 10, the scene changes and the player is reset to x 50 and idle. On a 208 px high screen
	 * the limit is 114, passed after 15 frames (8 * 15 = 120).
	 */
	public void fadeToScene(Graphics graphics, int nextScene) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, transitionY);
		graphics.fillRect(0, screenHeight - transitionY, screenWidth, 60);
		transitionY += 8;
		if (transitionY > screenHeight / 2 + 10) {
			gameScene = nextScene;
			playerX = 50;
			playerAction = 0;
			transitionY = 0;
		}
		redrawNeeded = true;
	}

	/**
	 * The left soft key returns to the main menu.
	 */
	public void handleSimpleKey(int keyCode, int extra) {
		if (keyCode == -6) {
			gameScene = 2;
			redrawNeeded = true;
		}
	}

	/**
	 * Each call draws one frame of the current scene and also advances its logic, so scene timing
	 * is counted in paint calls. All scene code runs inside one try, so a failed image load or a
	 * bad index prints a message and abandons the rest of that frame.
	 */
	public void paint(Graphics g) {
		if (directGraphics == null)
			directGraphics = DirectUtils.getDirectGraphics(g);

		switch (screenState) {
		case 5:
			// Drawing is clipped to the 120 by 122 play field unless a scene widens the clip.
			g.setClip(offsetX, offsetY, 120, 122);
			// While paused, the scene is neither drawn nor advanced; only the pause label below is
			// drawn.
			if (overlayFlag != 1) {
				try {
					switch (gameScene) {
					// Main menu. It also forces the player idle, and marks the selected entry with
					// a red square placed at 20 px steps.
					case 2:
						g.setClip(0, 0, screenWidth, screenHeight);
						playerAction = 0;
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setFont(fontSmall);
						g.setColor(colorWhite);
						g.drawString("1.新游戏", (screenWidth - 26) / 2 - 13, (screenHeight - 100) / 2 + 15, 0);
						g.drawString("2.帮助", (screenWidth - 26) / 2 - 13, (screenHeight - 100) / 2 + 35, 0);
						g.drawString("3.按键信息", (screenWidth - 26) / 2 - 13, (screenHeight - 100) / 2 + 55, 0);
						g.drawString("4.退出", (screenWidth - 26) / 2 - 13, (screenHeight - 100) / 2 + 75, 0);
						switch (selectedMenu) {
						case 0:
							g.setColor(0xff0000);
							g.fillRect((screenWidth - 59) / 2 - 8, (screenHeight - 100) / 2 + 18, 5, 5);
							break;
						case 1:
							g.setColor(0xff0000);
							g.fillRect((screenWidth - 59) / 2 - 8, (screenHeight - 100) / 2 + 38, 5, 5);
							break;
						case 2:
							g.setColor(0xff0000);
							g.fillRect((screenWidth - 59) / 2 - 8, (screenHeight - 100) / 2 + 58, 5, 5);
							break;
						case 3:
							g.setColor(0xff0000);
							g.fillRect((screenWidth - 59) / 2 - 8, (screenHeight - 100) / 2 + 78, 5, 5);
							break;
						default:
							break;
						}
						break;
					case 3:
						g.setColor(colorWhite);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(0);
						g.setFont(fontSmall);
						g.drawString("    帮助", 41, 5 + offsetY, 0);
						for (int idx = 0; idx < 5; idx++)
							g.drawString(helpText[helpPage][idx], 6, 25 + offsetY + idx * 18 - 2, 0);
						break;
					// Battle frame pattern used by the fighting scenes: cached background, bars,
					// clock, then the fighters. Health is checked before the win test, so a frame
					// that downs both the player and the last enemy counts as a loss. Clearing a
					// wave adds 20 to the clock, capped at 99, spawns the next wave and then
					// overrides single slots.
					case 6:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, enemyFrames, enemyFrames, enemyFrames, enemyFrames, 2);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 7;
							// Next wave: three ranged kind-1 enemies with 10 health. Slot 0 is
							// then made a melee kind-4 enemy with 9 health.
							spawnEnemies(3, 10, 1, 2, 1, 1);
							healthPoints[0] = 9;
							enemyKind[0] = 4;
							engageMode[0] = 0;
						}
						redrawNeeded = true;
						break;
					case 7:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						// Each call chooses the sprite set for every slot on its own, separately
						// from enemyKind.
						updateFrame(g, enemyFrames, otherEnemyFrames, otherEnemyFrames, enemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 8;
							spawnEnemies(3, 10, 1, 2, 4, 0);
							healthPoints[2] = 10;
							enemyKind[2] = 1;
							engageMode[2] = 1;
						}
						redrawNeeded = true;
						break;
					case 8:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, enemyFrames, enemyFrames, otherEnemyFrames, enemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							// The last wave of a stage gives no time bonus. The player starts the
							// walk-off, and the next scene spawns the following stage's first
							// wave.
							gameScene = 9;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 9:
						// spawnEnemies runs on every frame of the walk-off, so the next stage's
						// first wave is fresh when drawWalkOff changes scene.
						spawnEnemies(3, 10, 1, 2, 1, 1);
						timeLeft = 99;
						drawWalkOff(g, 10);
						break;
					case 10:
						fadeToScene(g, 110);
						break;
					case 11:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						// The stage item is drawn before the fighters, so they cover it.
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, enemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 12;
							spawnEnemies(3, 9, 1, 2, 4, 0);
							enemyKind[2] = 1;
							engageMode[2] = 1;
							healthPoints[2] = 10;
						}
						redrawNeeded = true;
						break;
					case 12:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, enemyFrames, otherEnemyFrames, otherEnemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 13;
							spawnEnemies(3, 11, 1, 3, 4, 0);
						}
						redrawNeeded = true;
						break;
					case 13:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, enemyFrames, enemyFrames, otherEnemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							gameScene = 14;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 14:
						timeLeft = 99;
						spawnEnemies(3, 11, 1, 3, 1, 1);
						enemyKind[0] = 4;
						engageMode[0] = 0;
						drawWalkOff(g, 15);
						break;
					case 15:
						fadeToScene(g, 115);
						break;
					case 18:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 19;
							spawnEnemies(3, 11, 1, 3, 4, 0);
							enemyKind[2] = 1;
							engageMode[2] = 1;
						}
						redrawNeeded = true;
						break;
					case 19:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, enemyFrames, otherEnemyFrames, otherEnemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 20;
							// Four-enemy wave whose fourth slot is a tougher ranged enemy: 12
							// health, 2 light damage and 4 strong damage.
							spawnEnemies(4, 11, 1, 3, 4, 0);
							enemyKind[3] = 1;
							engageMode[3] = 1;
							damageDealt[3] = 2;
							attackPower[3] = 4;
							healthPoints[3] = 12;
						}
						redrawNeeded = true;
						break;
					case 20:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, enemyFrames, enemyFrames, otherEnemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							gameScene = 21;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 21:
						timeLeft = 99;
						// Also raises the item's healing for the later stages from 8 to 13.
						spawnEnemies(3, 12, 2, 4, 1, 1);
						healAmount = 13;
						drawWalkOff(g, 22);
						break;
					case 22:
						fadeToScene(g, 122);
						break;
					case 23:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 24;
							spawnEnemies(4, 12, 2, 3, 4, 0);
							enemyKind[2] = 1;
							engageMode[2] = 1;
							damageDealt[2] = 2;
							attackPower[2] = 4;
							healthPoints[2] = 15;
							enemyKind[3] = 1;
							engageMode[3] = 1;
							damageDealt[3] = 2;
							attackPower[3] = 4;
							healthPoints[3] = 15;
						}
						redrawNeeded = true;
						break;
					case 24:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, enemyFrames, enemyFrames, otherEnemyFrames, otherEnemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 25;
							spawnEnemies(4, 16, 2, 4, 1, 1);
						}
						redrawNeeded = true;
						break;
					case 25:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							gameScene = 26;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 26:
						timeLeft = 99;
						spawnEnemies(3, 16, 2, 4, 4, 0);
						drawWalkOff(g, 27);
						break;
					case 27:
						fadeToScene(g, 127);
						break;
					// Key-info page, drawn in small text on white until the left soft key returns
					// to the saved scene.
					case 29:
						g.setColor(colorWhite);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(0);
						g.setFont(fontSmall);
						g.drawString("    按键信息", 23, 5 + offsetY, 0);
						g.drawString("向上 1   轻攻 3", 23, 25 + offsetY, 0);
						g.drawString("向下 7   重攻 6", 23, 45 + offsetY, 0);
						g.drawString("向左 4   技能 9", 23, 65 + offsetY, 0);
						g.drawString("向右 5   暂停 #", 23, 85 + offsetY, 0);
						break;
					case 30:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 31;
							spawnEnemies(4, 16, 2, 5, 4, 0);
							enemyKind[2] = 1;
							enemyKind[3] = 1;
							engageMode[2] = 1;
							engageMode[3] = 1;
						}
						redrawNeeded = true;
						break;
					case 31:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, otherEnemyFrames, otherEnemyFrames, enemyFrames, enemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 32;
							spawnEnemies(4, 16, 2, 5, 4, 0);
							enemyKind[3] = 1;
							engageMode[3] = 1;
						}
						redrawNeeded = true;
						break;
					case 32:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, enemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							gameScene = 33;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 33:
						timeLeft = 99;
						// First wave of stage three's lower part. Slot 0 is overridden into a
						// melee kind-3 enemy with 18 health, 4 light and 6 strong damage.
						spawnEnemies(4, 16, 2, 5, 1, 1);
						engageMode[0] = 0;
						enemyKind[0] = 3;
						healthPoints[0] = 18;
						damageDealt[0] = 4;
						attackPower[0] = 6;
						drawWalkOff(g, 34);
						break;
					case 34:
						fadeToScene(g, 134);
						break;
					case 35:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, enemyFrames, otherEnemyFrames, otherEnemyFrames, otherEnemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							addTimeBonus();
							gameScene = 36;
							spawnEnemies(4, 16, 2, 5, 1, 1);
							engageMode[0] = 0;
							enemyKind[0] = 3;
							healthPoints[0] = 20;
							damageDealt[0] = 5;
							attackPower[0] = 7;
							engageMode[1] = 0;
							enemyKind[1] = 3;
							healthPoints[1] = 20;
							damageDealt[1] = 5;
							attackPower[1] = 7;
						}
						redrawNeeded = true;
						break;
					case 36:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, enemyFrames, enemyFrames, otherEnemyFrames, otherEnemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							gameScene = 37;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 37:
						timeLeft = 99;
						// Stage four's wave: four melee kind-3 enemies with 22 health, 6 light and
						// 8 strong damage.
						spawnEnemies(4, 22, 6, 8, 3, 0);
						drawWalkOff(g, 38);
						break;
					case 38:
						fadeToScene(g, 138);
						break;
					case 41:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						updateFrame(g, enemyFrames, enemyFrames, enemyFrames, enemyFrames, 4);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							gameScene = 42;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					case 42:
						timeLeft = 99;
						// Final stage: three melee kind-0 enemies with 25 health and 8 damage.
						// Only slot 0 fights in scene 46; the other two enter through the split
						// cut-scene.
						spawnEnemies(3, 25, 8, 8, 0, 0);
						drawWalkOff(g, 43);
						break;
					case 43:
						fadeToScene(g, 143);
						break;
					// Boss fight, in which only enemy 0 is updated. There is no win test here; the
					// boss's death switches to scene 47 from inside updateEnemy.
					case 46:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, enemyFrames, enemyFrames, enemyFrames, 1);
						if (playerHealth <= 0) {
							gameScene = 50;
						}
						redrawNeeded = true;
						break;
					// Split cut-scene lasting 13 frames. The boss is drawn with sprite 4 and the
					// first copy blinks on odd frames. Then all three enemies are set idle, and
					// scene 48 fights them together.
					case 47:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						if (playerFacing == 1)
							g.drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						else
							DirectUtils.getDirectGraphics(g).drawImage(heroFrames[0], playerX + offsetX, playerY + offsetY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(enemyFrames[4], posX[0] + offsetX, posY[0] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						if ((sceneTimer % 2) == 1)
							g.drawImage(enemyFrames[0], posX[1] + offsetX, posY[1] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						sceneTimer++;
						if (sceneTimer == 13) {
							sceneTimer = 0;
							gameScene = 48;
							for (int idx = 0; idx < 3; idx++)
								actionState[idx] = 0;
						}
						redrawNeeded = true;
						break;
					case 48:
						drawCachedBackground(g);
						drawPlayerHealthBar(g);
						drawEnergyBar(g);
						frameCount++;
						drawTimer(g);
						if (itemActive == 1)
							g.drawImage(itemImage, itemX + offsetX, itemY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
						updateFrame(g, enemyFrames, enemyFrames, enemyFrames, enemyFrames, 3);
						if (playerHealth <= 0) {
							gameScene = 50;
						} else if (allEnemiesDefeated()) {
							timeLeft = 99;
							gameScene = 49;
							playerAction = 10;
						}
						redrawNeeded = true;
						break;
					// The final walk-off leads to the fade into the ending.
					case 49:
						drawWalkOff(g, 98);
						break;
					// Game over: bars close as in fadeToScene. Once they are shut, the caption is
					// drawn and scene 60 waits for a key.
					case 50:
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, transitionY);
						g.fillRect(0, screenHeight - transitionY, screenWidth, 60);
						transitionY += 8;
						if (transitionY > screenHeight / 2 + 10) {
							transitionY = 0;
							g.setColor(colorWhite);
							g.drawString("游戏结束", screenWidth / 2, screenHeight / 2 + 5, Graphics.BOTTOM | Graphics.HCENTER);
							gameScene = 60;
						}
						redrawNeeded = true;
						break;
					// Stage-one curtain: 8 px bars step inward from the top and bottom. Then the
					// stage name is shown, and stage one becomes the restart target.
					case 51:
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, transitionY, screenWidth, 8);
						g.fillRect(0, screenHeight - transitionY - 8, screenWidth, 8);
						transitionY += 8;
						playerX = 50;
						if (transitionY > screenHeight / 2 + 5) {
							drawCenteredMessage(g, "第一关");
							gameScene = 52;
							transitionY = 0;
							sceneReturn = 51;
						}
						redrawNeeded = true;
						break;
					// Stage one's first wave: two melee kind-4 enemies with 9 health, 1 light and
					// 2 strong damage.
					case 52:
						spawnEnemies(2, 9, 1, 2, 4, 0);
						// Frame arrays emptied by game over, restart or a previous walk-off must
						// be refilled here before any battle scene draws them.
						for (int idx = 0; idx < enemyFrames.length; idx++) {
							enemyFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
							otherEnemyFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
						}
						gameScene = 6;
						redrawNeeded = true;
						break;
					// Resting state after game over. It empties the frame arrays and resets the
					// clock on every frame; handleSimpleKey leaves it on the left soft key.
					case 60:
						enemyFrames = null;
						otherEnemyFrames = null;
						enemyFrames = new Image[9];
						otherEnemyFrames = new Image[9];
						timeLeft = 99;
						break;
					// On the frame the fade completes, the ending's text box is painted once.
					// sceneTimer is then set as the first text line's y, 30 px below the centre.
					case 98:
						fadeToScene(g, 99);
						if (gameScene == 99) {
							g.setColor(0xffdbab);
							g.fillRect(1 + offsetX, screenHeight / 2 - 25, (screenWidth - offsetX - offsetX) - 2, 52);
							sceneTimer = screenHeight / 2 + 30;
						}
						break;
					// Ending scroll: 24 lines, 15 px apart, rise 2 px per frame inside the clipped
					// box. Once the start y drops below -319, game over follows. On a 208 px
					// screen it starts at 134 and lasts 227 frames.
					case 99:
						g.setClip(3 + offsetX + 2, screenHeight / 2 - 21, (screenWidth - offsetX - offsetX) - 10, 44);
						g.setColor(0);
						g.fillRect(3 + offsetX + 2, screenHeight / 2 - 21, (screenWidth - offsetX - offsetX) - 10, 44);
						g.setColor(colorWhite);
						g.setFont(fontSmall);
						g.drawString("云萧龙经", 34 + offsetX, sceneTimer, 0);
						g.drawString("过浴血奋", 34 + offsetX, sceneTimer + 15, 0);
						g.drawString("战终于杀", 34 + offsetX, sceneTimer + 30, 0);
						g.drawString("死了“净", 34 + offsetX, sceneTimer + 45, 0);
						g.drawString("海王”王", 34 + offsetX, sceneTimer + 60, 0);
						g.drawString("直，粉碎", 34 + offsetX, sceneTimer + 75, 0);
						g.drawString("了倭寇的", 34 + offsetX, sceneTimer + 90, 0);
						g.drawString("野心，将", 34 + offsetX, sceneTimer + 105, 0);
						g.drawString("他们赶回", 34 + offsetX, sceneTimer + 120, 0);
						g.drawString("了老家，", 34 + offsetX, sceneTimer + 135, 0);
						g.drawString("使国家的", 34 + offsetX, sceneTimer + 150, 0);
						g.drawString("安定得到", 34 + offsetX, sceneTimer + 165, 0);
						g.drawString("了保证。", 34 + offsetX, sceneTimer + 180, 0);
						g.drawString("朝廷为了", 34 + offsetX, sceneTimer + 195, 0);
						g.drawString("表彰云萧", 34 + offsetX, sceneTimer + 210, 0);
						g.drawString("龙的功勋", 34 + offsetX, sceneTimer + 225, 0);
						g.drawString("把他封为", 34 + offsetX, sceneTimer + 240, 0);
						g.drawString("护国大将", 34 + offsetX, sceneTimer + 255, 0);
						g.drawString("军，永守", 34 + offsetX, sceneTimer + 270, 0);
						g.drawString("边疆，不", 34 + offsetX, sceneTimer + 285, 0);
						g.drawString("能让可恶", 34 + offsetX, sceneTimer + 300, 0);
						g.drawString("的倭寇再", 34 + offsetX, sceneTimer + 315, 0);
						g.drawString("踏入中原", 34 + offsetX, sceneTimer + 330, 0);
						g.drawString("一步。", 34 + offsetX, sceneTimer + 345, 0);
						sceneTimer = sceneTimer - 2;
						if (sceneTimer < -319) {
							sceneTimer = 0;
							gameScene = 50;
						}
						redrawNeeded = true;
						break;
					// Save notice, in which scrollY serves only as a countdown; after 11 frames
					// (-110) the pause menu returns.
					case 101:
						scrollY -= 10;
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawSaveMessage(g, 0);
						if (scrollY < -100) {
							gameScene = 150;
							scrollY = 0;
						}
						redrawNeeded = true;
						break;
					// Stage intro pattern: set the restart target, show the stage name for one
					// frame, then load the stage's sprites in the following scene.
					case 110:
						sceneReturn = 9;
						drawCenteredMessage(g, "第二关上部");
						gameScene = 112;
						break;
					case 112:
						for (int idx = 0; idx < otherEnemyFrames.length; idx++) {
							otherEnemyFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
							enemyFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
						}
						// Each loading scene places its stage's item again, with its own image and
						// x. y stays at 90 from the constructor.
						itemActive = 1;
						itemImage = Image.createImage("/images/item/item1.png");
						gameScene = 11;
						redrawNeeded = true;
						break;
					case 115:
						sceneReturn = 14;
						drawCenteredMessage(g, "第二关中部");
						gameScene = 116;
						break;
					case 116:
						for (int idx = 0; idx < otherEnemyFrames.length; idx++) {
							otherEnemyFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
							enemyFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
						}
						itemActive = 1;
						itemImage = null;
						itemImage = Image.createImage("/images/item/item2.png");
						itemX = 20;
						gameScene = 18;
						redrawNeeded = true;
						break;
					case 122:
						sceneReturn = 21;
						drawCenteredMessage(g, "第二关下部");
						gameScene = 123;
						break;
					case 123:
						for (int idx = 0; idx < otherEnemyFrames.length; idx++) {
							otherEnemyFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
							enemyFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
						}
						gameScene = 23;
						redrawNeeded = true;
						break;
					case 127:
						sceneReturn = 26;
						drawCenteredMessage(g, "第三关上部");
						gameScene = 128;
						break;
					case 128:
						for (int idx = 0; idx < enemyFrames.length; idx++) {
							enemyFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
							otherEnemyFrames[idx] = Image.createImage("/images/heres/sam/sam_" + (idx + 1) + ".png");
						}
						itemActive = 1;
						itemImage = null;
						itemImage = Image.createImage("/images/item/item3.png");
						itemX = 80;
						gameScene = 30;
						redrawNeeded = true;
						break;
					case 134:
						sceneReturn = 33;
						drawCenteredMessage(g, "第三关下部");
						gameScene = 135;
						break;
					case 135:
						for (int idx = 0; idx < enemyFrames.length; idx++) {
							enemyFrames[idx] = Image.createImage("/images/heres/ryo/ryo_" + (idx + 1) + ".png");
							otherEnemyFrames[idx] = Image.createImage("/images/heres/ninja/nin_" + (idx + 1) + ".png");
						}
						redrawNeeded = true;
						gameScene = 35;
						break;
					case 138:
						sceneReturn = 37;
						drawCenteredMessage(g, "第四关");
						gameScene = 139;
						break;
					case 139:
						for (int idx = 0; idx < enemyFrames.length; idx++) {
							enemyFrames[idx] = Image.createImage("/images/heres/ryo/ryo_" + (idx + 1) + ".png");
						}
						// Stage four redraws the cached background with map 2 and repaints the
						// status frame over it.
						drawMapBackground(2);
						drawStatusBars();
						gameScene = 41;
						redrawNeeded = true;
						break;
					case 143:
						sceneReturn = 42;
						drawCenteredMessage(g, "完结篇");
						gameScene = 144;
						redrawNeeded = true;
						break;
					// The final stage loads ten sprites, because the charging attack of kind-0
					// enemies draws sprites[9]; the last slot holds that effect image.
					case 144:
						drawMapBackground(2);
						drawStatusBars();
						healAmount = 17;
						enemyFrames = new Image[10];
						for (int idx = 0; idx < 5; idx++)
							enemyFrames[idx] = Image.createImage("/images/heres/war/war_" + (idx + 1) + ".png");
						for (int idx = 5; idx < 9; idx++)
							enemyFrames[idx] = Image.createImage("/images/heres/war/war_" + (idx + 1) + ".png");
						enemyFrames[9] = Image.createImage("/images/effect/wang.png");
						gameScene = 46;
						itemActive = 1;
						itemImage = null;
						itemImage = Image.createImage("/images/item/item1.png");
						itemX = 50;
						redrawNeeded = true;
						break;
					// Pause menu drawing: a yellow highlight behind the chosen entry and red text
					// for it.
					case 150:
						g.setColor(0);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(255, 219, 0);
						switch (menuSelection) {
						case 0:
							g.fillRect(27 + offsetX, 7 + offsetY + 7 + 14, 63, 19);
							break;
						case 1:
							g.fillRect(27 + offsetX, 27 + offsetY + 7 + 14, 63, 19);
							break;
						case 2:
							g.fillRect(27 + offsetX, 47 + offsetY + 7 + 14, 63, 19);
							break;
						case 3:
							g.fillRect(27 + offsetX, 67 + offsetY + 7, 63, 19);
							break;
						case 4:
							g.fillRect(27 + offsetX, 87 + offsetY + 7, 63, 19);
							break;
						default:
							break;
						}
						g.setColor(colorWhite);
						if (menuSelection == 0) {
							g.setColor(255, 0, 0);
						}
						g.setFont(fontSmall);
						g.drawString("1.继续游戏", 29 + offsetX, 10 + offsetY + 7 + 14, 0);
						g.setColor(colorWhite);
						if (menuSelection == 1) {
							g.setColor(255, 0, 0);
						}
						g.drawString("2.重新开始", 29 + offsetX, 30 + offsetY + 7 + 14, 0);
						g.setColor(colorWhite);
						g.setColor(colorWhite);
						if (menuSelection == 2) {
							g.setColor(255, 0, 0);
						}
						g.drawString("3.返回菜单", 29 + offsetX, 50 + offsetY + 7 + 14, 0);
						g.setColor(colorWhite);
						if (menuSelection == 3) {
							g.setColor(255, 0, 0);
						}
						g.setColor(colorWhite);
						if (menuSelection == 4)
							g.setColor(255, 0, 0);
						break;
					// Title. The tune request repeats every frame, but a same-priority request is
					// ignored while the tune plays, so the tune restarts only after it ends. Three
					// seconds after the first title frame, it moves to the menu and seeds the
					// story scroll with 130.
					case 188:
						playSound(1, titleTune, 1);
						playerHealth = 75;
						energyBar = 25;
						timeLeft = 99;
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(colorWhite);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(Image.createImage("/images/title/logo.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
						if (isFirstRun) {
							isFirstRun = false;
							introStart = System.currentTimeMillis();
						}
						currentTime = System.currentTimeMillis();
						elapsed = currentTime - introStart;
						if (elapsed > 3000L) {
							gameScene = 2;
							sceneTimer = 130;
							System.gc();
						}
						redrawNeeded = true;
						break;
					// Story scroll. The long line is drawn at x = sceneTimer / 3 * 2 and moves
					// left as sceneTimer drops 10 per frame; it ends below -2700. Starting from
					// 130 (x 86) that takes 284 frames; from another entry it starts at whatever
					// sceneTimer holds.
					case 189:
						g.setColor(0);
						g.fillRect(0, 0, 128, 128);
						g.setColor(0xff0000);
						g.drawString("[十步一杀]", centerX, 43 + offsetY - 10, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0xff0000);
						g.setFont(fontSmall);
						g.drawString("忽略", offsetX + 2, 108 + offsetY, 0);
						g.setColor(255, 255, 0);
						g.fillRect(offsetX, 64 + offsetY, 120, 20);
						g.setColor(0);
						g.setFont(fontSmall);
						g.drawString("倭寇王直，绰号“老船主”，自称“净海王”，为最大的倭寇首领，到处烧杀劫掠，朝廷为尽快解决倭寇问题，派遣大内一流高手云萧龙执行此任务，虽有“十步杀一人，千里不留痕”的绝技，然要想独身一人擒拿“净海王”谈何容易！云萧龙必须斩杀净海王手下众多高手，才能最终擒拿净海王。行动已开始！风过叶落，敌已出现！云萧龙剑已出鞘……", sceneTimer / 3 * 2, 65 + offsetY, Graphics.TOP | Graphics.LEFT);
						sceneTimer -= 10;
						if (sceneTimer < -2700) {
							sceneTimer = 0;
							gameScene = 190;
						}
						redrawNeeded = true;
						break;
					case 190:
						// A new game starts with the fresh game's health, energy and clock, and the
						// nine empty frame slots that scene 52 fills.
						playerHealth = 75;
						energyBar = 25;
						timeLeft = 99;
						enemyFrames = new Image[9];
						otherEnemyFrames = new Image[9];
						clearBackground();
						drawMapBackground(1);
						drawStatusBars();
						gameScene = 51;
						redrawNeeded = true;
						break;
					default:
						break;
					}
				} catch (Exception e) {
					System.out.println("Game Exception :  " + e.toString());
				}
				break;
			}
			// Reached only while paused: draws the pause label and clears redrawNeeded.
			currentFont = fontLarge;
			g.setFont(fontDefault);
			g.setColor(colorWhite);
			g.drawString("暂停", screenWidth / 2, 50 + offsetY, Graphics.TOP | Graphics.HCENTER);
			currentFont = fontSmall;
			g.setFont(currentFont);
			redrawNeeded = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the struck enemy's portrait and a red bar as wide in pixels as its health for three
	 * frames after each hit. The cached background is redrawn every frame, so the bar disappears
	 * once the timer runs out.
	 */
	public void drawEnemyHealthBar(Graphics g, int enemyId) {
		if (hitFlashTimer[enemyId] > 0) {
			g.drawImage(faceImages[enemyKind[enemyId]], 97 + offsetX, 2 + offsetY, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFF0000);
			g.fillRect(69 + offsetX, 4 + offsetY, healthPoints[enemyId], 4);
			hitFlashTimer[enemyId]--;
		}
	}

	/**
	 * Bar width is health / 3, so 75 fills the 25 px slot and 10 shows as 3 px.
	 */
	public void drawPlayerHealthBar(Graphics g) {
		g.setColor(255, 0, 0);
		g.fillRect(25 + offsetX, 4 + offsetY, playerHealth / 3, 4);
	}

	/**
	 * One pixel per energy point, so a full bar is 25 px.
	 */
	public void drawEnergyBar(Graphics g) {
		g.setColor(0, 255, 85);
		g.fillRect(25 + offsetX, 14 + offsetY, energyBar, 4);
	}

	public void stopGame() {
		// Marks the canvas suspended so sounds and vibration stop being started, then stops
		// what is running.
		setSuspended(true);
		if (sound != null) sound.stop();
		DeviceControl.stopVibra();
	}

	/**
	 * Decodes a hex tone string and plays it. A decoding or playback failure is printed and the
	 * request dropped.
	 */
	public void playSoundText(int priority, String hexData, int repeatCount) {
		try {
			playSound(priority, decodeHex(hexData), repeatCount);
		} catch (Exception exc) {
			System.out.print(exc.getMessage());
		}
	}

	// A sound already playing is only replaced by one of higher priority
	public void playSound(int priority, byte[] data, int repeatCount) {
		// While suspended is set by stopGame, requests are dropped. A failure resets the
		// priority to 0, so any later request may start a new sound.
		if (!suspended) {
			try {
				if (sound != null && sound.getState() == Sound.SOUND_PLAYING) {
					// Example: the title tune at priority 1 is not cut off by an attack sound,
					// which is also priority 1.
					if (priority > soundPriority) {
						sound.stop();
						sound.init(data, Sound.FORMAT_TONE);
						sound.play(repeatCount);
						soundPriority = priority;
					}
				} else {
					// When nothing is playing, a new Sound is built from the data, set to gain 128
					// and started, and its priority is recorded.
					sound = new Sound(data, Sound.FORMAT_TONE);
					sound.setGain(128);
					sound.play(1);
					soundPriority = priority;
				}
			} catch (Exception exc) {
				soundPriority = 0;
			}
		}
	}

	/**
	 * Example: with 85 left the bonus gives 99, not 105.
	 */
	public void addTimeBonus() {
		timeLeft += 20;
		if (timeLeft > 99)
			timeLeft = 99;
	}

	/**
	 * Copies the off-screen background, with its map and status frame, to the screen.
	 */
	public void drawCachedBackground(Graphics g) {
		g.drawImage(backImage, 0, 0, 0);
	}

	public void resumeGame() {
		// Clears the suspended flag so sound and vibration work again.
		setSuspended(false);
	}

	// Draws the image column by column mirrored around the start position
	public void drawMirroredImage(Image img, Graphics g, int xOffset, int yOffset) {
		// Works column by column over width + 1 columns. Each pass clips to a single destination
		// column and draws the whole image shifted so that source column width - idx falls there.
		// Example with width 60: destination column 1 shows source column 59, and column 60 shows
		// column 0. The clip is reset to the full screen afterward, and errors are ignored.
		try {
			int width = img.getWidth();
			int height = img.getHeight();
			for (int idx = 0; idx < width + 1; idx++) {
				g.setClip(xOffset + idx, yOffset, 1, height);
				g.drawImage(img, -width + idx * 2 + xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
				g.setClip(xOffset, yOffset, width, height);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Chooses the enemy's next state from its facing, distance and lane relative to the player.
	 * Past the first three tests the enemy faces the player, so equal facings mean the player has
	 * their back to it. On another lane it favours lane changes and approach. On the same lane it
	 * weighs attacks against retreat by distance, the player's action and engageMode.
	 */
	public void chooseEnemyAction(int enemyId) {
		// Turning comes first: an enemy with enemyFacing 1 only attacks toward lower x, so a
		// player at higher x makes it turn. The close-range check below is made before the
		// mirrored turn test for enemyFacing 0.
		if (enemyFacing[enemyId] == 1 && playerX > posX[enemyId]) {
			actionState[enemyId] = 10;
		} else if (Math.abs(posX[enemyId] - playerX) < 15) {
			if (engageMode[enemyId] != 1 && engageMode[enemyId] != 2) {
				actionState[enemyId] = rollAction(0, 0, 10, 10, 80, 0);
			} else {
				actionState[enemyId] = rollAction(0, 0, 20, 0, 80, 0);
			}
		} else if (enemyFacing[enemyId] == 0 && playerX < posX[enemyId]) {
			actionState[enemyId] = 10;
		} else if (playerY != posY[enemyId]) {
			if (Math.abs(posX[enemyId] - playerX) > 25 && enemyFacing[enemyId] == playerFacing) {
				if (posX[enemyId] - playerX > 50) {
					actionState[enemyId] = rollAction(0, 0, 0, 0, 0, 100);
				} else {
					actionState[enemyId] = rollAction(10, 10, 0, 0, 10, 70);
				}
			} else if (Math.abs(posX[enemyId] - playerX) > 25 && enemyFacing[enemyId] != playerFacing) {
				if (playerX - posX[enemyId] > 50) {
					actionState[enemyId] = rollAction(10, 0, 0, 0, 0, 90);
				} else {
					actionState[enemyId] = rollAction(10, 10, 0, 0, 10, 70);
				}
			} else if (Math.abs(posX[enemyId] - playerX) <= 25 && enemyFacing[enemyId] != playerFacing) {
				actionState[enemyId] = rollAction(10, 60, 0, 0, 30, 0);
			} else if (Math.abs(posX[enemyId] - playerX) <= 25 && enemyFacing[enemyId] == playerFacing) {
				actionState[enemyId] = rollAction(10, 80, 0, 0, 10, 0);
			}
		} else {
			// Same lane, with the player's back turned and within 20 px. Against an idle player,
			// attacks are likeliest: 35% light and 35% strong.
			if (enemyFacing[enemyId] == playerFacing && Math.abs(posX[enemyId] - playerX) < 20) {
				if (playerAction == 0) {
					actionState[enemyId] = rollAction(20, 0, 35, 35, 10, 0);
				} else if (playerAction != 2 && playerAction != 22) {
					if (engageMode[enemyId] == 0) {
						actionState[enemyId] = rollAction(50, 5, 10, 5, 25, 5);
					} else if (engageMode[enemyId] == 1) {
						actionState[enemyId] = rollAction(60, 0, 10, 10, 20, 0);
					} else {
						actionState[enemyId] = rollAction(10, 2, 10, 5, 70, 0);
					}
				} else {
					actionState[enemyId] = rollAction(25, 5, 0, 0, 70, 0);
				}
			} else if (enemyFacing[enemyId] != playerFacing && playerFacing == 1 && Math.abs(playerX - posX[enemyId]) > 20) {
				if (engageMode[enemyId] == 1) {
					if (playerX - posX[enemyId] > 50) {
						actionState[enemyId] = rollAction(10, 0, 0, 30, 0, 60);
					} else {
						actionState[enemyId] = rollAction(0, 10, 0, 40, 10, 50);
					}
				} else if (playerAction != 5 && playerAction != 4) {
					if (playerAction != 2 && playerAction != 22) {
						actionState[enemyId] = rollAction(0, 10, 0, 0, 0, 90);
					} else {
						actionState[enemyId] = rollAction(5, 5, 0, 0, 80, 10);
					}
				} else {
					actionState[enemyId] = rollAction(0, 10, 0, 0, 40, 50);
				}
			} else if (Math.abs(posX[enemyId] - playerX) > 20 && enemyFacing[enemyId] == playerFacing) {
				if (posX[enemyId] - playerX > 50) {
					if (engageMode[enemyId] == 1) {
						actionState[enemyId] = rollAction(0, 10, 0, 30, 0, 60);
					} else {
						actionState[enemyId] = rollAction(0, 10, 0, 0, 0, 90);
					}
				} else {
					actionState[enemyId] = rollAction(15, 5, 0, 10, 10, 60);
				}
			} else if (enemyFacing[enemyId] != playerFacing && playerFacing == 0 && Math.abs(posX[enemyId] - playerX) > 20) {
				if (engageMode[enemyId] == 1) {
					if (posX[enemyId] - playerX > 50) {
						actionState[enemyId] = rollAction(5, 5, 0, 30, 0, 60);
					} else {
						actionState[enemyId] = rollAction(5, 5, 0, 20, 5, 65);
					}
				} else if (playerAction != 5 && playerAction != 4) {
					if (playerAction != 2 && playerAction != 22) {
						actionState[enemyId] = rollAction(0, 10, 0, 0, 0, 90);
					} else {
						actionState[enemyId] = rollAction(10, 30, 0, 0, 60, 0);
					}
				} else {
					actionState[enemyId] = rollAction(20, 5, 0, 0, 40, 35);
				}
			} else if (enemyFacing[enemyId] != playerFacing && Math.abs(posX[enemyId] - playerX) < 20) {
				if (engageMode[enemyId] == 1) {
					actionState[enemyId] = rollAction(50, 0, 20, 0, 15, 15);
				} else if (playerAction != 5 && playerAction != 4) {
					if (playerAction != 2 && playerAction != 22) {
						actionState[enemyId] = rollAction(30, 0, 15, 15, 20, 20);
					} else {
						actionState[enemyId] = rollAction(20, 0, 0, 0, 80, 0);
					}
				} else {
					actionState[enemyId] = rollAction(40, 5, 0, 0, 40, 15);
				}
			} else {
				actionState[enemyId] = rollAction(20, 0, 10, 10, 10, 50);
			}
			// enemies of kind 0 replace their attacks with the charging attack
			if (enemyKind[enemyId] == 0 && (actionState[enemyId] == 22 || actionState[enemyId] == 2)) {
				actionState[enemyId] = 23;
			} else if (posX[enemyId] < 0 || posX[enemyId] > 130) {
				actionState[enemyId] = rollAction(0, 0, 0, 0, 0, 100);
			}
		}
	}

	/**
	 * Synchronized writer of the volatile flag that playSound and vibrate check.
	 */
	public synchronized void setSuspended(boolean state) {
		suspended = state;
	}

	/**
	 * Mode 0 draws the save confirmation and any other mode a loading line, centred just below the
	 * middle, then asks for another frame.
	 */
	public void drawSaveMessage(Graphics gc, int mode) {
		gc.setColor(colorWhite);
		gc.setFont(fontSmall);
		if (mode == 0)
			gc.drawString("存档成功！", screenWidth / 2, screenHeight / 2 + 8, Graphics.BOTTOM | Graphics.HCENTER);
		else
			gc.drawString("正在载入....", screenWidth / 2, screenHeight / 2 + 8, Graphics.BOTTOM | Graphics.HCENTER);
		redrawNeeded = true;
	}

	public void resetTimers(int mode) {
	}

	public void drawProjectile(Graphics g, int projectileId) {
		// projectileFacing holds the owner's facing at launch: 1 flies toward lower x at 10 px a
		// frame, otherwise toward higher x at 5 px. A hit within 10 px on the same lane or leaving
		// the field sets mode back to 1, so the enemy can fire again.
		if (projectileFacing[projectileId] == 1) {
			projectileX[projectileId] -= 10;
			frameIndex[projectileId]++;
			g.drawImage(projectileFrames[frameIndex[projectileId] % 2], projectileX[projectileId] + offsetX, (projectileY[projectileId] + offsetY) - 2, Graphics.BOTTOM | Graphics.LEFT);
			// Example: thrown from x 100 toward lower x, it passes 90, 80 and onward, and leaves
			// below -10 after 11 frames. A player at x 40 on that lane is hit on the frame it
			// reaches 40.
			if (Math.abs(projectileX[projectileId] - playerX) < 10 && projectileY[projectileId] == playerY) {
				playerFacing = 0;
				engageMode[projectileId] = 1;
				actionTimer = 3;
				comboCount = 3;
				playerHealth -= attackPower[projectileId];
				playerAction = 3;
				resetTimers(2);
			} else if (projectileX[projectileId] < -10) {
				frameIndex[projectileId] = 0;
				engageMode[projectileId] = 1;
			}
		} else {
			projectileX[projectileId] += 5;
			frameIndex[projectileId]++;
			g.drawImage(projectileFrames[frameIndex[projectileId] % 2], projectileX[projectileId] + offsetX, (projectileY[projectileId] + offsetY) - 2, Graphics.BOTTOM | Graphics.LEFT);
			if (Math.abs(projectileX[projectileId] - playerX) < 10 && projectileY[projectileId] == playerY) {
				playerFacing = 1;
				engageMode[projectileId] = 1;
				actionTimer = 3;
				comboCount = 3;
				playerHealth -= attackPower[projectileId];
				playerAction = 3;
				resetTimers(2);
			} else if (projectileX[projectileId] > 120) {
				frameIndex[projectileId] = 0;
				engageMode[projectileId] = 1;
			}
		}
	}

	public void vibrate(int duration, int strength) {
		// Vibration is skipped while suspended; devices that refuse it raise exceptions that are
		// ignored.
		if (!suspended) {
			try {
				DeviceControl.startVibra(duration, strength);
			} catch (Exception e) {
			}
		}
	}
}
