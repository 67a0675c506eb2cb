/*
 * Checks the game model's rules by calling RaceCanvas, FixedMath, TextFont and TileMap methods
 * directly, without pressing keys. The game is started once and left at its first menu, state 0 or
 * 1. Before each test resetGameData and resetCounters clear the career and the records, and the
 * current car and counter slot are set to 0, so each test starts from a career holding 10000.
 * Values such as 30 << 16 are times in 16.16 fixed point, the form FixedMath and formatTime work
 * in.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, on the running game's model while its first menu waits
public class RulesTest {
	@BeforeClass
	public static void startGame() throws Exception {
		start("memory");
		waitFor(0, 1);
	}

	@AfterClass
	public static void stopGame() throws Exception {
		stop();
	}

	@Before
	public void freshCareer() {
		canvas.resetGameData();
		canvas.resetCounters();
		canvas.currentCar = 0;
		canvas.counterIndex = 0;
	}

	private static byte[] bytes(String text) {
		return RaceCanvas.textToBytes(text);
	}

	@Test
	public void moneyRaisesTheRankAndNeverLowersIt() {
		// Earnings count into totalMoney, and the level follows it, from 1 at a total of 10000 to
		// 3 at 110000. Taking 100000 back does not lower it.
		canvas.addMoney(10000);
		assertEquals(20000, canvas.money);
		assertEquals(10000, canvas.totalMoney);
		assertEquals(1, canvas.level);
		canvas.addMoney(100000);
		assertEquals(3, canvas.level);
		canvas.addMoney(-100000);
		assertEquals(3, canvas.level);
	}

	@Test
	public void sellValueIsHalfTheCarAndItsUpgrades() {
		int price = canvas.getPrice(0);
		assertEquals(price / 2, canvas.computeSellValue(0));
		// setCarPart pays from career money, so part 1 at level 2 costs partCosts[1][1] and adds
		// that cost to the car's sell value.
		canvas.setCarPart(0, 1, (byte) 2);
		assertEquals(10000 - canvas.partCosts[1][1], canvas.money);
		assertEquals((price + canvas.partCosts[1][1]) / 2, canvas.computeSellValue(0));
	}

	@Test
	public void recordsKeepTheBest() {
		// setCounter keeps the lowest time: 40 after 30 changes nothing and countersDirty stays
		// false until 25 beats 30.
		canvas.setCounter(30 << 16);
		canvas.setCounter(40 << 16);
		assertFalse(canvas.countersDirty);
		canvas.setCounter(25 << 16);
		assertTrue(canvas.countersDirty);
		// setWear keeps the lower value (90 stays), while setLevel keeps the higher (500 stays).
		canvas.setWear(90 << 16);
		canvas.setWear(95 << 16);
		canvas.setLevel(500);
		canvas.setLevel(300);
		assertFalse(canvas.levelsDirty);
		assertEquals(25 << 16, canvas.getCounter(0));
		assertEquals(90 << 16, canvas.getWear(0));
		assertEquals(500, canvas.getLevel(0));
		assertEquals(500, canvas.maxLevel());
	}

	@Test
	public void upgradesTuneTheCareerCarOnly() {
		canvas.setCarPart(0, 0, (byte) 1);
		canvas.setCarPart(0, 2, (byte) 4);
		// With false no tuning applies, so times and drag are the car's own. With true, part 0 at
		// level 1 scales each time by partLimits[0][0]. Part 2 at level 4 scales drag by
		// partLimits[2][3], capped at 65536 (1.0).
		canvas.setRaceConfig(false, (byte) -1, (byte) -1);
		assertArrayEquals(canvas.copyCarTimesAt(0), canvas.timesCopy);
		assertEquals(canvas.getCarDragAt(0), canvas.carDragValue);
		canvas.setRaceConfig(true, (byte) 0, (byte) 0);
		assertEquals(FixedMath.mul(canvas.getCarTime(0, (byte) 5), canvas.partLimits[0][0]), canvas.timesCopy[5]);
		assertEquals(Math.min(65536, FixedMath.mul(canvas.getCarDragAt(0), canvas.partLimits[2][3])), canvas.carDragValue);
	}

	@Test
	public void eventsCompleteByPlaceAndTheLastOneCompletesTheLevel() {
		// In raceMode 0 place 2 completes an event and place 3 does not; in raceMode 1 only place
		// 0 does.
		canvas.raceMode = 0;
		canvas.setRaceConfig(true, (byte) 0, (byte) 0);
		canvas.finishRace(3);
		assertFalse(canvas.isCompleted((byte) 0, (byte) 0));
		canvas.finishRace(2);
		assertTrue(canvas.isCompleted((byte) 0, (byte) 0));
		canvas.raceMode = 1;
		canvas.setRaceConfig(true, (byte) 0, (byte) 1);
		canvas.finishRace(1);
		assertFalse(canvas.isCompleted((byte) 0, (byte) 1));
		canvas.finishRace(0);
		assertTrue(canvas.isCompleted((byte) 0, (byte) 1));
		assertFalse(canvas.raceComplete);
		canvas.raceMode = 0;
		// Winning event 2 of stage 0 completes the stage: raceComplete is set, currentStage
		// becomes 1 and six tracks are unlocked.
		canvas.setRaceConfig(true, (byte) 0, (byte) 2);
		canvas.finishRace(0);
		assertTrue(canvas.raceComplete);
		assertEquals(1, canvas.currentStage);
		assertEquals(6, canvas.countUnlockedTracks());
	}

	@Test
	public void prizeIsTheShareOfThePlaceAndTimesStayDistinct() {
		canvas.setRaceConfig(true, (byte) 1, (byte) 0);
		canvas.finishRace(0);
		Car[] cars = new Car[3];
		for (int i = 0; i < cars.length; i++) {
			cars[i] = new Car(null, null, null, 0, 0);
			// Two cars tied at 30 s and one at 40 s must still come out as three distinct rising
			// rank times.
			cars[i].raceTime = (i == 2 ? 40 : 30) << 16;
		}
		canvas.setRankTimes(cars);
		// Place 0 earns the 39322 share (0.6) of the event value.
		int prize = FixedMath.mul(canvas.getEventTime((byte) 1, (byte) 0) << 16, 39322) >> 16;
		assertEquals(prize, canvas.rewardB);
		assertEquals(10000 + prize, canvas.money);
		assertTrue(canvas.rankTimes[0] < canvas.rankTimes[1] && canvas.rankTimes[1] < canvas.rankTimes[2]);
		canvas.setRankTimes(null);
		assertTrue(canvas.resultPending);
	}

	@Test
	public void textWrapsAtSpacesAndBreaksLinesAtBars() throws Exception {
		TextFont font = canvas.getFont(1);
		// String 39 is wrapped to 200 pixels into the lines buffer, each line ending in -1. The
		// first line holds 21 bytes and the second is empty. No line may start with byte 10.
		int lines = canvas.layoutStringId(39, font, 200);
		byte[][] buffer = (byte[][]) field(RaceCanvas.class, canvas, "lines");
		assertEquals(new String(bytes("A STREET RACING GAME.")), new String(buffer[0], 0, 21));
		assertEquals(-1, buffer[0][21]);
		assertEquals(-1, buffer[1][0]);
		for (int line = 0; line < lines; line++) {
			assertTrue(font.stringWidth(buffer[line], 0, 55) <= 200);
			assertTrue(buffer[line][0] != 10);
		}
		assertEquals(5, lines);
	}

	@Test
	public void fixedPointRoundsAndTimesPadTheSeconds() {
		// toText gives four decimals: 21845 / 65536 = 0.33333 shows as 0.3333. formatSeconds gives
		// two and rounds: 174763 / 65536 = 2.66667 shows as 2.67.
		assertEquals("1.5000", FixedMath.toText(98304));
		assertEquals("0.3333", FixedMath.toText(21845));
		assertEquals("2.67", FixedMath.formatSeconds(174763));
		assertEquals(3 << 16, FixedMath.mul(2 << 16, 98304));
		assertEquals(2 << 16, FixedMath.div(3 << 16, 98304));
		// Past a minute, 65.5 s joins 1 and 5.50 with secondSeparator and 75.25 s joins 1 and
		// 15.25 with minuteSeparator; under a minute only the seconds are given.
		assertArrayEquals(new byte[][] { bytes("1"), RaceCanvas.secondSeparator, bytes("5.50") }, RaceCanvas.formatTime(65 << 16 | 32768));
		assertArrayEquals(new byte[][] { bytes("1"), RaceCanvas.minuteSeparator, bytes("15.25") }, RaceCanvas.formatTime(75 << 16 | 16384));
		assertArrayEquals(new byte[][] { bytes("9.50") }, RaceCanvas.formatTime(9 << 16 | 32768));
	}

	@Test
	public void fontWidthsAddSpacingAndStopAtTheLineEnd() {
		TextFont font = TextFont.load(new ResourceLoader(""), 30, 1);
		assertEquals(17, font.height);
		int width = font.charWidth((byte) 32);
		assertTrue(width > 1);
		// Widths add charWidth per byte and stop at a -1 byte, so {32, 33, -1, 34} counts two
		// characters, as does offset 1 with length 2.
		assertEquals(width * 2, font.stringWidth(new byte[] { 32, 33, -1, 34 }, 0, 4));
		assertEquals(width * 2, font.stringWidth(new byte[] { 34, 32, 33 }, 1, 2));
	}

	@Test
	public void animatedCellsAdvanceByFrameTimesAndLoop() {
		TileMap map = new TileMap();
		map.loadLayout(new ResourceLoader(""));
		MapCell cell = map.newCell();
		// Cell 58 steps its column by frame times: 200 ms stays on 0, 100 more reaches 1, and 250
		// more loops back to 0.
		cell.activate(58, false, true);
		cell.release(200);
		assertEquals(0, cell.column);
		cell.release(100);
		assertEquals(1, cell.column);
		cell.release(250);
		assertEquals(0, cell.column);
		// With the first flag set, after 600 ms it stops on column 1, inactive but still holding
		// key 58; with both flags clear it frees itself to key -1.
		cell.activate(58, true, false);
		cell.release(600);
		assertEquals(1, cell.column);
		assertFalse(cell.active);
		assertEquals(58, cell.key);
		cell.activate(58, false, false);
		cell.release(600);
		assertEquals(-1, cell.key);
	}
}
