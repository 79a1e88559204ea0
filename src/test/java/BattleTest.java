/*
 * Plays the battle from the test thread. start takes the canvas off the display, so a frame
 * advances only when a test paints it. The helpers send key codes, write hero and enemy positions
 * and states straight into BattleCanvas's statics and arrays, and paint frames until a scene
 * number comes up. Scenario tests begin at the game-over screen through menu, so none of them
 * needs the scene an earlier test left. newGame reseeds the canvas's Random with 7 so that enemy
 * choices repeat, and finalFight builds on newGame to reach the boss.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import com.nokia.mid.ui.DeviceControl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle, driven as the phone drives it: key codes into keyPressed and one frame per paint,
 * on the canvas that the MIDlet ken made.
 */
public class BattleTest {
	static BattleCanvas canvas;

	@BeforeClass
	public static void start() {
		Phone.start();
		// Must follow start: until the canvas leaves the display, the MIDlet's own repaints would
		// advance frames between a test's steps.
		Phone.takeOver();
		canvas = Phone.canvas;
	}

	static void key(int keyCode) {
		canvas.keyPressed(keyCode);
	}

	static void frames(int count) {
		Phone.frames(count);
	}

	static void untilScene(int scene) {
		// Gives up after 2000 frames, so a scene that never comes fails the assert below instead
		// of hanging the test.
		for (int idx = 0; idx < 2000 && canvas.gameScene != scene; idx++)
			frames(1);
		assertEquals(scene, canvas.gameScene);
	}

	// From the game-over screen, the left soft key leads to the main menu
	static void menu() {
		// Writing gameScene jumps straight to that scene from any other; one frame runs the
		// game-over screen before the key is sent.
		canvas.gameScene = 60;
		frames(1);
		key(-6);
		frames(1);
	}

	// 1.新游戏, the story skipped, on to the first wave
	static void newGame() {
		menu();
		// 49 is the 1 key, the menu's first entry; the left soft key then skips the story.
		key(49);
		key(-6);
		untilScene(6);
		// Seeded only once the wave has started, so enemy choices from here on are the same on
		// every run.
		canvas.random = new Random(7);
	}

	// The final's set-up scene, where the pause menu's restart leads in the last stage, then the boss
	static void finalFight() {
		newGame();
		canvas.gameScene = 42;
		BattleCanvas.playerX = 140;
		untilScene(46);
	}

	static void hero(int x, int y, int facing) {
		BattleCanvas.playerX = x;
		BattleCanvas.playerY = y;
		BattleCanvas.playerFacing = facing;
	}

	static void enemy(int id, int x, int y, int facing) {
		canvas.posX[id] = x;
		BattleCanvas.posY[id] = y;
		BattleCanvas.enemyFacing[id] = facing;
	}

	// Keeps enemy 0 in one state for each frame, past its own choice of the next
	static void hold(int state, int count) {
		for (int frame = 0; frame < count; frame++) {
			BattleCanvas.actionState[0] = state;
			frames(1);
		}
	}

	// Parks an enemy off every lane, where it is neither drawn nor updated, yet alive
	static void park(int id) {
		BattleCanvas.posY[id] = 200;
	}

	@Test
	public void job06NewGame() {
		menu();
		key(49);
		// Key 1 opens the story in scene 189, whose text scrolls: every frame lowers sceneTimer by
		// 10.
		assertEquals(189, canvas.gameScene);
		int scroll = BattleCanvas.sceneTimer;
		frames(1);
		assertEquals(scroll - 10, BattleCanvas.sceneTimer);
		key(-6);
		untilScene(51);
		untilScene(6);
		assertEquals(2, BattleCanvas.aliveFlags.length);
		int x = BattleCanvas.offsetX, y = BattleCanvas.offsetY;
		// the map, drawn once and once mirrored beside it, and the face in the status box
		assertEquals(0x806040, Phone.rgb(BattleCanvas.backImage, x + 10, y + 50));
		assertEquals(0x806040, Phone.rgb(BattleCanvas.backImage, x + 100, y + 50));
		assertEquals(0xf0c080, Phone.rgb(BattleCanvas.backImage, x + 10, y + 10));
		// Reseeded so the 30 frames below play the same way on each run; they must leave the fight
		// going, with both enemies away from x 130 and x -20.
		canvas.random = new Random(7);
		frames(30);
		assertEquals(6, canvas.gameScene);
		assertNotEquals(130, canvas.posX[0]);
		assertNotEquals(-20, canvas.posX[1]);
	}

