package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import game.MonkeyApp;

// Starts the real MIDlet in MicroEmulator's Headless launcher and plays it through RaceCanvas's keys
final class GameDriver {
	/**
	 * MIDP key codes of the number keys 2, 8, 4, 6 and 5.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
	// the left soft key answers Select / Yes, the right one Back / No
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static RaceCanvas canvas;

	// rms: "memory" for a fresh game, "file" to keep the record stores between starts
	static void start(String rms) throws Exception {
		// Kept so a restart waits for the new canvas, not the one before.
		RaceCanvas previous = RaceCanvas.getInstance();
		org.microemu.app.Headless.main(new String[] { "--rms", rms, "--usesystemclassloader", "--propertiesjad", "racing.jad",
				"--resizableDevice", "360", "640", "game.MonkeyApp" });
		long end = System.currentTimeMillis() + 20000;
		while (RaceCanvas.getInstance() == previous || scene() == null) {
			if (System.currentTimeMillis() > end) {
				fail("the game did not start");
			}
			Thread.sleep(20);
		}
		canvas = RaceCanvas.getInstance();
	}

	// Ends the game as the host does when its window closes
	static void stop() throws Exception {
		if (canvas != null) {
			MonkeyApp.instance.destroyApp(true);
			canvas = null;
		}
	}

	// Language menu (when shown) -> sound prompt -> splash, title, tip -> main menu
	static void startToMainMenu(String rms) throws Exception {
		start(rms);
		waitFor(0, 1);
		// State 0 shows only when the language menu does.
		if (state() == 0) {
			press(FIRE);
			waitFor(1);
		}
		// Answers No at the sound prompt.
		press(SOFT_RIGHT);
		waitFor(4);
	}

	static Object field(Class type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Object call(Object owner, String name, Class[] types, Object[] args) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(owner, args);
	}

	static GameThread scene() throws Exception {
		return RaceCanvas.getInstance() == null ? null : (GameThread) field(RaceCanvas.class, RaceCanvas.getInstance(), "currentScene");
	}

	// The menu scene's screen, -1 in the race
	static int state() throws Exception {
		GameThread scene = scene();
		return scene instanceof RaceScreen ? ((Byte) field(RaceScreen.class, scene, "screenState")).intValue() : -1;
	}

	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		// The 90 ms pauses give the game's loop time to see both press and release.
		Thread.sleep(90);
		canvas.keyReleased(key);
		Thread.sleep(90);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// Waits until the menu scene settles on one of the states, its fade done
	static void waitFor(int... states) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			GameThread scene = scene();
			int state = state();
			// No input goes to a scene still loading or fading.
			if (scene != null && scene.ready && !canvas.isFading()) {
				for (int i = 0; i < states.length; i++) {
					if (state == states[i]) {
						// A further 100 ms lets the screen settle.
						Thread.sleep(100);
						return;
					}
				}
			}
			Thread.sleep(20);
		}
		fail("screen " + state() + " reached, not " + java.util.Arrays.toString(states));
	}

	// Picks the row of a menu list that shows the string id
	static void choose(short[] items, int id) throws Exception {
		int row = 0;
		// items must hold id, or the index runs past the end and throws.
		while (items[row] != id) {
			row++;
		}
		// Loops until DOWN brings the cursor to row.
		while (RaceScreen.cursor != row) {
			press(DOWN);
		}
		press(FIRE);
	}

	static short[] list(String name) throws Exception {
		return (short[]) field(RaceScreen.class, scene(), name);
	}

	// Waits for the race to start, then drives it as the corner indicator asks: braking to the
	// corner speed before and in each corner, steering into it and back to the middle after it
	static void driveRace() throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!(scene() instanceof RaceScreen2) || !scene().ready) {
			Thread.sleep(20);
		}
		RaceScreen2 race = (RaceScreen2) scene();
		// Two slots, pedal and steering; a key changes only when the wanted one does.
		int[] held = { 0, 0 };
		while (scene() == race && System.currentTimeMillis() < end) {
			Car player = (Car) field(RaceScreen2.class, race, "player");
			int curve = curve(race, player.distance);
			// A corner here or 20 m ahead, as the indicator shows.
			boolean corner = curve != 0 || curve(race, player.distance + (20 << 16)) != 0;
			// Outside corners it steers back once more than 0.25 from the middle.
			int steer = curve != 0 ? curve : (player.lateral > 16384 ? -1 : (player.lateral < -16384 ? 1 : 0));
			// Holds DOWN above 27 m/s near a corner, UP otherwise.
			hold(held, 0, corner && player.speed > 27 << 16 ? DOWN : UP);
			hold(held, 1, steer > 0 ? RIGHT : (steer < 0 ? LEFT : 0));
			Thread.sleep(20);
		}
		// Releases both keys so the next scene gets none held.
		hold(held, 0, 0);
		hold(held, 1, 0);
	}

	private static int curve(RaceScreen2 race, int distance) throws Exception {
		// curveAt is private, so it is called through reflection.
		return ((Integer) call(race, "curveAt", new Class[] { int.class }, new Object[] { Integer.valueOf(distance) })).intValue();
	}

	private static void hold(int[] held, int slot, int key) {
		if (held[slot] != key) {
			// The old key is released before the new one is pressed.
			if (held[slot] != 0) {
				canvas.keyReleased(held[slot]);
			}
			if (key != 0) {
				canvas.keyPressed(key);
			}
			held[slot] = key;
		}
	}
}
