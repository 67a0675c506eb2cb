/*
 * Drives one running game through its menu and race jobs by key presses, then checks the canvas
 * fields and the saved record stores. startGame brings the game to the main menu (state 4) once
 * for the whole class and stopGame ends it. atMainMenu checks before each test that state 4 is up,
 * so each test must press its way back there at its end. The helpers chain waitFor and press so
 * that each key goes only once the expected state shows. The canvas and its record stores outlive
 * each test, so tests read values such as money before acting and compare against those.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs of the menus and the race, each from the main menu back to it, on one running game
public class JobsTest {
	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu("memory");
	}

	@AfterClass
	public static void stopGame() throws Exception {
		stop();
	}

	// Each job starts from the main menu; a game left elsewhere by a failed job starts again
	@Before
	public void atMainMenu() throws Exception {
		try {
			// If waitFor throws an AssertionError, the game is stopped and started again to the
			// main menu, so one failed job does not leave the next at an unexpected screen.
			waitFor(4);
		} catch (AssertionError e) {
			stop();
			startToMainMenu("memory");
		}
	}

	private static void mainMenu(int id) throws Exception {
		choose(list("mainMenuIds"), id);
	}

	/**
	 * Reads record 1 of the named store and requires its leading int to be 185, the same value
	 * StartExitTest writes at the head of its records. The stream is returned just past that int,
	 * so callers read the later fields in their stored order.
	 */
	private static DataInputStream record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] bytes = store.getRecord(1);
		store.closeRecordStore();
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
		assertEquals(185, data.readInt());
		return data;
	}

	private static String text(String text) {
		// Goes through the game's own byte encoding and back, so expected strings such as "CORRIDA
		// RÁPIDA" compare in the same bytes the game uses.
		return new String(RaceCanvas.textToBytes(text));
	}

	// New career from the main menu: confirm over a saved one, buy the first car, reach the garage
	private static void newCareer() throws Exception {
		mainMenu(34);
		// With a saved career the game stays at state 4 and the left soft key confirms starting
		// over it; without one, state 19 comes up directly.
		if (canvas.hasSave) {
			waitFor(4);
			press(SOFT_LEFT);
		}
		// FIRE at 19 takes the first car and the left soft key at 20 buys it, which
		// newCareerBuysTheFirstCar checks as slot car 0; state 11 is the garage.
		waitFor(19);
		press(FIRE);
		waitFor(20);
		press(SOFT_LEFT);
		waitFor(11);
	}

	private static void garage(int id, int state) throws Exception {
		choose(list("garageMenuIds"), id);
		waitFor(state);
	}

	@Test
	public void languageChangeLoadsThatTable() throws Exception {
		mainMenu(35);
		waitFor(7);
		choose(list("optionIds"), 3);
		waitFor(8);
		// DOWN then FIRE picks the second entry, which the asserts show is locale 1.
		press(DOWN);
		press(FIRE);
		waitFor(7);
		assertEquals(1, canvas.locale);
		assertEquals(text("CORRIDA RÁPIDA"), canvas.getString(32));
		DataInputStream settings = record("gamesett");
		// The locale byte follows the sound flag, the hints flag and one more byte, so skipping 3
		// bytes reaches it.
		settings.skipBytes(3);
		assertEquals(1, settings.readByte());

		choose(list("optionIds"), 3);
		waitFor(8);
		press(UP);
		press(FIRE);
		waitFor(7);
		assertEquals(text("QUICK RACE"), canvas.getString(32));
		// a device that names Czech by its language code gets the Czech table
		synchronized (canvas) {
			System.setProperty("microedition.locale", "cs-CZ");
			// loadLocale(-1) picks the table from the microedition.locale property; the property
			// is cleared at once so later starts see no override.
			canvas.loadLocale((byte) -1);
			System.clearProperty("microedition.locale");
			assertEquals(2, canvas.locale);
			// Set back to locale 0, the table the strings asserted in later tests are written in.
			canvas.loadLocale((byte) 0);
		}
		press(SOFT_RIGHT);
	}

	@Test
	public void soundToggleShowsAndSavesIt() throws Exception {
		// The flag is read, not assumed, since earlier jobs on the same game may have flipped it.
		boolean sound = canvas.soundOn;
		mainMenu(35);
		waitFor(7);
		press(RIGHT);
		assertEquals(!sound, canvas.soundOn);
		// The shown value for the sound row is 94 when sound is now on and 95 when it is now off.
		assertEquals(sound ? 95 : 94, list("optionValues")[0]);
		assertEquals(!sound, record("gamesett").readBoolean());
		// The second RIGHT flips sound back, so later jobs find the setting they started with.
		press(RIGHT);
		assertEquals(sound, canvas.soundOn);
		press(SOFT_RIGHT);
	}

	@Test
	public void settingsToggleTipsAndResetRecords() throws Exception {
		canvas.counterIndex = 0;
		// Puts a best time of 20 s (16.16 fixed point, 20 << 16 = 1310720) in counter slot 0 so
		// the reset below has something to clear.
		canvas.setCounter(20 << 16);
		mainMenu(35);
		waitFor(7);
		press(DOWN);
		press(RIGHT);
		assertEquals(false, canvas.hintsOn);
		assertEquals(95, list("optionValues")[1]);
		DataInputStream settings = record("gamesett");
		settings.readBoolean();
		assertEquals(false, settings.readBoolean());
		press(RIGHT);
		assertTrue(canvas.hintsOn);

		// Option 200 opens state 36, and the left soft key there confirms; back at the main menu
		// counter 0 reads 0.
		choose(list("optionIds"), 200);
		waitFor(36);
		press(SOFT_LEFT);
		waitFor(4);
		assertEquals(0, canvas.getCounter(0));
	}

	@Test
	public void helpPagesAndAboutShowTheVersion() throws Exception {
		mainMenu(37);
		waitFor(10);
		int pages = ((Integer) field(RaceCanvas.class, canvas, "pageCount")).intValue();
		assertTrue(pages > 1);
		// One press more than there are pages shows that paging stops on the last page, pages - 1,
		// and does not wrap to 0.
		press(RIGHT, pages + 1);
		assertEquals(pages - 1, field(RaceCanvas.class, canvas, "pageIndex"));
		press(LEFT);
		assertEquals(pages - 2, field(RaceCanvas.class, canvas, "pageIndex"));
		press(SOFT_RIGHT);
		waitFor(4);

		mainMenu(38);
		waitFor(9);
		byte[][] lines = (byte[][]) field(RaceCanvas.class, canvas, "lines");
		boolean version = false;
		// Each laid-out line ends at a -1 byte; the loop scans to it and compares the bytes before
		// it with the encoded version text over the textCount lines filled.
		for (int line = 0; line < canvas.textCount; line++) {
			int end = 0;
			while (lines[line][end] != -1) {
				end++;
			}
			version |= new String(lines[line], 0, end).equals(text("VERSION 1.0.0"));
		}
		assertTrue(version);
		press(SOFT_RIGHT);
	}

	@Test
	public void newCareerBuysTheFirstCar() throws Exception {
		newCareer();
		assertEquals(10000 - canvas.getPrice(0), canvas.money);
		assertEquals(1, canvas.slotCount);
		assertEquals(0, canvas.getSlotCar((byte) 0));
		press(SOFT_RIGHT);
	}

	@Test
	public void continueCareerOpensTheGarage() throws Exception {
		newCareer();
		press(SOFT_RIGHT);
		waitFor(4);
		mainMenu(33);
		waitFor(11);
		byte[][] header = (byte[][]) field(RaceScreen.class, scene(), "headerTexts");
		// headerTexts[2] must be the digits of the current money.
		assertArrayEquals(RaceCanvas.digitsOf(canvas.money), header[2]);
		assertEquals(canvas.getSlotCar((byte) 0), canvas.currentCar);
		// the car's name scrolls by the time that passes, not twice that
		long[] scrolled = (long[]) field(RaceCanvas.class, canvas, "animElapsed");
		long start = scrolled[1], time = System.currentTimeMillis();
		Thread.sleep(600);
		assertTrue(scrolled[1] - start <= System.currentTimeMillis() - time + 150);
		press(SOFT_RIGHT);
	}

	@Test
	public void tuningBuysAnUpgrade() throws Exception {
		newCareer();
		int money = canvas.money;
		// Garage entry 134 opens state 12; FIRE gives 13, FIRE again 14, and the left soft key
		// buys and returns to 13.
		garage(134, 12);
		press(FIRE);
		waitFor(13);
		press(FIRE);
		waitFor(14);
		press(SOFT_LEFT);
		waitFor(13);
		// The first step of part 0 costs partCosts[0][0] and puts that part at level 1.
		assertEquals(money - canvas.partCosts[0][0], canvas.money);
		assertEquals(1, canvas.getCarPart(canvas.currentCar, 0));
		assertEquals(3, ((short[][]) field(RaceScreen.class, scene(), "upgradeIds"))[0].length);
		press(SOFT_RIGHT);
		waitFor(12);
		// Each soft key press backs out one screen, 12 then 11 then the main menu.
		press(SOFT_RIGHT);
		waitFor(11);
		press(SOFT_RIGHT);
	}

	@Test
	public void dealerBuysChoosesAndSellsCars() throws Exception {
		newCareer();
		// 30000 makes the purchase affordable whatever car the dealer offers first.
		canvas.money = 30000;
		garage(135, 17);
		choose(list("actionIds"), 155);
		waitFor(21);
		byte bought = canvas.getSlotOrder((byte) 0);
		press(FIRE);
		waitFor(22);
		press(SOFT_LEFT);
		waitFor(18);
		assertEquals(2, canvas.slotCount);
		assertEquals(30000 - canvas.getPrice(bought), canvas.money);

		press(RIGHT);
		press(FIRE);
		waitFor(17);
		assertEquals(bought, canvas.pendingCar);

		choose(list("actionIds"), 152);
		waitFor(23);
		// Expected money is worked out before the sale, because slot 0 changes once its car is
		// sold.
		int money = canvas.money + canvas.computeSellValue(canvas.getSlotCar((byte) 0));
		press(FIRE);
		waitFor(24);
		press(SOFT_LEFT);
		waitFor(17);
		assertEquals(money, canvas.money);
		assertEquals(1, canvas.slotCount);
		// The car in slot 0 was sold, so the bought car has moved up into slot 0.
		assertEquals(bought, canvas.getSlotCar((byte) 0));
		press(SOFT_RIGHT);
		waitFor(11);
		press(SOFT_RIGHT);
	}

	// Quick race: a car, a track, the race driven to the finish, then the results
	private static void quickRace() throws Exception {
		mainMenu(32);
		waitFor(5);
		press(FIRE);
		waitFor(6);
		press(FIRE);
		driveRace();
		waitFor(25);
	}

	// Results (25) -> records (26) -> race again? (31) -> No: the main menu of a quick race
	private static void resultsToMainMenu() throws Exception {
		press(FIRE);
		waitFor(26);
		press(FIRE);
		waitFor(31);
		press(FIRE);
	}

	@Test
	public void quickRaceEndsOnItsResults() throws Exception {
		quickRace();
		int[] times = canvas.rankTimes;
		// Four strictly rising times, one per finishing place.
		assertEquals(4, times.length);
		for (int i = 1; i < times.length; i++) {
			assertTrue(times[i - 1] < times[i]);
		}
		// The record in wear slot 0 is set, above 0 and no slower than the player's time at
		// canvas.place.
		assertTrue(canvas.getWear(0) > 0 && canvas.getWear(0) <= times[canvas.place]);
		resultsToMainMenu();
	}

	@Test
	public void resultsShowRecordsAndRaceAgain() throws Exception {
		// With records reset, this race's time becomes the best in slot 0, so results[0][0] shows
		// it and all three highlights are on.
		canvas.resetCounters();
		quickRace();
		byte[][] position = (byte[][]) field(RaceScreen.class, scene(), "counterTexts");
		assertArrayEquals(RaceCanvas.digitsOf(canvas.place + 1), position[1]);
		press(FIRE);
		waitFor(26);
		byte[][][] results = (byte[][][]) field(RaceScreen.class, scene(), "resultTexts");
		assertArrayEquals(RaceCanvas.formatTime(canvas.getCounter(0))[0], results[0][0]);
		assertArrayEquals(new boolean[] { true, true, true }, (boolean[]) field(RaceScreen.class, scene(), "highlights"));
		press(FIRE);
		waitFor(31);
		choose(list("raceAgainIds"), 23);
		long end = System.currentTimeMillis() + 20000;
		// Entry 23 runs the race again; loading may take a while, so the loop waits up to 20 s for
		// a ready RaceScreen2.
		while (!(scene() instanceof RaceScreen2 && scene().ready) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(scene() instanceof RaceScreen2);
		// The right soft key pauses; DOWN twice and FIRE take the pause entry that ends at the
		// results, state 25.
		press(SOFT_RIGHT);
		press(DOWN, 2);
		press(FIRE);
		waitFor(25);
		press(FIRE);
	}

	// One run of the game: a duel's results, then a four-car field's, handed on as the race does
	@Test
	public void resultsShowABiggerFieldAfterASmallerOne() throws Exception {
		// A fresh game run is started because the check is about screen data carried from one
		// results screen to the next within one run.
		stop();
		startToMainMenu("memory");
		// Runs twice: a field of 2 cars, then one of 4.
		for (int cars = 2; cars <= 4; cars += 2) {
			Car[] order = new Car[cars];
			for (int i = 0; i < cars; i++) {
				order[i] = new Car(null, null, null, 0, 0);
				// Times of 90, 91, 92 and 93 s in 16.16 fixed point keep the order strictly
				// rising.
				order[i].raceTime = (90 + i) << 16;
			}
			synchronized (canvas) {
				canvas.finishRace(1);
				canvas.setRankTimes(order);
				canvas.enterScene(0, (byte) 25);
			}
			waitFor(25);
		}
		// Index 3 exists only in the four-car field; its labels must read 4 even though the
		// two-car screen came first.
		assertArrayEquals(RaceCanvas.digitsOf(4), ((byte[][]) field(RaceScreen.class, scene(), "counterTexts"))[3]);
		assertArrayEquals(RaceCanvas.digitsOf(4), ((byte[][][]) field(RaceScreen.class, scene(), "slotLabels"))[3][1]);
		resultsToMainMenu();
	}

	@Test
	public void racePausesRestartsAndQuitsWithNoResult() throws Exception {
		mainMenu(32);
		waitFor(5);
		press(FIRE);
		waitFor(6);
		press(FIRE);
		while (!(scene() instanceof RaceScreen2 && scene().ready)) {
			Thread.sleep(20);
		}
		RaceScreen2 race = (RaceScreen2) scene();
		Thread.sleep(4500);
		// UP is held for 1.5 s so the player car is moving by the time of the pause.
		canvas.keyPressed(UP);
		Thread.sleep(1500);
		canvas.keyReleased(UP);
		// The right soft key pauses: distance must stay put over 500 ms, then grow once the second
		// press resumes.
		press(SOFT_RIGHT);
		Car player = (Car) field(RaceScreen2.class, race, "player");
		int distance = player.distance;
		Thread.sleep(500);
		assertEquals(distance, player.distance);
		press(SOFT_RIGHT);
		Thread.sleep(500);
		assertTrue(player.distance > distance);

		// Pause, DOWN and FIRE restart; the screen builds a new player Car, so the loop waits for
		// the field to hold another object and for the screen to be ready.
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		while (field(RaceScreen2.class, race, "player") == player || !race.ready) {
			Thread.sleep(20);
		}
		assertEquals(0, ((Car) field(RaceScreen2.class, race, "player")).distance);
		// Pause, UP and FIRE quit; the results state still comes up, but rankTimes is null since
		// no result was set.
		press(SOFT_RIGHT);
		press(UP);
		press(FIRE);
		waitFor(25);
		assertNull(canvas.rankTimes);
		press(FIRE);
	}

	@Test
	public void eventRacePaysThePrizeAndCompletesTheEvent() throws Exception {
		newCareer();
		// Garage entry 136 leads to state 15; FIRE gives 16, and the FIRE below starts the event
		// race.
		garage(136, 15);
		press(FIRE);
		waitFor(16);
		int money = canvas.money;
		press(FIRE);
		driveRace();
		waitFor(25);
		assertTrue("place " + canvas.place, canvas.place < 3);
		// 16.16 shares of 0.6, 0.3 and 0.1 for places 0 to 2; an event value of 1000 at place 0
		// gives mul(1000 << 16, 39322) >> 16 = 600.
		int[] shares = { 39322, 19661, 6554 };
		int prize = FixedMath.mul(canvas.getEventTime((byte) 0, (byte) 0) << 16, shares[canvas.place]) >> 16;
		assertEquals(prize, canvas.rewardB);
		// Money grows by this prize plus rewardA.
		assertEquals(money + prize + canvas.rewardA, canvas.money);
		assertTrue(canvas.isCompleted((byte) 0, (byte) 0));
		press(FIRE);
		waitFor(26);
		press(FIRE);
		// After the records screen either the race-again prompt (31) or state 16 comes up; at 31
		// FIRE leads back to 16.
		waitFor(16, 31);
		if (state() == 31) {
			press(FIRE);
			waitFor(16);
		}
		press(SOFT_RIGHT);
		waitFor(15);
		press(SOFT_RIGHT);
		waitFor(11);
		press(SOFT_RIGHT);
	}
}