	@Test
	public void job07Move() {
		newGame();
		park(0);
		park(1);
		hero(50, 90, 1);
		// Facing 0 is right. The first right press only turns the hero from 1 to 0; the second
		// steps 5 and starts a walk that 20 frames carry to x 95.
		key(-4);
		assertEquals(0, BattleCanvas.playerFacing);
		assertEquals(50, BattleCanvas.playerX);
		key(-4);
		assertEquals(55, BattleCanvas.playerX);
		frames(20);
		assertEquals(0, BattleCanvas.playerAction);
		assertEquals(95, BattleCanvas.playerX);
		// Turning and walking left works the same way, and 30 frames end the walk at x 0.
		key(-3);
		key(-3);
		frames(30);
		assertEquals(0, BattleCanvas.playerAction);
		assertEquals(0, BattleCanvas.playerX);

		// Lanes lie 8 apart: the down key takes y from 90 to 98 at once, and the next frame takes
		// it to 106.
		key(-2);
		assertEquals(98, BattleCanvas.playerY);
		key(-4); // ignored in transit
		assertEquals(1, BattleCanvas.playerFacing);
		frames(1);
		assertEquals(106, BattleCanvas.playerY);
		frames(1);
		key(49);
		frames(2);
		assertEquals(90, BattleCanvas.playerY);
		// Key 6 starts the heavy attack, action 5.
		key(54);
		key(-4); // ignored during an attack
		assertEquals(1, BattleCanvas.playerFacing);
		assertEquals(5, BattleCanvas.playerAction);
	}

	@Test
	public void job08LightAttackStunsThirdHitKnocksBackAndPicksUpItem() {
		newGame();
		park(1);
		hero(50, 90, 1);
		enemy(0, 40, 90, 0);
		// Key 3 is the light attack; two frames later the enemy, facing the hero from x 40, has
		// health 8 and is stunned in state 5.
		key(51);
		frames(2);
		assertEquals(8, BattleCanvas.healthPoints[0]);
		assertEquals(5, BattleCanvas.actionState[0]);
		key(51);
		frames(2);
		// The third hit in a row leaves health 6, and one frame on it pushes the enemy 16 back,
		// from x 40 to 24.
		key(51);
		frames(2);
		assertEquals(6, BattleCanvas.healthPoints[0]);
		frames(1);
		assertEquals(24, canvas.posX[0]);

		BattleCanvas.itemActive = 1;
		BattleCanvas.itemX = 70;
		BattleCanvas.itemY = 90;
		BattleCanvas.playerHealth = 70;
		// With an item active, the attack key picks it up inside keyPressed, before any frame, and
		// heals 5, from 70 to 75.
		key(51);
		assertEquals(0, BattleCanvas.itemActive);
		assertEquals(75, BattleCanvas.playerHealth);
	}

	@Test
	public void job09HeavyAttack() {
		newGame();
		park(1);
		hero(50, 90, 1);
		enemy(0, 20, 90, 0);
		BattleCanvas.actionState[0] = 9; // held still, as the skill holds it
		// The heavy attack lands twice: health is 9 after two frames, then the enemy spends a
		// frame in state 8, then a second hit takes it to 6 and sets state 6.
		key(54);
		frames(2);
		assertEquals(9, BattleCanvas.healthPoints[0]);
		frames(1);
		assertEquals(8, BattleCanvas.actionState[0]);
		frames(1);
		assertEquals(6, BattleCanvas.healthPoints[0]);
		assertEquals(6, BattleCanvas.actionState[0]);
	}

