/*
 * Runs start, exit and restart, each on a game started inside the test and stopped by stopGame
 * after it. Only record stores kept on disk can carry from one test to the next. Tests open the
 * record stores with RecordStore to check what the game saved, and progressIsKeptAcrossARestart
 * writes shortened records to check that loading falls back to a new career.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import game.MonkeyApp;

// Start, exit and a restart, each on a game of its own
public class StartExitTest {
	@After
	public void stopGame() throws Exception {
		stop();
	}

	/**
	 * On a game with no saved career, entry 34 goes straight to choosing a car (19); the helper
	 * ends back at the main menu.
	 */
	private static void newCareer() throws Exception {
		choose(list("mainMenuIds"), 34);
		waitFor(19);
		press(FIRE);
		waitFor(20);
		press(SOFT_LEFT);
		waitFor(11);
		press(SOFT_RIGHT);
		waitFor(4);
	}

	@Test
	public void startShowsTheIntroThenTheMainMenu() throws Exception {
		start("memory");
		List seen = new ArrayList();
		Integer state;
		do {
			state = Integer.valueOf(state());
			// Each non-negative state is recorded once, in the order first seen.
			if (state.intValue() >= 0 && !seen.contains(state)) {
				seen.add(state);
			}
			// Keys are pressed only when no fade runs and the scene is ready: FIRE in state 0, the
			// left soft key in state 1.
			if (!canvas.isFading() && scene().ready && (state.intValue() == 0 || state.intValue() == 1)) {
				press(state.intValue() == 0 ? FIRE : SOFT_LEFT);
			}
			Thread.sleep(20);
		} while (!(state.intValue() == 4 && !canvas.isFading()));
		// States 2, 3 and 34 follow on their own after those two presses.
		assertEquals(Arrays.asList(new Integer[] { 0, 1, 2, 3, 34, 4 }), seen);
		assertTrue(canvas.soundOn);
		assertEquals(1, canvas.launchCount);
	}

	@Test
	public void exitAsksThenSavesAndEndsTheGame() throws Exception {
		startToMainMenu("memory");
		newCareer();
		// From the main menu the right soft key asks to exit (35); the right soft key there goes
		// back to 4, and a third press asks again.
		press(SOFT_RIGHT);
		waitFor(35);
		press(SOFT_RIGHT);
		waitFor(4);
		press(SOFT_RIGHT);
		waitFor(35);
		MonkeyApp app = MonkeyApp.instance;
		press(SOFT_LEFT);
		long end = System.currentTimeMillis() + 10000;
		// Polls MIDlet's destroyed flag for up to 10 s after the exit is confirmed.
		while (!((Boolean) field(MIDlet.class, app, "destroyed")).booleanValue() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		canvas = null;
		assertTrue(((Boolean) field(MIDlet.class, app, "destroyed")).booleanValue());
		RecordStore store = RecordStore.openRecordStore("gamedata", false);
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// In gamedata an int header comes first, then a boolean that must be true here, a byte,
		// and the money, which must be 10000 less the first car's price.
		data.readInt();
		assertTrue(data.readBoolean());
		data.readByte();
		assertEquals(10000 - RaceCanvas.getInstance().getPrice(0), data.readInt());
	}

	@Test
	public void progressIsKeptAcrossARestart() throws Exception {
		// Every stored file under ~/.microemulator is deleted before the file-backed start.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				stores[j].delete();
			}
		}
		startToMainMenu("file");
		newCareer();
		choose(list("mainMenuIds"), 35);
		waitFor(7);
		press(DOWN);
		press(RIGHT);
		press(SOFT_RIGHT);
		waitFor(4);
		int money = canvas.money;
		stop();

		start("file");
		waitFor(0, 1);
		// With settings saved the game opens at state 1, not 0, and the hints flag turned off
		// before the stop loads back off.
		assertEquals(1, state());
		assertEquals(0, canvas.locale);
		assertFalse(canvas.hintsOn);
		press(SOFT_RIGHT);
		waitFor(4);
		choose(list("mainMenuIds"), 33);
		waitFor(11);
		assertEquals(money, canvas.money);
		assertEquals(1, canvas.slotCount);
		assertEquals(0, canvas.getSlotCar((byte) 0));

		// records cut short are taken as no record, not as half of one
		stop();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// gamesett gets only the 185 header and one boolean, and gamedata gets that plus a byte
		// and 5000 money. Both must be rejected: state 0 as on a first start, no save, and 10000
		// money rather than 5000.
		data.writeInt(185);
		data.writeBoolean(true);
		cut("gamesett", bytes.toByteArray());
		data.writeByte(0);
		data.writeInt(5000);
		cut("gamedata", bytes.toByteArray());
		start("file");
		waitFor(0, 1);
		assertEquals(0, state());
		assertFalse(canvas.hasSave);
		assertEquals(10000, canvas.money);
	}

	private static void cut(String name, byte[] bytes) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		store.setRecord(1, bytes, 0, bytes.length);
		store.closeRecordStore();
	}
}