	@Test
	public void job10SkillFreezesVibratesThenHitsAll() throws Exception {
		newGame();
		// Cleared first, so the flag checked below can only have been set by the skill.
		DeviceControl.stopVibra();
		// Key 9 is the skill: it takes 9 of the 25 energy a new game gives, leaving 16, and puts
		// both enemies in state 9 at once; the vibra starts on the next frame.
		key(57);
		assertEquals(16, BattleCanvas.energyBar);
		assertEquals(9, BattleCanvas.actionState[0]);
		assertEquals(9, BattleCanvas.actionState[1]);
		frames(1);
		assertEquals(true, Phone.field(DeviceControl.class, "vibrating"));
		frames(4);
		assertEquals(2, BattleCanvas.healthPoints[0]);
		assertEquals(2, BattleCanvas.healthPoints[1]);
		assertEquals(0, BattleCanvas.playerAction);

		// 8 is below the skill's cost of 9, so the key must change nothing.
		BattleCanvas.energyBar = 8;
		int state = BattleCanvas.actionState[0];
		key(57);
		assertEquals(8, BattleCanvas.energyBar);
		assertEquals(0, BattleCanvas.playerAction);
		assertEquals(state, BattleCanvas.actionState[0]);
	}

	@Test
	public void job11ThirdMeleeHitInARowKnocksTheHeroBack() {
		newGame();
		park(1);
		hero(50, 90, 1);
		enemy(0, 60, 90, 1);
		// Zeroed so that the count of hits in a row starts here, whatever ran before.
		BattleCanvas.comboCount = 0;
		for (int hit = 1; hit <= 3; hit++) {
			// Each hit takes two frames, with state 2 written before both, and costs the hero 1
			// from 75.
			BattleCanvas.actionState[0] = 2;
			frames(1);
			assertEquals(75 - hit, BattleCanvas.playerHealth);
			BattleCanvas.actionState[0] = 2;
			frames(1);
		}
		// The third hit throws the hero into action 22, from x 50 back to 34, for three frames.
		assertEquals(22, BattleCanvas.playerAction);
		assertEquals(34, BattleCanvas.playerX);
		frames(3);
		assertEquals(0, BattleCanvas.playerAction);
	}

	@Test
	public void enemyStrongHitAndProjectileKnockTheHeroBack() {
		newGame();
		park(1);
		hero(50, 90, 1);
		enemy(0, 65, 90, 1);
		// State 22 from x 65 costs the hero 2, from 75 to 73, and knocks it back in action 2 for
		// five frames.
		hold(22, 2);
		assertEquals(73, BattleCanvas.playerHealth);
		assertEquals(2, BattleCanvas.playerAction);
		frames(5);
		assertEquals(0, BattleCanvas.playerAction);

		hero(50, 90, 1);
		enemy(0, 80, 90, 1);
		// From x 80 in engageMode 1, state 22 switches engageMode to 2. The hit then comes two
		// frames later, even with the enemy held in state 9, costing 2 more and setting engageMode
		// back to 1.
		BattleCanvas.animPhase[0] = 0;
		BattleCanvas.engageMode[0] = 1;
		hold(22, 2);
		assertEquals(2, BattleCanvas.engageMode[0]);
		BattleCanvas.actionState[0] = 9;
		frames(2);
		assertEquals(71, BattleCanvas.playerHealth);
		assertEquals(1, BattleCanvas.engageMode[0]);
		assertEquals(2, BattleCanvas.playerAction);
	}

	@Test
	public void bossChargeThrowsTheHeroEvenFromX91() {
		finalFight();
		hero(50, 90, 1);
		enemy(0, 80, 90, 1);
		// The boss's state 23 costs 6 at once, from 75 to 69, and holds the hero in action 100 for
		// two frames; it then throws the hero to x 26 in action 2.
		BattleCanvas.actionState[0] = 23;
		frames(1);
		assertEquals(69, BattleCanvas.playerHealth);
		assertEquals(100, BattleCanvas.playerAction);
		frames(2);
		assertEquals(2, BattleCanvas.playerAction);
		assertEquals(26, BattleCanvas.playerX);
		frames(5);
		assertEquals(0, BattleCanvas.playerAction);

		hero(91, 90, 1);
		enemy(0, 70, 90, 0);
		BattleCanvas.animPhase[0] = 0;
		BattleCanvas.actionState[0] = 23;
		frames(1);
		// thrown at the edge, the throw ends at once
		assertEquals(63, BattleCanvas.playerHealth);
		assertEquals(2, BattleCanvas.playerAction);
	}

	@Test
	public void enemyLaneChangePassesTheMiddleLane() {
		newGame();
		park(1);
		hero(50, 90, 1);
		// In both facings, state 1 moves the enemy 8 a frame toward the hero's lane: 106, then 98,
		// then 90.
		for (int facing = 0; facing < 2; facing++) {
			enemy(0, 120, 106, facing);
			BattleCanvas.actionState[0] = 1;
			frames(1);
			assertEquals(98, BattleCanvas.posY[0]);
			BattleCanvas.actionState[0] = 1;
			frames(1);
			assertEquals(90, BattleCanvas.posY[0]);
		}
	}

	@Test
	public void job12KillsWavesAndStages() {
		newGame();
		park(1);
		hero(50, 90, 1);
		enemy(0, 40, 90, 0);
		// A one-health enemy dies from one light hit; the kill adds 3 energy, from 20 to 23, and
		// clears its alive flag within eight frames.
		BattleCanvas.healthPoints[0] = 1;
		BattleCanvas.energyBar = 20;
		key(51);
		frames(8);
		assertEquals(23, BattleCanvas.energyBar);
		assertEquals(0, BattleCanvas.aliveFlags[0]);

		// Killing the other enemy clears the wave: the clock gains 20, from 50 to 70, and the next
		// wave has three enemies.
		BattleCanvas.timeLeft = 50;
		BattleCanvas.frameCount = 0;
		BattleCanvas.aliveFlags[1] = 0;
		frames(1);
		assertEquals(70, BattleCanvas.timeLeft);
		assertEquals(3, BattleCanvas.aliveFlags.length);

		List<Integer> scenes = new ArrayList<Integer>();
		for (int idx = 0; idx < 2000 && canvas.gameScene != 46; idx++) {
			// scenes.get gives an Integer that != unboxes against the int gameScene, so values are
			// compared; a scene is added only when it differs from the last one.
			if (scenes.isEmpty() || scenes.get(scenes.size() - 1) != canvas.gameScene)
				scenes.add(canvas.gameScene);
			// All enemies are killed before every frame, so each wave ends as soon as the game
			// checks it.
			Arrays.fill(BattleCanvas.aliveFlags, 0);
			frames(1);
		}
		assertEquals(Arrays.asList(7, 8, 9, 10, 110, 112, 11, 12, 13, 14, 15, 115, 116, 18, 19, 20, 21, 22, 122, 123, 23, 24,
				25, 26, 27, 127, 128, 30, 31, 32, 33, 34, 134, 135, 35, 36, 37, 38, 138, 139, 41, 42, 43, 143, 144), scenes);
		assertEquals(46, canvas.gameScene);
	}

	@Test
	public void job13BossSplitsThenEndingThenGameOver() {
		finalFight();
		// a boss in its strong attack runs all three frames
		hero(20, 90, 0);
		enemy(0, 100, 106, 0);
		hold(22, 3);
		assertEquals(0, BattleCanvas.animPhase[0]);

		enemy(0, 100, 106, 0);
		// With health 7 and a full 25 energy, the skill's hit brings the split in scene 47, where
		// the second boss shares the first's x on lane 90.
		BattleCanvas.healthPoints[0] = 7;
		BattleCanvas.energyBar = 25;
		key(57);
		untilScene(47);
		assertEquals(canvas.posX[0], canvas.posX[1]);
		assertEquals(90, BattleCanvas.posY[1]);
		// the hero, facing 0, stays drawn in the split
		frames(1);
		assertEquals(0x2060ff, Phone.rgb(Phone.screen, BattleCanvas.offsetX + 25, BattleCanvas.offsetY + 85));
		untilScene(48);
		// the pause menu opens in the last fight
		key(-7);
		assertEquals(150, canvas.gameScene);
		key(-7);
		assertEquals(48, canvas.gameScene);

		Arrays.fill(BattleCanvas.aliveFlags, 0);
		untilScene(99);
		untilScene(60);
	}

	@Test
	public void job14ClockRunsOut() {
		newGame();
		park(0);
		park(1);
		// The clock drops by one every 4 frames. With frameCount zeroed, 2 becomes 1 after 4
		// frames, and after 8 the time is out and the fight ends in scene 50.
		BattleCanvas.timeLeft = 2;
		BattleCanvas.frameCount = 0;
		frames(4);
		assertEquals(1, BattleCanvas.timeLeft);
		assertEquals(6, canvas.gameScene);
		frames(4);
		assertEquals(50, canvas.gameScene);
	}

	@Test
	public void job15GameLostByHealthThenANewGameFights() {
		newGame();
		park(1);
		hero(50, 90, 1);
		enemy(0, 60, 90, 1);
		// One melee hit at health 1 ends the fight at once in scene 50.
		BattleCanvas.playerHealth = 1;
		BattleCanvas.actionState[0] = 2;
		BattleCanvas.animPhase[0] = 0;
		frames(1);
		assertEquals(50, canvas.gameScene);
		untilScene(60);
		// The left soft key on the game-over screen goes to the main menu, scene 2; a new game
		// from there starts from full values: 75 health, 25 energy and 99 on the clock.
		key(-6);
		assertEquals(2, canvas.gameScene);
		frames(1);
		key(49);
		key(-6);
		untilScene(6);
		assertEquals(75, BattleCanvas.playerHealth);
		assertEquals(25, BattleCanvas.energyBar);
		assertEquals(99, BattleCanvas.timeLeft);
		frames(10);
		assertEquals(6, canvas.gameScene);
	}

	@Test
	public void job16PauseOverlayFreezesTheBattle() {
		newGame();
		frames(2);
		// Key # toggles a pause overlay; time, enemy and hero are read while it is up.
		key(35);
		int time = BattleCanvas.timeLeft, x = canvas.posX[0], hero = BattleCanvas.playerX;
		frames(8);
		// Keys are ignored as well: neither the walk left nor the light attack starts.
		key(-3);
		key(51);
		assertEquals(time, BattleCanvas.timeLeft);
		assertEquals(x, canvas.posX[0]);
		assertEquals(hero, BattleCanvas.playerX);
		assertEquals(0, BattleCanvas.playerAction);
		key(35);
		// Zeroed so that the 8 frames after resuming give exactly two clock ticks.
		BattleCanvas.frameCount = 0;
		frames(8);
		assertEquals(time - 2, BattleCanvas.timeLeft);
	}

	@Test
	public void job17PauseMenu() {
		newGame();
		key(-7);
		assertEquals(150, canvas.gameScene);
		assertEquals(6, BattleCanvas.sceneTimer);
		// Three entries that wrap: down adds 1 and up takes 1, so from 0 down goes 1, 2, 0 and up
		// goes 2, 1, 0.
		int[] moves = { -2, -2, -2, -1, -1, -1 };
		int[] marks = { 1, 2, 0, 2, 1, 0 };
		for (int idx = 0; idx < moves.length; idx++) {
			key(moves[idx]);
			assertEquals(marks[idx], canvas.menuSelection);
		}
		// The right soft key again closes the menu and zeroes sceneTimer; key 1 in the menu also
		// returns to the fight.
		key(-7);
		assertEquals(6, canvas.gameScene);
		assertEquals(0, BattleCanvas.sceneTimer);
		key(-7);
		key(49);
		assertEquals(6, canvas.gameScene);

		BattleCanvas.playerHealth = 10;
		BattleCanvas.energyBar = 0;
		BattleCanvas.timeLeft = 5;
		// One down move and then the left soft key pick entry 1, the restart: scene 51, with
		// health, energy and clock back to 75, 25 and 99.
		key(-7);
		key(-2);
		key(-6);
		assertEquals(51, canvas.gameScene);
		assertEquals(75, BattleCanvas.playerHealth);
		assertEquals(25, BattleCanvas.energyBar);
		assertEquals(99, BattleCanvas.timeLeft);
		untilScene(6);

		key(-7);
		// Key 3 in the pause menu quits to the main menu.
		key(51);
		assertEquals(2, canvas.gameScene);
	}

	@Test
	public void newGameAfterTheFinalFightThroughThePauseMenu() {
		finalFight();
		key(-7);
		key(51);
		assertEquals(2, canvas.gameScene);
		frames(1);
		key(49);
		key(-6);
		untilScene(6);
		frames(10);
		assertEquals(6, canvas.gameScene);
	}

	@Test
	public void rollActionBuckets() {
		// Weights in argument order map to actions 0, 1, 2, 22, 3 and 4, and a draw is matched
		// against their running sums. With 10, 60, 0, 0, 30, 0, draws 0 to 9 give 0, 10 to 69 give
		// 1 and 70 on give 3; -99 lands with 70.
		int[] draws = { 9, 10, 69, 70, -99 };
		int[] actions = { 0, 1, 1, 3, 3 };
		for (int idx = 0; idx < draws.length; idx++) {
			canvas.random = fixed(draws[idx]);
			assertEquals(actions[idx], canvas.rollAction(10, 60, 0, 0, 30, 0));
		}
		// Draw 4 falls in the third weight's range (0 to 9) and gives 2; draw 14 falls in the
		// fourth's (10 to 19) and gives 22.
		canvas.random = fixed(4);
		assertEquals(2, canvas.rollAction(0, 0, 10, 10, 80, 0));
		canvas.random = fixed(14);
		assertEquals(22, canvas.rollAction(0, 0, 10, 10, 80, 0));
		// A draw past every sum (99 against a total of 50) gives 4, as does a draw inside the last
		// weight's range.
		canvas.random = fixed(0);
		assertEquals(4, canvas.rollAction(0, 0, 0, 0, 0, 100));
		canvas.random = fixed(99);
		assertEquals(4, canvas.rollAction(10, 10, 10, 10, 10, 0));
	}

	/**
	 * Only nextInt() is overridden, so rollAction sees the fixed draw only through that method;
	 * nextInt(int) and the other Random methods still give random values.
	 */
	static Random fixed(final int draw) {
		return new Random() {
			public int nextInt() {
				return draw;
			}
		};
	}

	@Test
	public void allEnemiesDefeatedCountsOnlyTheDead() {
		BattleCanvas.aliveFlags = new int[] { 0, 1 };
		assertFalse(canvas.allEnemiesDefeated());
		BattleCanvas.aliveFlags = new int[] { 0, 0 };
		assertTrue(canvas.allEnemiesDefeated());
		// An empty array counts as all defeated.
		BattleCanvas.aliveFlags = new int[0];
		assertTrue(canvas.allEnemiesDefeated());
	}
}
