/*
 * Runs the menu, garage, car purchase and post-race screens as one state machine keyed by the byte
 * screenState, drawing and reading everything through the RaceCanvas singleton. handleInput passes
 * keys to a handler for each state. Handlers either switch at once with changeState or call
 * queueChange, which stores the target and starts a fade-out; handleInput later applies that
 * target and fades back in. changeState runs entry setup while screenState still holds the old
 * screen, then stores the new one. tick drives timers, soft keys and the turning car, render draws
 * by the same state, and load must run first to build the texts, id tables and both M3G worlds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Relies on the inherited state, phase and ready fields. load raises state from 0 to 100, which
 * lets render stop showing the progress bar. A phase other than -1 picks the first screen in place
 * of the saved-progress logic.
 */
public final class RaceScreen extends GameThread {
	/**
	 * Screen states whose entry refreshes the money digits in headerTexts. changeState tests new
	 * states against this with contains, which reads indices 5 down to 1, so the states matched
	 * are 23, 11, 19, 21 and 13.
	 */
	private static final byte[] SEPARATORS = new byte[] { 18, 23, 11, 19, 21, 13 };
	/**
	 * Screen width captured by load and shared by all instances. It is used as the viewport width
	 * of both 3D renders.
	 */
	private static int screenWidth;
	/**
	 * Camera aspect ratio in the 16.16 form the shifts imply: load divides the width by 416, the
	 * viewport height both renders use, so a 240-pixel-wide screen gives about 0.577.
	 */
	private static int viewportHeight;
	private RaceCanvas canvas;

	/**
	 * When true, tick skips all animation once the canvas reports its fade done. load clears it.
	 */
	private boolean locked = false;
	/**
	 * Scene id handed to canvas.switchScene when state 33 is entered. The -1 set by load makes
	 * state 33 resume the game instead, and tick sets it to 1 on the way out of state 32.
	 */
	private int pendingAction = -1;
	/**
	 * Current screen. It starts at -1 so the first changeState never hits the same-state early
	 * return. It is written only at the end of changeState, so entry code there still sees the
	 * previous screen.
	 */
	private byte screenState = -1;
	/**
	 * Target recorded by queueChange and applied by handleInput after the fade-out. -1 means
	 * nothing is queued.
	 */
	private byte queuedState = -1;
	/**
	 * Highlighted row of whichever list is showing. It is static and public, so every instance
	 * shares it. navigate moves it, and changeState resets or restores it when a screen is
	 * entered.
	 */
	public static byte cursor = 0;
	/**
	 * Track index from the single-race list, or getEventGroup's result from the event list. tick
	 * copies it to canvas.trackIndex when state 32 finishes fading.
	 */
	private byte lastSelection = -1;
	/**
	 * Car passed to previewCar, compared with canvas.currentCar to decide whether a new model must
	 * be loaded.
	 */
	private byte nextState = -1;
	/**
	 * True while the main menu shows the new-career confirmation in place of its list.
	 * confirmNewCareer sets it; cancelNewCareer and entry to state 4 clear it.
	 */
	private boolean awaitingConfirm;
	/**
	 * Milliseconds left on the splash, title or tip screen. tick subtracts the elapsed time and
	 * queues the next state when it reaches zero.
	 */
	private int stateTimer;
	private short[] languageIds;
	private short[] mainMenuIds;
	private short[] trackNameIds;
	private short[] carIds;
	private short[] optionIds;
	private short[] optionValues;
	private short[] garageMenuIds;
	private short[] levelTitles;
	/**
	 * For each unlocked level, the message ids of its events. State 16 shows the row for
	 * levelIndex.
	 */
	private short[][] levelItemIds;
	/**
	 * Level whose events state 16 lists; it is copied from cursor when that state is entered.
	 */
	private byte levelIndex;
	private short[] actionIds;
	private short[] unlockedCarIds;
	private short[] ownedCarIds;
	private short[] raceAgainIds;
	/**
	 * Part chosen on the tuner screen (state 12). States 13 and 14 use it to index the per-part
	 * upgrade tables.
	 */
	private byte partIndex;
	private short[] partNames;
	private short[] partTitles;
	/**
	 * For each part, the upgrade names from the installed level of canvas.currentCar to the end of
	 * the part's tables. Row 0 is therefore the first upgrade not yet bought.
	 */
	private short[][] upgradeIds;
	private short[] partIcons;
	private int[][] upgradeValues;
	/**
	 * Car shown in the showroom and stat panels. selectItem changes it and reloads the model only
	 * when it differs.
	 */
	private short selectedItem = 0;
	/**
	 * World for the showroom view, holding its camera and showroomGroup. load builds it once and
	 * keeps it across later loads.
	 */
	private World sceneWorld;
	/**
	 * World for the garage car view. Its Background has colour clearing disabled, so the 2D screen
	 * drawn before it stays visible around the car.
	 */
	private World backgroundWorld;
	/**
	 * Group turned by spinShowroom. It holds the showroom model created in load, plus the car and
	 * shadow while a showroom state is shown.
	 */
	private Group showroomGroup;
	/**
	 * Group inside backgroundWorld that spinCar fills with the car and shadow and then turns in
	 * the garage.
	 */
	private Group carGroup;
	private Node carNode;
	private Group shadowNode;
	/**
	 * Rotation about Y in 16.16 degrees, fed to setOrientation. States reset it to 1966080, which
	 * is 30 << 16, the same 30 degrees both worlds are turned by in load.
	 */
	private int heading;
	/**
	 * Money header in three parts: title, separator and the money digits. Index 2 is rewritten
	 * whenever the money may have changed.
	 */
	private byte[][] headerTexts;
	/**
	 * Wins-dash-races text for racesOther, or N-dash-A when no such race has been run.
	 */
	private byte[][] footerTexts;
	/**
	 * For each part and upgrade row, a two-part price text: separator, then the cost digits.
	 */
	private byte[][][][] upgradePrices;
	/**
	 * Price line for the buy and sell lists: separator, then digits. Index 1 is replaced each time
	 * the selected car changes.
	 */
	private byte[][] extraTexts;
	/**
	 * Race position text in four parts: subtitle, place, dash and number of finishers. Parts 1 and
	 * 3 start as emptyText and are filled on entering state 25.
	 */
	private byte[][] counterTexts;
	/**
	 * For each finishing slot, the label text and the slot number in the results table.
	 */
	private byte[][][] slotLabels;
	/**
	 * For each finishing slot, three time parts: minutes, separator and seconds. The first two are
	 * empty when the time is under a minute.
	 */
	private byte[][][] slotTimes;
	private byte[][] moneyTexts;
	private byte[][] wearTexts;
	private byte[][] totalTexts;
	/**
	 * Records paging: the current page, the number of pages, and the rows per page, which load
	 * fixes at 3.
	 */
	private int pageIndex;
	private int pageCount;
	private int rowsPerPage;
	private byte[][] pageTexts;
	/**
	 * Value texts of the records rows, parallel to singleIds or multiIds. highlights marks which
	 * rows draw with the alternate frame.
	 */
	private byte[][][] resultTexts;
	private boolean[] highlights;
	private byte[][] headerParts;
	private byte[][] rankTexts;
	private byte[][][] bonusTexts;
	private byte[][] bonusValues;
	/**
	 * Message ids for the records and scorecard rows, filled in by the static block at the end of
	 * the class.
	 */
	private static final short[] singleIds;
	private static final short[] multiIds;
	private static final short[] scoreIds;
	private static final short[] statIds;
	private static final short[] extraIds;
	/**
	 * Texts cached by loadStrings. Only subtitleText is fetched again on every call.
	 */
	private byte[] sepText = null;
	private byte[] dashText = null;
	private byte[] titleText = null;
	private byte[] subtitleText = null;
	private byte[] emptyText = null;

	// Scans from the last element down to index 1; index 0 is not checked.
	private static final boolean contains(int value, byte[] values) {
		for (int index = values.length - 1; index != 0; --index) {
			if (value == values[index]) {
				return true;
			}
		}

		return false;
	}

	public RaceScreen() {
		this.canvas = RaceCanvas.getInstance();
	}

	/**
	 * Builds the multi-part texts the screens draw. The cached string parts are fetched once, but
	 * the digit parts and reward totals are rebuilt on every call, so callers run it again to pick
	 * up new money, reward and record values.
	 */
	private void loadStrings() {
		if (this.sepText == null) {
			this.sepText = this.canvas.getString(150).getBytes();
		}

		if (this.dashText == null) {
			this.dashText = this.canvas.getString(114).getBytes();
		}

		if (this.titleText == null) {
			this.titleText = this.canvas.getString(129).getBytes();
		}

		this.subtitleText = this.canvas.getString(115).getBytes();
		if (this.emptyText == null) {
			// An empty array stands for parts not yet known. State 25 compares counterTexts
			// entries with it by identity to decide whether to allocate new digits or overwrite
			// existing ones.
			this.emptyText = new byte[0];
		}

		if (this.headerTexts == null) {
			this.headerTexts = new byte[3][];
		}

		this.headerTexts[0] = this.titleText;
		this.headerTexts[1] = this.sepText;
		this.headerTexts[2] = RaceCanvas.digitsOf(this.canvas.money);
		int rightValue;
		if ((rightValue = this.canvas.racesOne) == 0) {
			byte[][] unusedTexts = new byte[][] { RaceCanvas.textToBytes("N"), this.dashText, RaceCanvas.textToBytes("A") };
		} else {
			byte[][] unusedTexts = new byte[][] { RaceCanvas.digitsOf(this.canvas.winsOne), this.dashText, RaceCanvas.digitsOf(rightValue) };
		}

		int best;
		if ((best = this.canvas.racesOther) == 0) {
			this.footerTexts = new byte[][] { RaceCanvas.textToBytes("N"), this.dashText, RaceCanvas.textToBytes("A") };
		} else {
			this.footerTexts = new byte[][] { RaceCanvas.digitsOf(this.canvas.winsOther), this.dashText, RaceCanvas.digitsOf(this.canvas.racesOther) };
		}

		if (this.extraTexts == null) {
			this.extraTexts = new byte[2][];
		}

		this.extraTexts[0] = this.sepText;
		this.extraTexts[1] = this.emptyText;
		if (this.counterTexts == null) {
			this.counterTexts = new byte[4][];
		}

		this.counterTexts[0] = this.subtitleText;
		this.counterTexts[1] = this.emptyText;
		this.counterTexts[2] = this.dashText;
		this.counterTexts[3] = this.emptyText;
		if (this.moneyTexts == null) {
			this.moneyTexts = new byte[2][];
		}

		this.moneyTexts[0] = this.sepText;
		this.moneyTexts[1] = RaceCanvas.digitsOf(this.canvas.rewardA);
		if (this.wearTexts == null) {
			this.wearTexts = new byte[2][];
		}

		this.wearTexts[0] = this.sepText;
		this.wearTexts[1] = RaceCanvas.digitsOf(this.canvas.rewardB);
		if (this.totalTexts == null) {
			this.totalTexts = new byte[2][];
		}

		this.totalTexts[0] = this.sepText;
		// The total line is the sum of the two reward values. The records screen shows the same
		// three figures again in career races.
		this.totalTexts[1] = RaceCanvas.digitsOf(this.canvas.rewardA + this.canvas.rewardB);
		if (this.pageTexts == null) {
			this.pageTexts = new byte[3][];
		}

		// The page number parts are placeholders here. loadScoreTexts and handleRecords write the
		// current and total page digits.
		this.pageTexts[0] = RaceCanvas.emptyBytes;
		this.pageTexts[1] = this.dashText;
		this.pageTexts[2] = RaceCanvas.emptyBytes;
	}

	/**
	 * Resets the screen state, builds strings, lists and both 3D worlds, then enters the first
	 * screen. Worlds, cameras and groups are created only when null, so a later load reuses them.
	 * Per-load values such as cursor, timers and flags are cleared first.
	 */
	public final void load() {
		// state 0 keeps render on the progress bar until it is raised to 100 below.
		super.state = 0;
		this.locked = false;
		this.pendingAction = -1;
		this.screenState = -1;
		this.queuedState = -1;
		cursor = 0;
		this.lastSelection = -1;
		this.nextState = -1;
		this.awaitingConfirm = false;
		this.stateTimer = 0;
		this.selectedItem = 0;
		if (this.languageIds == null) {
			this.languageIds = new short[] { 4, 5, 6, 7, 8, 9 };
		}

		// Width is read before the cameras are built because the aspect ratio depends on it.
		// Cameras built by an earlier load keep the ratio they were given then.
		screenWidth = this.canvas.getWidth();
		viewportHeight = FixedMath.div(screenWidth << 16, 27262976);
		this.rowsPerPage = 3;
		this.loadStrings();
		this.loadMenuData();
		this.loadUpgrades();
		this.loadMenuSprites();
		if (this.sceneWorld == null) {
			Camera camera;
			(camera = new Camera()).setPerspective(60.0F, FixedMath.toFloat(viewportHeight), 0.1F, 1000.0F);
			CameraRig.place(camera, -17694, 72090, 419430, 0, 98304, 0, -524288);
			this.sceneWorld = new World();
			// Both worlds are turned 30 degrees about Y: 1966080 is 30 << 16 in FixedMath form.
			this.sceneWorld.setOrientation(FixedMath.toFloat(1966080), 0.0F, 1.0F, 0.0F);
			this.sceneWorld.setActiveCamera(camera);
			this.sceneWorld.addChild(camera);
		}

		if (this.showroomGroup == null) {
			this.showroomGroup = new Group();
			// Adds the showroom model from loader id 13 once. The car itself is attached later by
			// spinShowroom.
			this.showroomGroup.addChild(this.canvas.loader.createNode(13));
			this.sceneWorld.addChild(this.showroomGroup);
		}

		if (this.backgroundWorld == null) {
			Camera camera;
			(camera = new Camera()).setPerspective(60.0F, FixedMath.toFloat(viewportHeight), 0.1F, 1000.0F);
			CameraRig.place(camera, -17694, 72090, 789430, 0, 98304, 0, 0);
			Background background;
			(background = new Background()).setColorClearEnable(false);
			this.backgroundWorld = new World();
			// With colour clearing off, rendering this world draws the car over whatever
			// drawGarage painted first.
			this.backgroundWorld.setBackground(background);
			this.backgroundWorld.setOrientation(FixedMath.toFloat(1966080), 0.0F, 1.0F, 0.0F);
			this.backgroundWorld.setActiveCamera(camera);
			this.backgroundWorld.addChild(camera);
		}

		if (this.carGroup == null) {
			this.carGroup = new Group();
			this.backgroundWorld.addChild(this.carGroup);
		}

		this.canvas.fadeSpeed = 197379;
		// Fade-in starts before the first changeState, so the first screen fades in.
		this.canvas.startFadeIn();
		// From here render draws real screens, provided the inherited ready flag is also set.
		super.state = 100;
		// Entry choice: a set phase wins. Otherwise a finished intro goes to the garage (11) for
		// career races or to the main menu (4). A first run goes to the language menu (0) when no
		// locale is chosen, and to the sound prompt (1) when one is.
		if (super.phase != -1) {
			this.changeState(super.phase);
		} else {
			System.out.println("EPCPTR index: " + this.canvas.locale);
			if (this.canvas.loaded) {
				if (this.canvas.careerRace) {
					this.changeState((byte) 11);
				} else {
					this.changeState((byte) 4);
				}
			} else if (this.canvas.locale < 0) {
				this.changeState((byte) 0);
			} else {
				this.changeState((byte) 1);
			}
		}
		// Progress is saved after the entry screen is chosen, then the VM is asked to collect
		// garbage.
		this.canvas.saveGameData();
		System.gc();
	}

	private void loadMenuSprites() {
		this.canvas.preloadSprites(33554432);
	}

	/**
	 * Reloads the car model only when the item changes, so selecting the same car again keeps the
	 * loaded scene.
	 */
	private void selectItem(short item) {
		if (item != this.selectedItem) {
			this.selectedItem = item;
			this.selectCar(item);
		}
	}

	private void loadTrackIds() {
		// The array is reallocated only when the unlocked count changes. Otherwise its entries are
		// overwritten in place.
		if (this.trackNameIds == null || this.trackNameIds.length != this.canvas.countUnlockedTracks()) {
			this.trackNameIds = new short[this.canvas.countUnlockedTracks()];
		}

		for (int index = 0; index < this.trackNameIds.length; ++index) {
			// Entry index maps to the index-th unlocked track, so the list order follows
			// findUnlockedTrack.
			byte track = this.canvas.findUnlockedTrack(index);
			this.trackNameIds[index] = this.canvas.getTrackId(track);
		}
	}

	/**
	 * Builds every id table the menus draw: main menu, car names, tracks, options, garage entries,
	 * career levels and race-again choices, then the buy and sell lists. Arrays are reused while
	 * their length still fits.
	 */
	private void loadMenuData() {
		this.buildItemIds();
		if (this.carIds == null || this.carIds.length != this.canvas.getCarCount()) {
			this.carIds = new short[this.canvas.getCarCount()];
		}

		for (int index = 0; index < this.carIds.length; ++index) {
			this.carIds[index] = this.canvas.getCarIdOf(index);
		}

		this.loadTrackIds();
		if (this.optionIds == null || this.optionIds.length != 4) {
			this.optionIds = new short[4];
		}

		// Option ids double as actions. handleSettings toggles 91 and 93, opens the reset prompt
		// for 200 and the language menu for 3. buildToggleIcons supplies on/off values only for
		// the first two rows.
		this.optionIds[0] = 91;
		this.optionIds[1] = 93;
		this.optionIds[2] = 200;
		this.optionIds[3] = 3;
		this.buildToggleIcons();
		if (this.garageMenuIds == null || this.garageMenuIds.length != 4) {
			this.garageMenuIds = new short[4];
		}

		this.garageMenuIds[0] = 134;
		this.garageMenuIds[1] = 135;
		this.garageMenuIds[2] = 136;
		this.garageMenuIds[3] = 144;
		// Only stages reached so far are listed, capped at groupCount. For example, currentStage 1
		// and groupCount 4 give 2 levels. drawLevelList and handleLevelList compute the same
		// bound.
		int levelCount = Math.min(this.canvas.currentStage + 1, this.canvas.groupCount);
		if (this.levelTitles == null || this.levelTitles.length != levelCount) {
			this.levelTitles = new short[levelCount];
		}

		if (this.levelItemIds == null || this.levelItemIds.length != levelCount) {
			this.levelItemIds = new short[levelCount][];
		}

		for (byte level = 0; level < levelCount; ++level) {
			this.levelTitles[level] = this.canvas.getEventId(level);
			byte itemCount = this.canvas.getStageCount(level);
			if (this.levelItemIds[level] == null || this.levelItemIds[level].length != itemCount) {
				this.levelItemIds[level] = new short[itemCount];
			}

			for (byte item = 0; item < itemCount; ++item) {
				this.levelItemIds[level][item] = this.canvas.getEventValue(level, item);
			}
		}

		// Race-again choices: handleRaceAgain restarts the last race for 23 and leaves for
		// anything else.
		this.raceAgainIds = new short[2];
		this.raceAgainIds[0] = 24;
		this.raceAgainIds[1] = 23;
		this.buildLists();
	}

	/**
	 * Builds, for each part, the list of upgrades from the level installed on canvas.currentCar
	 * upward, with price texts and limit values. When the current car is below 0, the per-part
	 * arrays keep whatever they held before.
	 */
	private void loadUpgrades() {
		RaceCanvas canvas;
		byte[] sepBytes = (canvas = this.canvas).getString(150).getBytes();
		int track = canvas.currentCar;
		// Part names, titles and icons are the canvas's own arrays, shared by reference.
		this.partNames = canvas.partNames;
		this.partTitles = canvas.partTitles;
		this.partIcons = canvas.partIcons;
		if (this.upgradeIds == null || this.upgradeIds.length != 4) {
			this.upgradeIds = new short[4][];
		}

		if (this.upgradePrices == null || this.upgradePrices.length != 4) {
			this.upgradePrices = new byte[4][][][];
		}

		if (this.upgradeValues == null || this.upgradeValues.length != 4) {
			this.upgradeValues = new int[4][];
		}

		if (track > -1) {
			for (int part = 0; part < 4; ++part) {
				// first is the installed level of this part, and rows start there. With 5 limits
				// and level 2 a part gets 3 rows; a part already at the end of its table gets an
				// empty list, which states 13 and 14 treat as nothing to buy.
				int first = canvas.getCarPart(track, part);
				short[] names = canvas.upgradeNames[part];
				int[] costs = canvas.partCosts[part];
				int[] values = canvas.partLimits[part];
				if (this.upgradeIds[part] == null || this.upgradeIds[part].length != values.length - first) {
					this.upgradeIds[part] = new short[values.length - first];
				}

				if (this.upgradePrices[part] == null || this.upgradePrices[part].length != values.length - first) {
					this.upgradePrices[part] = new byte[values.length - first][][];
				}

				if (this.upgradeValues[part] == null || this.upgradeValues[part].length != values.length - first) {
					this.upgradeValues[part] = new int[values.length - first];
				}

				int row = 0;
				// first doubles as the loop index, so row counts up from 0 while first walks from
				// the installed level to the end.
				for (; first < values.length; ++first) {
					this.upgradeIds[part][row] = names[first];
					if (this.upgradePrices[part][row] == null || this.upgradePrices[part][row].length != 2) {
						this.upgradePrices[part][row] = new byte[2][];
					}

					this.upgradePrices[part][row][0] = sepBytes;
					this.upgradePrices[part][row][1] = RaceCanvas.digitsOf(costs[first]);
					this.upgradeValues[part][row] = values[first];
					++row;
				}
			}
		}
	}

	/**
	 * Main menu ids double as the actions handleMainMenu switches on. There are 5 base entries,
	 * plus one in debug mode and one when a save exists. With both extras the list is 32, 33, 34,
	 * 35, 1, 37, 38; with neither it is 32, 34, 35, 37, 38.
	 */
	private void buildItemIds() {
		int count = 5;
		boolean debugItem;
		if ((debugItem = this.canvas.isDebugMode())) {
			++count;
		}

		if (this.canvas.hasSave) {
			++count;
		}

		if (this.mainMenuIds == null || this.mainMenuIds.length != count) {
			this.mainMenuIds = new short[count];
		}

		int index = 0;
		this.mainMenuIds[index++] = 32;
		if (this.canvas.hasSave) {
			this.mainMenuIds[index++] = 33;
		}

		this.mainMenuIds[index++] = 34;
		this.mainMenuIds[index++] = 35;
		if (debugItem) {
			this.mainMenuIds[index++] = 1;
		}

		this.mainMenuIds[index++] = 37;
		this.mainMenuIds[index] = 38;
	}

	/**
	 * Builds the garage action list and the buyable and owned car id lists from slotCount. For
	 * example, 2 owned out of 5 cars gives actions 153, 155, 152, three buyable entries and two
	 * owned ones.
	 */
	private void buildLists() {
		int index = 0;
		// The three-entry size is used only when both the buy entry (155, cars left to buy) and
		// the sell entry (152, more than one car owned) apply.
		if (this.canvas.slotCount > 1 && this.canvas.slotCount < this.canvas.getCarCount()) {
			this.actionIds = new short[3];
		} else {
			this.actionIds = new short[2];
		}

		this.actionIds[index++] = 153;
		if (this.canvas.slotCount < this.canvas.getCarCount()) {
			this.actionIds[index++] = 155;
		}

		if (this.canvas.slotCount > 1) {
			this.actionIds[index] = 152;
		}

		// Buyable cars follow getSlotOrder order and owned ones follow getSlotCar.
		// handleCarsForSale and handleSellList walk cursor through the same orders.
		int buyableCount = this.canvas.getCarCount() - this.canvas.slotCount;
		if (this.unlockedCarIds == null || this.unlockedCarIds.length != buyableCount) {
			this.unlockedCarIds = new short[buyableCount];
		}

		for (byte slot = 0; slot < this.unlockedCarIds.length; ++slot) {
			this.unlockedCarIds[slot] = this.canvas.getCarIdOf(this.canvas.getSlotOrder(slot));
		}

		if (this.ownedCarIds == null || this.ownedCarIds.length != this.canvas.slotCount) {
			this.ownedCarIds = new short[this.canvas.slotCount];
		}

		for (byte slot = 0; slot < this.ownedCarIds.length; ++slot) {
			this.ownedCarIds[slot] = this.canvas.getCarIdOf(this.canvas.getSlotCar(slot));
		}
	}

	/**
	 * Value shown beside each of the first two options: 94 when the setting is on, 95 when it is
	 * off.
	 */
	private void buildToggleIcons() {
		if (this.optionValues == null) {
			this.optionValues = new short[2];
		}

		this.optionValues[0] = this.canvas.soundOn ? (short) 94 : (short) 95;
		this.optionValues[1] = this.canvas.hintsOn ? (short) 94 : (short) 95;
	}

	/**
	 * Setting currentCar and then resetting the scene has the canvas load that car's model. The
	 * showroom picks it up once sceneReady is set.
	 */
	private void selectCar(int car) {
		this.canvas.currentCar = car;
		this.resetScene();
	}

	/**
	 * Detaches the car and shadow from both groups, since either one may hold them; M3G's
	 * removeChild ignores a node that is not a child of that group. It then asks the canvas for a
	 * fresh model. carNode stays null until spinShowroom or spinCar reattaches it.
	 */
	private void resetScene() {
		if (this.carNode != null) {
			this.showroomGroup.removeChild(this.carNode);
			this.carGroup.removeChild(this.carNode);
		}

		if (this.shadowNode != null) {
			this.showroomGroup.removeChild(this.shadowNode);
			this.carGroup.removeChild(this.shadowNode);
		}

		this.carNode = null;
		this.shadowNode = null;
		this.canvas.loadCarModel();
	}

	public final void resume() {
	}

	/**
	 * Releases the menu sprites and detaches the car and shadow nodes. Both worlds and groups are
	 * kept so the next load can reuse them.
	 */
	public final void release() {
		this.canvas.releaseSprites(33554432);
		if (this.showroomGroup != null) {
			if (this.carNode != null) {
				this.showroomGroup.removeChild(this.carNode);
				this.carGroup.removeChild(this.carNode);
				this.carNode = null;
			}

			if (this.shadowNode != null) {
				this.showroomGroup.removeChild(this.shadowNode);
				this.carGroup.removeChild(this.shadowNode);
				this.shadowNode = null;
			}
		}

		this.canvas.requestGc(false);
	}

	/**
	 * Per-frame update. The switch runs the timed transitions of the intro states, keeps
	 * affordability-dependent soft keys current in the buy and upgrade lists, and turns the car
	 * model. State 32 then hands over to the race once its fade is done.
	 */
	public final void tick(int elapsed) {
		if (this.locked && this.canvas.isFadeDone()) {
			return;
		}

		this.canvas.updateAnims(elapsed);
		switch (this.screenState) {
			case 2:
				// The timer must be positive before it is counted down, so the transition is
				// queued once. Later ticks do nothing until a new state sets the timer again.
				if (this.stateTimer > 0) {
					this.stateTimer -= elapsed;
					if (this.stateTimer <= 0) {
						this.queueChange((byte) 3);
					}
				}
				break;
			case 3:
				if (this.stateTimer > 0) {
					this.stateTimer -= elapsed;
					if (this.stateTimer <= 0) {
						byte launches;
						// The start tip (34) is shown while launchCount is below 3, and each
						// showing raises it. After that the title goes straight to the main menu.
						if ((launches = this.canvas.launchCount) < 3) {
							this.canvas.setLaunchCount(launches + 1);
							this.queueChange((byte) 34);
						} else {
							this.queueChange((byte) 4);
						}
					}
				}
				break;
			case 4:
			case 6:
			case 7:
			case 15:
			case 16:
				// Screens without a model only pass the elapsed time to releaseCells.
				this.canvas.sprites.releaseCells(elapsed);
				break;
			case 5:
			case 12:
			case 13:
			case 17:
			case 18:
			case 23:
			case 24:
				// In the upgrade list the soft keys follow affordability every tick. The second
				// argument is 6 when the row under cursor is affordable, and 0 when it is not or
				// the list is empty.
				if (this.screenState == 13) {
					int index = this.currentIndex();
					if (this.upgradeIds[this.partIndex].length != 0 && this.canvas.money >= this.canvas.partCosts[this.partIndex][index]) {
						this.canvas.setScreen(3, 6);
					} else {
						this.canvas.setScreen(3, 0);
					}
				}

				this.canvas.sprites.releaseCells(elapsed);
				this.spinShowroom(elapsed);
				break;
			case 11:
				this.spinCar(elapsed);
				this.canvas.sprites.releaseCells(elapsed);
				break;
			case 14:
			case 20:
			case 22:
			case 29:
				this.spinShowroom(elapsed);
				break;
			case 19:
			case 21:
				// Inside this case the state half of the test is always false, so only money >=
				// getPrice decides between the two key sets.
				if (this.screenState != 21 && this.screenState != 19 || this.canvas.money >= this.canvas.getPrice(this.selectedItem)) {
					this.canvas.setScreen(3, 6);
				} else {
					this.canvas.setScreen(3, 0);
				}

				this.canvas.sprites.releaseCells(elapsed);
				this.spinShowroom(elapsed);
				break;
			case 34:
				// Unlike states 2 and 3, this timer is not checked for being positive, so
				// queueChange repeats every tick after expiry. queueChange starts no second
				// fade-out while one is running.
				this.stateTimer -= elapsed;
				if (this.stateTimer <= 0) {
					this.queueChange((byte) 4);
				}
				break;
			default:
				break;
		}

		// State 32 is the fade before a race. Once it is current and the fade is done,
		// lastSelection goes to canvas.trackIndex and state 33 is entered with scene 1.
		if (this.screenState == 32 && this.canvas.isFadeDone()) {
			this.canvas.trackIndex = this.lastSelection;
			this.pendingAction = 1;
			this.changeState((byte) 33);
		}
	}

	/**
	 * Turns a row in the trimmed upgrade list into an index of the full per-part tables by adding
	 * the number of trimmed entries. With 5 upgrades and 3 rows left, row 1 maps to 1 + 5 - 3 = 3.
	 */
	private int currentIndex() {
		return cursor + this.canvas.upgradeNames[this.partIndex].length - this.upgradeIds[this.partIndex].length;
	}

	/**
	 * The first call after sceneReady attaches the freshly loaded car and shadow and returns
	 * without turning; later calls turn the group. When carNode is null and the scene is not
	 * ready, both tests fail before carNode is used.
	 */
	private void spinShowroom(int elapsed) {
		if (this.carNode == null && this.canvas.sceneReady) {
			this.carNode = this.canvas.detachCarNode();
			this.showroomGroup.addChild(this.carNode);
			this.shadowNode = this.canvas.detachShadow();
			this.showroomGroup.addChild(this.shadowNode);
			return;
		}

		if (this.canvas.sceneReady && this.carNode.isRenderingEnabled()) {
			// Heading grows by elapsed milliseconds times 2949/65536 degrees, about 0.045 per ms.
			// 20 ms adds 0.9 degrees, so the car turns about 45 degrees a second.
			this.heading += FixedMath.mul(elapsed << 16, 2949);
			this.showroomGroup.setOrientation(FixedMath.toFloat(this.heading), 0.0F, 1.0F, 0.0F);
		}
	}

	/**
	 * Same attach-then-turn sequence as spinShowroom, but into carGroup for the garage view.
	 */
	private void spinCar(int elapsed) {
		if (this.carNode == null && this.canvas.sceneReady) {
			this.carNode = this.canvas.detachCarNode();
			this.carGroup.addChild(this.carNode);
			this.shadowNode = this.canvas.detachShadow();
			this.carGroup.addChild(this.shadowNode);
			return;
		}

		if (this.canvas.sceneReady && this.carNode.isRenderingEnabled()) {
			this.heading += FixedMath.mul(elapsed << 16, 2949);
			this.carGroup.setOrientation(FixedMath.toFloat(this.heading), 0.0F, 1.0F, 0.0F);
		}
	}

	/**
	 * Screens are drawn only when the thread is ready and loading has reached 100. The sound
	 * prompt (1) and splash (2) are exceptions and draw during loading. Otherwise the background
	 * and progress bar are shown.
	 */
	public final void render(Graphics base) {
		if (super.ready && super.state >= 100 || this.screenState == 2 || this.screenState == 1) {
			switch (this.screenState) {
				case 0:
				case 8:
					this.drawLanguageMenu(base);
					return;
				case 1:
					this.drawSoundPrompt(base);
					return;
				case 2:
					this.drawSplash(base);
					return;
				case 3:
					this.drawTitle(base);
					return;
				case 4:
					this.drawMainMenu(base);
					return;
				case 5:
					this.drawCarList(base);
					return;
				case 6:
					this.drawTrackList(base);
					return;
				case 7:
					this.drawSettings(base);
					return;
				case 9:
					this.drawAbout(base);
					return;
				case 10:
					this.drawHelp(base);
					return;
				case 11:
					this.drawGarage(base);
					return;
				case 12:
				case 13:
				case 14:
					this.drawUpgrades(base);
					return;
				case 15:
					this.drawLevelList(base);
					return;
				case 16:
					this.drawEventList(base);
					return;
				case 17:
					this.drawActions(base);
					return;
				case 18:
					this.drawOwnedCars(base);
					return;
				case 19:
				case 21:
					this.drawCarsForSale(base);
					return;
				case 20:
				case 22:
					this.drawShowroom(base, true);
					// While a fade runs, the confirmation dialog is hidden and only the showroom
					// is drawn.
					if (!this.canvas.isFading()) {
						this.drawDialog(base, 151);
						return;
					}
					break;
				case 23:
					this.drawSellList(base);
					return;
				case 24:
					this.drawShowroom(base, true);
					if (!this.canvas.isFading()) {
						this.drawDialog(base, 152);
						return;
					}
					break;
				case 25:
					this.drawRaceResults(base);
					return;
				case 26:
					this.drawRecords(base);
					return;
				case 27:
					this.drawLevelComplete(base);
					return;
				case 28:
					this.drawFinale(base);
					return;
				case 29:
					this.drawCareerComplete(base);
					return;
				case 30:
					this.drawScorecard(base);
					return;
				case 31:
					this.drawRaceAgain(base);
					return;
				case 34:
					this.drawStartTip(base);
					return;
				case 35:
					this.drawBackground(base);
					this.drawDialog(base, 21);
					break;
				case 36:
					this.drawBackground(base);
					this.drawDialog(base, 200);
					return;
				default:
					break;
			}
			return;
		}

		this.drawBackground(base);
		this.canvas.drawProgressBar(base, super.state);
	}

	private void drawBackground(Graphics base) {
		this.canvas.sprites.drawTiles(base, 65, 0, 0, 0);
	}

	private void drawLabel(Graphics base, short msgId) {
		this.drawLabel(base, msgId, -1);
	}

	/**
	 * A y of -1 selects the default row at 14.
	 */
	private void drawLabel(Graphics base, short msgId, int y) {
		int labelY = y == -1 ? 14 : y;
		this.canvas.sprites.drawTiles(base, 112, 0, this.canvas.centerX(), labelY);
		this.canvas.drawText(base, msgId, this.canvas.getFont(1), this.canvas.centerX(), labelY, 3);
	}

	/**
	 * Draws a title bar with optional arrow images 110 pixels to either side. The text width is
	 * 220 - 2 * inset: 210 with arrows, leaving room for them, and 230 without.
	 */
	private void drawSlider(Graphics base, short msgId, boolean arrows) {
		int centerX = this.canvas.centerX();
		this.canvas.sprites.drawTiles(base, 112, 0, centerX, 32);
		int inset;
		if (arrows) {
			inset = 5;
			this.canvas.sprites.drawTiles(base, 73, 0, centerX - 110, 32);
			this.canvas.sprites.drawTiles(base, 72, 0, centerX + 110, 32);
		} else {
			inset = -5;
		}

		TextFont font = this.canvas.getFont(1);
		int width = (centerX + 110 - inset + 20) - (centerX - 110 + inset + 20);
		this.canvas.drawTextWidth(0, base, msgId, font, centerX, 32, width, 3);
	}

	private void drawLanguageMenu(Graphics base) {
		this.drawBackground(base);
		this.canvas.drawList(base, 0, 100, this.languageIds, cursor);
		this.canvas.drawOverlay(base);
	}

	/**
	 * The box is sized to message 46 plus 10 pixels and centred. A black 5-pixel frame surrounds a
	 * fill in palette colour 14.
	 */
	private void drawSoundPrompt(Graphics base) {
		RaceCanvas canvas;
		(canvas = this.canvas).sprites.drawTiles(base, 64, 0, 0, 0);
		int centerX = canvas.centerX();
		int centerY = canvas.centerY();
		int boxWidth = canvas.getStringWidth(46, canvas.getFont(1)) + 10;
		int boxX = centerX - (boxWidth >> 1);
		int boxY = centerY - 10;
		base.setColor(0);
		base.fillRect(boxX - 5, boxY - 5, boxWidth + 10, 30);
		canvas.sprites.setPaletteColor(base, 14);
		base.fillRect(boxX, boxY, boxWidth, 20);
		canvas.drawText(base, 46, canvas.getFont(1), canvas.centerX(), canvas.centerY(), 3);
		this.canvas.drawOverlay(base);
	}

	private void drawSplash(Graphics base) {
		this.canvas.sprites.setPaletteColor(base, 0);
		base.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.canvas.sprites.drawTiles(base, 0, 0, this.canvas.centerX(), this.canvas.centerY());
	}

	private void drawTitle(Graphics base) {
		base.setColor(0);
		base.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.canvas.sprites.drawTiles(base, 109, 0, this.canvas.centerX(), this.canvas.centerY());
		this.canvas.drawOverlay(base);
	}

	private void drawBase(Graphics base) {
		this.canvas.sprites.drawTiles(base, 65, 0, 0, 0);
	}

	/**
	 * While awaitingConfirm, the dialog replaces the list. Otherwise the list is centred
	 * vertically: with 5 entries its top sits (5 * 21 + 15) >> 1 = 60 pixels above centre.
	 */
	private void drawMainMenu(Graphics base) {
		if (this.awaitingConfirm) {
			this.drawBackground(base);
			this.drawDialog(base, 34);
			this.canvas.drawOverlay(base);
			return;
		}

		this.drawBase(base);
		int listWidth = RaceCanvas.menuWidth;
		int halfHeight = this.mainMenuIds.length * 21 + 10 + 5 >> 1;
		int top = this.canvas.centerY() - halfHeight;
		this.canvas.drawList(base, 0, top, this.mainMenuIds, cursor, listWidth, 21, 5, 5, 5, 5, 25, true);
		this.canvas.drawOverlay(base);
	}

	private void drawTrackList(Graphics base) {
		this.drawBackground(base);
		this.drawLabel(base, (short) 149, 55);
		// The track list is centred like the main menu, with 20-pixel rows.
		int halfHeight = this.trackNameIds.length * 20 + 10 + 5 >> 1;
		int top = this.canvas.centerY() - halfHeight;
		this.canvas.drawList(base, 0, top, this.trackNameIds, 8, cursor, 200, 20, 5, 5, 5, 5, 16, true);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Draws one stat: its label at the left edge, a bar image ending at right, and a fill image
	 * shifted right by the scaled value. The fill sits inside a clip starting at clipLeft, so any
	 * part left of the clip is hidden. Upgraded rows pick frames offset by the part level.
	 */
	private void drawStatRow(Graphics base, int x, int y, int item, int level, int value, boolean upgraded) {
		int right;
		int clipLeft = (right = this.canvas.getWidth() - 4) - 93;
		int barX = right - 93;
		this.canvas.drawText(base, item, this.canvas.getFont(1), 4, y, 6);
		int baseFrame;
		int fillFrame;
		if (upgraded) {
			baseFrame = 87 + level;
			fillFrame = 92 + level;
		} else {
			baseFrame = 87;
			fillFrame = 92;
		}

		this.canvas.sprites.drawTiles(base, 97, 0, right, y);
		base.setClip(clipLeft, 0, this.canvas.getWidth() - clipLeft, this.canvas.getHeight());
		// 6094848 is 93 << 16, the bar length. Taking FixedMath.mul as a 16.16 product, a value of
		// 65536 shifts the fill 93 pixels and 32768 shifts it 46.
		int fill = FixedMath.mul(value, 6094848) >> 16;
		this.canvas.sprites.drawTiles(base, fillFrame, 0, fill + clipLeft, y);
		// The clip is reset to the full screen before the frame is drawn over the fill.
		base.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.canvas.sprites.drawTiles(base, baseFrame, 0, barX, y);
	}

	/**
	 * Draws four stat rows 25 pixels apart, one per part. When upgraded, each bonus is computed at
	 * the car's installed level for that part; otherwise at level 0. showPrice adds the extraTexts
	 * price line.
	 */
	private void drawCarStats(Graphics base, boolean showPrice, boolean upgraded) {
		int centerX = this.canvas.centerX();
		byte level = 0;
		if (upgraded) {
			level = this.canvas.getCarPart(this.selectedItem, 0);
		}

		this.drawStatRow(base, centerX, 70, 186, this.canvas.getCarPart(this.selectedItem, 0), this.canvas.computeTimeBonus(this.selectedItem, level), upgraded);
		if (upgraded) {
			level = this.canvas.getCarPart(this.selectedItem, 1);
		}

		this.drawStatRow(base, centerX, 95, 187, this.canvas.getCarPart(this.selectedItem, 1), this.canvas.computeSpeedBonus(this.selectedItem, level), upgraded);
		if (upgraded) {
			level = this.canvas.getCarPart(this.selectedItem, 2);
		}

		this.drawStatRow(base, centerX, 120, 188, this.canvas.getCarPart(this.selectedItem, 2), this.canvas.computeGripBonus(this.selectedItem, level), upgraded);
		if (upgraded) {
			level = this.canvas.getCarPart(this.selectedItem, 3);
		}

		this.drawStatRow(base, centerX, 145, 189, this.canvas.getCarPart(this.selectedItem, 3), this.canvas.computeBoostBonus(this.selectedItem, level), upgraded);
		if (showPrice) {
			int priceX = this.canvas.centerX() + 46;
			this.canvas.sprites.drawTiles(base, 69, 0, priceX, 196);
			this.canvas.drawText(base, this.extraTexts, this.canvas.getFont(1), priceX + 10, 196, 33);
		}
	}

	/**
	 * cursor indexes carIds directly here, because the car list covers every car.
	 */
	private void drawCarList(Graphics base) {
		this.drawShowroom(base, true);
		this.drawLabel(base, (short) 148);
		this.drawSlider(base, this.carIds[cursor], true);
		this.drawCarStats(base, false, false);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Draws the options panel: a header row at 130, then one row per option from 152, 20 pixels
	 * apart. The selected row goes through drawTextWidth. Other rows are clipped to the text
	 * width, and the previous clip is restored afterwards.
	 */
	private void drawSettings(Graphics base) {
		this.drawBase(base);
		TileMap sprites;
		int panelWidth = (sprites = this.canvas.sprites).getSpanX(100, 0);
		int panelX = this.canvas.getWidth() - panelWidth >> 1;
		int textX = panelX + 5 + 2;
		TextFont font = this.canvas.getFont(1);
		int centerX = this.canvas.centerX();
		int rowY = 130;
		sprites.drawTiles(base, 100, 0, 176, 247);
		sprites.setPaletteColor(base, 0);
		base.fillRect(panelX, 130, panelWidth, 16);
		this.canvas.drawText(base, 35, this.canvas.getFont(1), textX, 138, 6);
		rowY += 22;
		for (int row = 0; row < this.optionIds.length; ++row) {
			sprites.drawTiles(base, 101, 0, centerX, rowY);
			if (row == cursor) {
				sprites.drawTiles(base, 72, 0, centerX + 56 - 153, rowY);
			}

			int textWidth;
			if (row < this.optionValues.length) {
				textWidth = panelWidth - 84;
			} else {
				textWidth = panelWidth - 84;
			}

			if (row == cursor) {
				this.canvas.drawTextWidth(0, base, this.optionIds[row], font, centerX - 86, rowY, textWidth, 6);
			} else {
				int clipX = base.getClipX();
				int clipY = base.getClipY();
				int clipWidth = base.getClipWidth();
				int clipHeight = base.getClipHeight();
				base.setClip(centerX - 86, clipY, textWidth, clipHeight);
				this.canvas.drawText(base, this.optionIds[row], font, centerX - 86, rowY, 6);
				base.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			// Only the toggle rows get a value box.
			if (row < this.optionValues.length) {
				sprites.drawTiles(base, 102, 0, centerX + 86, rowY);
				this.canvas.drawText(base, this.optionValues[row], font, centerX + 86 + 1, rowY + 3, 10);
			}

			rowY += 20;
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Renders sceneWorld into the top 416 pixels, then fills the rest with palette colour 0. When
	 * the group's rendering flag differs from showCar, the car and shadow use showCar for this
	 * render and get the group's flag back afterwards. With showCar true, nothing is drawn until
	 * sceneReady.
	 */
	private void drawShowroom(Graphics base, boolean showCar) {
		if (showCar && !this.canvas.sceneReady) {
			return;
		}

		Graphics3D graphics3D = this.canvas.renderer;
		boolean wasEnabled;
		if ((wasEnabled = this.showroomGroup.isRenderingEnabled()) != showCar && this.carNode != null) {
			this.carNode.setRenderingEnable(showCar);
			this.shadowNode.setRenderingEnable(showCar);
		}

		// releaseTarget sits in finally so Graphics3D never stays bound to the Graphics if
		// rendering throws.
		try {
			graphics3D.bindTarget(base, true, 0);
			graphics3D.setViewport(0, 0, screenWidth, 416);
			graphics3D.render(this.sceneWorld);
		} finally {
			graphics3D.releaseTarget();
		}

		if (wasEnabled != showCar && this.carNode != null) {
			this.carNode.setRenderingEnable(wasEnabled);
			this.shadowNode.setRenderingEnable(wasEnabled);
		}

		int fillHeight = this.canvas.getHeight() - 416 - 1;
		this.canvas.sprites.setPaletteColor(base, 0);
		base.fillRect(0, 417, this.canvas.getWidth(), fillHeight);
	}

	/**
	 * Draws backgroundWorld over the current 2D picture, with the viewport shifted 48 pixels up.
	 * Nothing is drawn until the car scene is ready.
	 */
	private void drawCarView(Graphics base) {
		if (!this.canvas.sceneReady) {
			return;
		}

		Graphics3D graphics3D = this.canvas.renderer;
		try {
			graphics3D.bindTarget(base);
			graphics3D.setViewport(0, -48, screenWidth, 416);
			graphics3D.render(this.backgroundWorld);
		} finally {
			graphics3D.releaseTarget();
		}
	}

	private void drawAbout(Graphics base) {
		this.drawBackground(base);
		this.canvas.drawPagedText(base, 38);
		this.canvas.drawOverlay(base);
	}

	private void drawHelp(Graphics base) {
		this.drawBackground(base);
		this.canvas.drawPagedText(base, 37);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Garage screen: money, record line and current car name on a panel, then the car view, then
	 * the garage menu at y 230.
	 */
	private void drawGarage(Graphics base) {
		this.drawBackground(base);
		this.drawLabel(base, (short) 128, 55);
		RaceCanvas canvas;
		TextFont font = (canvas = this.canvas).getFont(1);
		int centerX = this.canvas.centerX();
		int leftX = centerX - 115;
		int rightX = centerX + 92;
		canvas.sprites.drawTiles(base, 67, 0, centerX, 130);
		canvas.drawText(base, this.headerTexts, font, leftX, 79, 20);
		canvas.drawText(base, 130, font, leftX, 97, 20);
		canvas.drawText(base, this.footerTexts, font, rightX + 15, 97, 24);
		canvas.drawText(base, 133, font, leftX, 116, 20);
		int nameWidth = RaceCanvas.menuWidth + 13;
		canvas.drawTextWidth(1, base, canvas.getCarIdOf(canvas.currentCar), font, leftX, 133, nameWidth, 20);
		this.drawCarView(base);
		this.canvas.drawList(base, 0, 230, this.garageMenuIds, cursor);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Draws the upgrade screens. State 12 shows the four part icons and frames the one under
	 * cursor. States 13 and 14 list the remaining upgrades with prices, then a stat bar previewing
	 * the level after buying the row under cursor; state 14 also adds the purchase question box.
	 */
	private void drawUpgrades(Graphics base) {
		RaceCanvas canvas;
		TextFont font = (canvas = this.canvas).getFont(1);
		TileMap sprites = this.canvas.sprites;
		this.drawShowroom(base, true);
		this.drawStatusBar(base);
		if (this.screenState == 12) {
			this.drawLabel(base, (short) 134);
			this.drawSlider(base, this.partNames[cursor], true);
			for (int slot = 0; slot < 4; ++slot) {
				int iconX = this.canvas.centerX() - 57;
				sprites.drawTiles(base, this.partIcons[slot], 0, iconX + slot * 38, 60);
				if (slot == cursor) {
					sprites.drawTiles(base, 119, 0, iconX + slot * 38, 60);
				}
			}
		} else {
			this.drawLabel(base, (short) 134);
			this.drawSlider(base, this.partTitles[this.partIndex], false);
			int centerX = this.canvas.centerX();
			short[] names = this.upgradeIds[this.partIndex];
			byte[][][] labels;
			// An empty list shows the laid-out text instead, which changeState prepares from
			// message 181 on entering state 13.
			if ((labels = this.upgradePrices[this.partIndex]).length == 0) {
				this.canvas.drawText(base, font, 10, centerX, 60, 17);
			} else {
				int leftX = centerX - 94;
				int rightX = centerX + 94;
				int rowY = 80;
				for (int row = 0; row < labels.length; ++row) {
					this.canvas.sprites.drawTiles(base, 98, 0, centerX, rowY);
					this.canvas.drawText(base, names[row], this.canvas.getFont(1), leftX, rowY - 3, 36);
					this.canvas.drawText(base, labels[row], this.canvas.getFont(1), rightX, rowY - 3, 40);
					if (row == cursor) {
						this.canvas.sprites.drawTiles(base, 121, 0, centerX, rowY);
					}

					rowY += 20;
				}

				// Buying a row sets the part level to currentIndex() + 1, so the preview uses that
				// level.
				int level = this.currentIndex() + 1;
				int statY = rowY;
				int stat = this.canvas.computeCarStat(this.selectedItem, this.partIndex, level);
				this.drawStatRow(base, 0, statY, this.partNames[this.partIndex], level, stat, true);
				if (this.screenState == 14) {
					rowY += 20;
					// The box is 15 pixels per line of textCount plus 4, centred in the space
					// below the list; changeState lays that text out on entering state 14.
					int boxHeight = canvas.textCount * 15 + 4;
					int boxX = centerX - 105;
					int boxY = rowY + (this.canvas.getHeight() - rowY - 17 - boxHeight >> 1);
					base.setColor(0);
					base.fillRect(boxX - 5, boxY - 5, 220, boxHeight + 10);
					canvas.sprites.setPaletteColor(base, 14);
					base.fillRect(boxX, boxY, 210, boxHeight);
					canvas.drawText(base, font, 15, canvas.centerX(), boxY + (boxHeight >> 1), 3);
				}
			}
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Levels are drawn 65 pixels apart from y 115. The selected title uses drawTextWidth and gets
	 * a highlight frame.
	 */
	private void drawLevelList(Graphics base) {
		this.drawBackground(base);
		this.drawLabel(base, (short) 136, 55);
		RaceCanvas canvas;
		TileMap sprites = (canvas = this.canvas).sprites;
		TextFont font = canvas.getFont(1);
		int levelCount = Math.min(canvas.currentStage + 1, canvas.groupCount);

		for (int level = 0; level < levelCount; ++level) {
			sprites.drawTiles(base, canvas.getEventKindA((byte) level), 0, 41, 115 + level * 65);
			if (level == cursor) {
				canvas.drawTextWidth(0, base, this.levelTitles[level], font, 41, 115 + level * 65, 220, 6);
			} else {
				canvas.drawText(base, this.levelTitles[level], font, 41, 115 + level * 65, 6);
			}

			if (level == cursor) {
				sprites.drawTiles(base, 4, 0, 41, 115 + level * 65);
			}
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Lists the events of levelIndex and marks each completed one. Marks start 10 pixels below the
	 * list top passed to drawList and step by RaceCanvas.itemGap.
	 */
	private void drawEventList(Graphics base) {
		RaceCanvas canvas = this.canvas;
		this.drawBackground(base);
		this.drawLabel(base, (short) 136, 55);
		int textX = canvas.centerX() - 97;
		canvas.sprites.drawTiles(base, canvas.getEventKindB(this.levelIndex), 0, canvas.centerX(), 90);
		canvas.drawText(base, 137, canvas.getFont(1), textX + 30, 90, 6);
		canvas.drawList(base, 0, 115, this.levelItemIds[this.levelIndex], cursor);
		int rowY = 125;
		int markX = textX - 15;
		for (byte item = 0; item < (byte) this.levelItemIds[this.levelIndex].length; ++item) {
			if (canvas.isCompleted(this.levelIndex, item)) {
				canvas.sprites.drawTiles(base, 60, 0, markX, rowY);
			}

			rowY += RaceCanvas.itemGap;
		}

		canvas.drawOverlay(base);
	}

	/**
	 * Money bar at the bottom centre, 130 by 25 pixels, showing headerTexts.
	 */
	private void drawStatusBar(Graphics base) {
		int centerX = this.canvas.centerX();
		int bottom = this.canvas.getHeight() - 7;
		int left = centerX - 63;
		this.canvas.sprites.setPaletteColor(base, 0);
		base.fillRect(left, bottom - 25, 130, 25);
		this.canvas.drawText(base, this.headerTexts, this.canvas.getFont(1), centerX, bottom - 5, 33);
	}

	private void drawActions(Graphics base) {
		this.drawShowroom(base, false);
		this.drawLabel(base, (short) 135);
		// Centres the action list by moving its top up one item gap for each entry beyond the
		// first.
		int top = this.canvas.centerY() - (this.actionIds.length - 1) * RaceCanvas.itemGap - RaceCanvas.paddingTop - RaceCanvas.paddingBottom;
		this.canvas.drawList(base, 0, top, this.actionIds, cursor);
		this.canvas.drawOverlay(base);
	}

	private void drawCarsForSale(Graphics base) {
		this.drawShowroom(base, true);
		this.drawLabel(base, (short) 151);
		this.drawSlider(base, this.carIds[this.selectedItem], true);
		this.drawCarStats(base, true, true);
		this.drawStatusBar(base);
		// The out-of-funds image appears whenever the selected car costs more than the money held.
		if (this.canvas.money < this.canvas.getPrice(this.selectedItem)) {
			this.drawOutOfFunds(base);
		}

		this.canvas.drawOverlay(base);
	}

	private void drawSellList(Graphics base) {
		this.drawShowroom(base, true);
		this.drawLabel(base, (short) 152);
		this.drawSlider(base, this.carIds[this.selectedItem], true);
		this.drawCarStats(base, true, true);
		this.drawStatusBar(base);
		this.canvas.drawOverlay(base);
	}

	private void drawOwnedCars(Graphics base) {
		this.drawShowroom(base, true);
		this.drawLabel(base, this.actionIds[0]);
		// Arrows appear only when there is another owned car to switch to.
		boolean arrows = this.canvas.slotCount > 1;
		this.drawSlider(base, this.carIds[this.selectedItem], arrows);
		this.drawCarStats(base, false, true);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Results table: a 16-pixel header, 25 pixels per finisher and an 8-pixel footer, centred
	 * vertically. With 4 finishers on a 320-pixel screen, top = (320 - 124) >> 1 = 98. Without
	 * rankTimes, a single row shows message 190 in a box sized to it.
	 */
	private void drawRaceResults(Graphics base) {
		this.drawBackground(base);
		RaceCanvas canvas;
		TileMap sprites = (canvas = this.canvas).sprites;
		TextFont font = canvas.getFont(1);
		int[] rankTimes = this.canvas.rankTimes;
		int rows = rankTimes == null ? 1 : rankTimes.length;
		int listHeight = rows * 25;
		int innerWidth = 230;
		if (rankTimes == null) {
			innerWidth = canvas.getStringWidth(190, font) + 10;
		}

		int outerWidth = innerWidth + 10;
		int top = canvas.getHeight() - (listHeight + 16 + 8) >> 1;
		int listTop = top + 16;
		int bottom = listTop + listHeight;
		int left = this.canvas.centerX() - (innerWidth >> 1) - 5;
		int innerLeft = left + 5;
		int innerRight = innerLeft + innerWidth;
		int labelX = innerLeft + 6;
		int timeX = innerRight - 21;
		sprites.setPaletteColor(base, 0);
		base.fillRect(left, top, outerWidth, 16);
		base.fillRect(left, listTop, 5, listHeight);
		base.fillRect(innerRight, listTop, 5, listHeight);
		base.fillRect(left, bottom, outerWidth, 8);
		sprites.setPaletteColor(base, 2);
		base.fillRect(innerLeft, listTop, innerWidth, listHeight);
		if (rankTimes == null) {
			canvas.drawText(base, 190, font, this.canvas.centerX(), listTop + 3 + 6, 3);
		} else {
			canvas.drawText(base, this.counterTexts, this.canvas.getFont(1), innerRight - 2, top + 8, 10);

			for (int row = 0; row < rankTimes.length; ++row) {
				// The player's row, canvas.place, gets the highlight image.
				if (row == this.canvas.place) {
					sprites.drawTiles(base, 77, 0, left, listTop + row * 25);
				}

				int rowY = listTop + row * 25 + 3;
				canvas.drawText(base, this.slotLabels[row], font, labelX, rowY, 20);
				canvas.drawText(base, this.slotTimes[row], font, timeX, rowY, 24);
			}
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Records screen: a header with the track name and headerParts, one page of rows, and the page
	 * counter. Arrows appear only where another page exists in that direction.
	 */
	private void drawRecords(Graphics base) {
		this.drawBackground(base);
		System.out.println("renderPostRaceAwards");
		RaceCanvas canvas;
		TileMap sprites = (canvas = this.canvas).sprites;
		TextFont font = canvas.getFont(1);
		TextFont titleFont = canvas.getFont(1);
		short[] ids = this.canvas.careerRace ? multiIds : singleIds;
		// Rows on the last page: with 6 ids and 3 per page, 6 % 3 is 0, so the last page is full.
		int lastRows = ids.length % this.rowsPerPage == 0 ? this.rowsPerPage : ids.length % this.rowsPerPage;
		int rows = this.pageIndex == this.pageCount - 1 ? lastRows : this.rowsPerPage;
		int centerX = canvas.centerX();
		int labelX = centerX + sprites.getMarkerX(110, 0, 0);
		int valueX = centerX + sprites.getMarkerX(110, 0, 1);
		int labelY = 138 + sprites.getMarkerY(110, 0, 0);
		int valueY = 138 + sprites.getMarkerY(110, 0, 1);
		int rowsHeight = 30 * rows;
		int halfWidth = sprites.getSpanX(110, 0) >> 1;
		int boxWidth = halfWidth + 155;
		int pageX = labelX + boxWidth - 26 - 50;
		int pageLabelX = pageX - 26 - 10;
		int pageY = labelY + rowsHeight + 21 + 30;
		this.canvas.sprites.drawTiles(base, 64, 0, 0, 0);
		sprites.drawTiles(base, 86, 0, centerX, 84);
		sprites.setPaletteColor(base, 0);
		base.fillRect(20, 128, boxWidth, rowsHeight << 1);
		canvas.drawText(base, 104, font, centerX, 84 + sprites.getMarkerY(86, 0, 0), 17);
		int nameY = 84 + sprites.getMarkerY(86, 0, 1);
		canvas.drawText(base, canvas.getTrackId(canvas.counterIndex), titleFont, centerX, nameY, 17);
		int bonusY = 84 + sprites.getMarkerY(86, 0, 2);
		canvas.drawTextWidth(0, base, this.headerParts, font, centerX + 8, bonusY, valueX - labelX, 17);

		for (int row = 0; row < rows; ++row) {
			// index is the row's position across all pages, used for ids, highlights and
			// resultTexts.
			int index = row + this.rowsPerPage * this.pageIndex;
			sprites.drawTiles(base, this.highlights[index] ? 111 : 110, 0, centerX, 138 + 30 * row);
			canvas.drawText(base, ids[index], font, labelX, labelY + 30 * row, 20);
			canvas.drawText(base, this.resultTexts[index], font, valueX, valueY + 30 * row, 24);
		}

		canvas.drawText(base, this.pageTexts, font, pageX, pageY, 3);
		canvas.drawText(base, 113, font, pageLabelX, pageY, 10);
		if (this.pageIndex > 0) {
			sprites.drawTiles(base, 104, 0, pageX - 16, pageY);
		}

		if (this.pageIndex < this.pageCount - 1) {
			sprites.drawTiles(base, 103, 0, pageX + 16, pageY);
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Fills the records texts when state 26 is entered: page counters, header, and one value per
	 * row. In career races the first three rows are reward B, reward A and their total, and offset
	 * 3 puts the counter, wear and level rows after them. A zero value shows message 108 instead.
	 */
	private void loadScoreTexts() {
		short[] ids = this.canvas.careerRace ? multiIds : singleIds;
		this.pageIndex = 0;
		// 3 ids give 1 page and 6 give 2.
		this.pageCount = ids.length / this.rowsPerPage;
		this.pageTexts[0] = RaceCanvas.digitsOf(this.pageIndex + 1);
		this.pageTexts[2] = RaceCanvas.digitsOf(this.pageCount);
		int car = this.canvas.counterIndex;
		byte[] noneText = this.canvas.getString(108).getBytes();
		this.headerParts = new byte[][] { this.canvas.getString(31).getBytes(), RaceCanvas.textToBytes(FixedMath.toText(this.canvas.spareCounter >> 7)), this.canvas.getString(125).getBytes() };
		int counter = this.canvas.getCounter(car);
		int wear = this.canvas.getWear(car);
		int level = this.canvas.getLevel(car);
		int rewardB = this.canvas.rewardB;
		int rewardA = this.canvas.rewardA;
		int total = rewardB + rewardA;
		this.resultTexts = new byte[ids.length][][];
		int offset = 0;
		if (this.resultTexts.length > 3) {
			offset = 3;
			this.resultTexts[0] = new byte[][] { this.sepText, RaceCanvas.digitsOf(rewardB) };
			this.resultTexts[1] = new byte[][] { this.sepText, RaceCanvas.digitsOf(rewardA) };
			this.resultTexts[2] = new byte[][] { this.sepText, RaceCanvas.digitsOf(total) };
			// highlights stays parallel to ids. The reward rows are never highlighted, and the
			// last three follow the canvas's dirty flags.
			this.highlights = new boolean[] { false, false, false, this.canvas.countersDirty, this.canvas.wearsDirty, this.canvas.levelsDirty };
		} else {
			this.highlights = new boolean[] { this.canvas.countersDirty, this.canvas.wearsDirty, this.canvas.levelsDirty };
		}

		if (counter == 0) {
			this.resultTexts[0 + offset] = new byte[][] { noneText };
		} else {
			this.resultTexts[0 + offset] = RaceCanvas.formatTime(counter);
		}

		if (wear == 0) {
			this.resultTexts[1 + offset] = new byte[][] { noneText };
		} else {
			this.resultTexts[1 + offset] = RaceCanvas.formatTime(wear);
		}

		if (level == 0) {
			this.resultTexts[2 + offset] = new byte[][] { noneText };
			return;
		}

		this.resultTexts[2 + offset] = new byte[][] { this.sepText, RaceCanvas.digitsOf(level) };
	}

	/**
	 * Level-complete screen: the finished level in the upper panel and the next level below. It
	 * reads levelTitles[raceGroup + 1], so that list must hold a next level.
	 */
	private void drawLevelComplete(Graphics base) {
		this.drawBackground(base);
		RaceCanvas canvas;
		TileMap sprites = (canvas = this.canvas).sprites;
		TextFont font = canvas.getFont(1);
		TextFont titleFont = canvas.getFont(1);
		int centerX = canvas.centerX();
		int iconX = centerX - 75;
		int lowerY = canvas.getHeight() - 52;
		int lowerIconY = lowerY - 32;
		byte part = canvas.raceGroup;
		int titleY = 65 + sprites.getMarkerY(113, 0, 0);
		int messageY = 65 + sprites.getMarkerY(113, 0, 1);
		int lowerTitleY = lowerY + sprites.getMarkerY(114, 0, 0);
		sprites.drawTiles(base, 113, 0, centerX, 65);
		// Icons come from Config.iconIds at even indices, 2 * level.
		sprites.drawTiles(base, Config.iconIds[part << 1], 0, iconX, 155);
		canvas.drawText(base, 138, titleFont, centerX, titleY, 17);
		canvas.drawText(base, font, 15, centerX, messageY, 17);
		canvas.drawText(base, this.levelTitles[part], font, iconX, 155, 6);
		sprites.drawTiles(base, 114, 0, centerX, lowerY);
		sprites.drawTiles(base, Config.iconIds[part + 1 << 1], 0, iconX, lowerIconY);
		canvas.drawText(base, 140, titleFont, centerX, lowerTitleY, 17);
		canvas.drawText(base, this.levelTitles[part + 1], font, iconX, lowerIconY, 6);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Ending screen: message 208 laid out from y 35 down, message 209 anchored above the bottom,
	 * and a highlighted result line between them chosen by currentStage.
	 */
	private void drawFinale(Graphics base) {
		this.drawBackground(base);
		int boxWidth = this.canvas.getWidth() - 20;
		int boxHeight = this.canvas.getHeight() - 50;
		int boxX = (this.canvas.getWidth() >> 1) - (boxWidth >> 1);
		int boxY = (this.canvas.getHeight() >> 1) - (boxHeight >> 1);
		int textWidth = boxWidth - 10 - 10;
		TextFont font;
		int lineHeight = (font = this.canvas.getFont(1)).lineHeight + 10;
		int centerX = this.canvas.getWidth() >> 1;
		int bottomY = this.canvas.getHeight() - 25 - 5 - 5;
		this.canvas.sprites.setPaletteColor(base, 0);
		base.fillRect(boxX, boxY, boxWidth, boxHeight);
		this.canvas.sprites.setPaletteColor(base, 14);
		base.fillRect(boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10);
		this.canvas.layoutStringId(208, font, textWidth);
		this.canvas.drawText(base, font, lineHeight, centerX, 35, 17);
		int topHeight = this.canvas.textCount * lineHeight;
		this.canvas.layoutStringId(209, font, textWidth);
		this.canvas.drawText(base, font, lineHeight, centerX, bottomY, 33);
		int bottomHeight = this.canvas.textCount * lineHeight;
		// Example: height 320 gives bottomY 285. With topHeight 60 and bottomHeight 40 the gap
		// runs from 95 to 245, so resultY = 95 + (150 >> 1) = 170.
		int height = this.canvas.getHeight();
		// Centre the result line in the gap between the two message blocks.
		int resultY = 35 + topHeight + (height - (height - bottomY + bottomHeight) - (35 + topHeight) >> 1);
		this.canvas.sprites.setPaletteColor(base, 3);
		base.fillRect(15, resultY - 2, boxWidth - 10, lineHeight);
		// Stage 1 shows message 210 and stage 2 shows 211; any other stage shows 212.
		switch (this.canvas.currentStage) {
			case 1:
				this.canvas.drawText(base, 210, font, centerX, resultY, 17);
				break;
			case 2:
				this.canvas.drawText(base, 211, font, centerX, resultY, 17);
				break;
			default:
				this.canvas.drawText(base, 212, font, centerX, resultY, 17);
				break;
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Career-complete screen over the showroom view, with the message that changeState lays out
	 * for state 29.
	 */
	private void drawCareerComplete(Graphics base) {
		this.drawShowroom(base, true);
		RaceCanvas canvas;
		TileMap sprites = (canvas = this.canvas).sprites;
		TextFont font = canvas.getFont(1);
		TextFont titleFont = canvas.getFont(1);
		int centerX = canvas.centerX();
		int titleY = 6 + sprites.getMarkerY(81, 0, 0);
		int subtitleY = 6 + sprites.getMarkerY(81, 0, 1);
		int bottomY;
		int messageY = (bottomY = canvas.getHeight() - 18) + sprites.getMarkerY(80, 0, 0);
		sprites.drawTiles(base, 81, 0, centerX, 6);
		canvas.drawText(base, 138, titleFont, centerX, titleY, 17);
		canvas.drawText(base, 141, titleFont, centerX, subtitleY, 17);
		sprites.drawTiles(base, 80, 0, centerX, bottomY);
		canvas.drawText(base, font, 15, centerX, messageY, 17);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Scorecard: three count rows from rankTexts, two value rows from bonusTexts, then the slot
	 * count and a rank title chosen by canvas.level.
	 */
	private void drawScorecard(Graphics base) {
		this.drawBackground(base);
		System.out.println("renderPostRaceScorecard");
		RaceCanvas canvas;
		TileMap sprites = (canvas = this.canvas).sprites;
		TextFont font = canvas.getFont(1);
		TextFont titleFont = canvas.getFont(1);
		int centerX = canvas.centerX();
		int titleY = 65 + sprites.getMarkerY(79, 0, 0);
		int rankX = centerX + sprites.getMarkerX(79, 0, 1);
		int rankY = 65 + sprites.getMarkerY(79, 0, 1);
		int statX = centerX + sprites.getMarkerX(79, 0, 2);
		int statY = 65 + sprites.getMarkerY(79, 0, 2);
		int valueX = centerX + sprites.getMarkerX(79, 0, 3);
		int extraY = 65 + sprites.getMarkerY(79, 0, 3);
		sprites.drawTiles(base, 79, 0, centerX, 65);
		canvas.drawText(base, 143, titleFont, centerX, titleY, 17);
		for (int row = 0; row < scoreIds.length; ++row) {
			canvas.drawText(base, scoreIds[row], font, rankX, rankY + row * 20, 20);
			canvas.drawText(base, this.rankTexts[row], font, valueX, rankY + row * 20, 24);
		}

		for (int row = 0; row < statIds.length; ++row) {
			canvas.drawText(base, statIds[row], font, statX, statY + row * 20, 20);
			canvas.drawText(base, this.bonusTexts[row], font, valueX, statY + row * 20, 24);
		}

		for (int row = 0; row < extraIds.length; ++row) {
			canvas.drawText(base, extraIds[row], font, statX, extraY + row * 20, 20);
			if (row == 0) {
				canvas.drawText(base, this.bonusValues[row], font, valueX, extraY + row * 20 + (row == 1 ? 20 : 0), 24);
			} else {
				canvas.drawTextWidth(row, base, TextIds.rankTitles[canvas.level], font, valueX - 22, extraY + row * 20 + (row == 1 ? 20 : 0), 220, 24);
			}
		}

		this.canvas.drawOverlay(base);
	}

	/**
	 * Prepares the scorecard values from the canvas's race and money totals when state 30 is
	 * entered.
	 */
	private void loadAwardTexts() {
		RaceCanvas canvas = this.canvas;
		this.rankTexts = new byte[][] { RaceCanvas.digitsOf(canvas.racesOther), RaceCanvas.digitsOf(canvas.racesOtherTotal), RaceCanvas.digitsOf(canvas.winsOther) };
		this.bonusTexts = new byte[][][] { { this.sepText, RaceCanvas.digitsOf(canvas.totalMoney) }, { this.sepText, RaceCanvas.digitsOf(canvas.maxLevel()) } };
		this.bonusValues = new byte[][] { RaceCanvas.digitsOf(canvas.slotCount), { 0 } };
	}

	private void drawRaceAgain(Graphics base) {
		this.drawBackground(base);
		this.drawLabel(base, (short) 102, 60);
		int listY = this.canvas.centerY() - RaceCanvas.itemGap - RaceCanvas.paddingTop - RaceCanvas.paddingBottom;
		this.canvas.drawList(base, 0, listY, this.raceAgainIds, cursor);
		// The prompt is drawn 23 pixels above the centred race-again list.
		int labelY = listY - 23;
		RaceCanvas canvas;
		(canvas = this.canvas).sprites.drawTiles(base, 112, 0, canvas.centerX(), labelY);
		canvas.drawText(base, 121, canvas.getFont(1), canvas.centerX(), labelY, 3);
		this.canvas.drawOverlay(base);
	}

	/**
	 * Draws a dialog box scaled to 41123/65536 of the screen height and 58089/65536 of the width,
	 * so a 240 by 320 screen gives 212 by 200. A black frame (16-pixel top, 5-pixel sides, 8-pixel
	 * bottom) surrounds a palette-14 fill. The title goes in the top bar and the laid-out message
	 * in the middle.
	 */
	private void drawDialog(Graphics base, int msgId) {
		TileMap sprites = this.canvas.sprites;
		int boxHeight = this.canvas.getHeight() * 41123 >> 16;
		int boxWidth = this.canvas.getWidth() * 58089 >> 16;
		int top = this.canvas.getHeight() - boxHeight >> 1;
		int innerTop = top + 16;
		int innerHeight = boxHeight - 16 - 8;
		int left = this.canvas.getWidth() - boxWidth >> 1;
		int innerLeft = left + 5;
		int innerWidth = boxWidth - 10;
		int titleX = innerLeft + 2;
		int titleY = top + 8;
		int messageX = innerLeft + (innerWidth >> 1);
		int messageY = innerTop + (innerHeight >> 1);
		sprites.setPaletteColor(base, 0);
		base.fillRect(left, top, boxWidth, 16);
		base.fillRect(left, innerTop, 5, innerHeight);
		base.fillRect(innerLeft + innerWidth, innerTop, 5, innerHeight);
		base.fillRect(left, innerTop + innerHeight, boxWidth, 8);
		sprites.setPaletteColor(base, 14);
		base.fillRect(innerLeft, innerTop, innerWidth, innerHeight);
		this.canvas.drawText(base, msgId, this.canvas.getFont(1), titleX, titleY, 6);
		this.canvas.drawText(base, this.canvas.getFont(1), 15, messageX, messageY, 3);
		this.canvas.drawOverlay(base);
	}

	/**
	 * A queued state is applied on the first call after the fade-out has finished, together with
	 * the fade-in, and that call's input is dropped. Input is also ignored while any fade runs.
	 */
	public final void handleInput(int keys, int action) {
		if (this.canvas.isFadeDone() && this.queuedState != -1) {
			this.changeState(this.queuedState);
			this.canvas.startFadeIn();
			this.queuedState = -1;
			return;
		}

		if (this.canvas.isFading()) {
			return;
		}

		switch (this.screenState) {
			case 0:
			case 8:
				this.handleLanguageMenu(keys, action);
				return;
			case 1:
				this.handleSoundPrompt(keys, action);
				return;
			// Splash and title ignore keys; tick moves them on.
			case 2:
				return;
			case 3:
				return;
			case 4:
				if (this.awaitingConfirm) {
					this.handleNewCareerConfirm(keys, action);
					return;
				}
				this.handleMainMenu(keys, action);
				return;
			case 5:
				this.handleCarList(keys, action);
				return;
			case 6:
				this.handleTrackList(keys, action);
				return;
			case 7:
				this.handleSettings(keys, action);
				return;
			case 9:
			case 10:
				this.handleTextScreen(keys, action);
				return;
			case 11:
				this.handleGarage(keys, action);
				return;
			case 12:
				this.handleTuner(keys, action);
				return;
			case 13:
				this.handleUpgradeList(keys, action);
				return;
			case 14:
				this.handleBuyUpgrade(keys, action);
				return;
			case 15:
				this.handleLevelList(keys, action);
				return;
			case 16:
				this.handleEventList(keys, action);
				return;
			case 17:
				this.handleActions(keys, action);
				return;
			case 18:
				this.handleOwnedCars(keys, action);
				return;
			case 19:
			case 21:
				this.handleCarsForSale(keys, action);
				return;
			case 20:
			case 22:
				this.handleBuyConfirm(keys, action);
				return;
			case 23:
				this.handleSellList(keys, action);
				return;
			case 24:
				this.handleSellConfirm(keys, action);
				return;
			case 25:
				this.handleRaceResults(keys, action);
				return;
			case 26:
				this.handleRecords(keys, action);
				return;
			case 27:
				this.handleLevelComplete(keys, action);
				return;
			case 28:
				this.handleFinale(keys, action);
				return;
			case 29:
				this.handleCareerComplete(keys, action);
				return;
			case 30:
				this.handleScorecard(keys, action);
				return;
			case 31:
				this.handleRaceAgain(keys, action);
				return;
			case 35:
				this.handleExitConfirm(keys, action);
				break;
			case 36:
				this.handleResetConfirm(keys, action);
				return;
			default:
				break;
		}
	}

	/**
	 * Select loads the chosen locale, saves it and reruns loadStrings. It then returns to settings
	 * when opened from there (state 8), or continues to the sound prompt on a first run. Back only
	 * acts when opened from settings.
	 */
	private void handleLanguageMenu(int mode, int input) {
		switch (this.navigate(mode, input, this.languageIds.length, 0)) {
			case 1:
				this.canvas.loadLocale(cursor);
				this.canvas.saveSettings();
				this.loadStrings();
				if (this.screenState == 8) {
					this.changeState((byte) 7);
					return;
				}
				this.changeState((byte) 1);
				return;
			case 2:
				if (this.screenState == 8) {
					this.changeState((byte) 7);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Inputs 9 and 10 turn sound on and off. Either way, the splash follows after a fade.
	 */
	private void handleSoundPrompt(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			this.canvas.setSoundOn(true);
			this.buildToggleIcons();
			this.queueChange((byte) 2);
			return;
		}

		if (input == 10) {
			this.canvas.clearBrake();
			this.canvas.setSoundOn(false);
			this.buildToggleIcons();
			this.queueChange((byte) 2);
		}
	}

	/**
	 * Select acts on the id under cursor rather than its position, because the list length varies.
	 * Back opens the exit prompt at once, without a fade.
	 */
	private void handleMainMenu(int mode, int input) {
		switch (this.navigate(mode, input, this.mainMenuIds.length, 0)) {
			case 1:
				switch (this.mainMenuIds[cursor]) {
					case 1:
						this.canvas.stopSound();
						break;
					case 32:
						this.queueChange((byte) 5);
						break;
					case 33:
						this.queueChange((byte) 11);
						break;
					case 34:
						// When a save exists, a new career first asks for confirmation, which the
						// main menu state shows as a dialog.
						if (this.canvas.hasSave) {
							this.confirmNewCareer();
							break;
						}
						this.queueChange((byte) 19);
						break;
					case 35:
						this.queueChange((byte) 7);
						break;
					case 37:
						this.queueChange((byte) 10);
						break;
					case 38:
						this.queueChange((byte) 9);
						break;
					default:
						break;
				}
				return;
			case 2:
				this.changeState((byte) 35);
				break;
			default:
				break;
		}
	}

	/**
	 * Continue from the results. Race mode 1 skips the records and routes on; a pending result
	 * returns to the garage or main menu; otherwise the records screen follows.
	 */
	private void handleRaceResults(int mode, int input) {
		if ((mode & 0x1020) != 0 || input == 2) {
			System.out.println("Next 1");
			this.canvas.clearBrake();
			this.canvas.consumeKey(4128);
			this.canvas.sound.play(8);
			if (this.canvas.raceMode == 1) {
				System.out.println("lolo 1");
				this.routeAfterRace();
				System.out.println("lolo 2");
				return;
			}

			if (this.canvas.resultPending) {
				if (this.canvas.careerRace) {
					this.queueChange((byte) 11);
					return;
				}
				this.queueChange((byte) 4);
				return;
			}

			System.out.println("lolo 3");
			this.queueChange((byte) 26);
			System.out.println("lolo 4");
		}
	}

	/**
	 * Restarting (23) reuses counterIndex as lastSelection and goes through the pre-race fade of
	 * state 32. Leaving returns to the event list in career races, and to the main menu otherwise.
	 */
	private void handleRaceAgain(int mode, int input) {
		if (this.navigate(mode, input, this.raceAgainIds.length, 0) == 1) {
			if (this.raceAgainIds[cursor] == 23) {
				this.canvas.clearBrake();
				this.lastSelection = (byte) this.canvas.counterIndex;
				this.canvas.sound.play(8);
				this.queueChange((byte) 32);
				return;
			}

			this.canvas.clearBrake();
			this.canvas.sound.play(7);
			if (this.canvas.careerRace) {
				this.returnToEvents();
				return;
			}
			this.queueChange((byte) 4);
		}
	}

	/**
	 * Yes exits; no or back returns to the main menu without a fade.
	 */
	private void handleExitConfirm(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			this.canvas.requestExit();
			return;
		}

		if (input == 10 || input == 3) {
			this.canvas.clearBrake();
			this.changeState((byte) 4);
		}
	}

	/**
	 * The paging masks move one page while one is left in that direction. At the first or last
	 * page, the key falls through to the continue test. Continue routes on after the race, and
	 * back (input 3) returns to the results.
	 */
	private void handleRecords(int mode, int input) {
		if ((mode & 0x8010) != 0 && this.pageIndex > 0) {
			this.canvas.consumeKey(32784);
			--this.pageIndex;
			this.pageTexts[0] = RaceCanvas.digitsOf(this.pageIndex + 1);
			return;
		}

		if ((mode & 0x10040) != 0 && this.pageIndex < this.pageCount - 1) {
			this.canvas.consumeKey(65600);
			++this.pageIndex;
			this.pageTexts[0] = RaceCanvas.digitsOf(this.pageIndex + 1);
			return;
		}

		if ((mode & 0x1020) == 0 && input != 2) {
			if (input == 3) {
				this.canvas.clearBrake();
				this.canvas.sound.play(7);
				this.queueChange((byte) 25);
			}
			return;
		}

		System.out.println("Next 2");
		this.canvas.clearBrake();
		this.canvas.consumeKey(4128);
		this.canvas.sound.play(8);
		this.routeAfterRace();
	}

	/**
	 * After a level, the finale follows when canvas.raceComplete is set; otherwise the garage
	 * does.
	 */
	private void handleLevelComplete(int mode, int input) {
		if ((mode & 0x1020) != 0 || input == 4) {
			this.canvas.clearBrake();
			this.canvas.consumeKey(4128);
			if (this.canvas.raceComplete) {
				this.queueChange((byte) 28);
				return;
			}
			this.queueChange((byte) 11);
		}
	}

	/**
	 * After the finale, the scorecard follows once the last stage is reached; otherwise the garage
	 * does.
	 */
	private void handleFinale(int mode, int input) {
		if ((mode & 0x1020) != 0 || input == 4) {
			this.canvas.clearBrake();
			this.canvas.consumeKey(4128);
			if (this.canvas.currentStage == this.canvas.groupCount) {
				this.queueChange((byte) 30);
				return;
			}
			this.queueChange((byte) 11);
		}
	}

	private void handleCareerComplete(int mode, int input) {
		if ((mode & 0x1020) != 0 || input == 4) {
			this.canvas.clearBrake();
			this.canvas.consumeKey(4128);
			if (this.canvas.raceComplete) {
				this.queueChange((byte) 28);
				return;
			}
			this.queueChange((byte) 30);
		}
	}

	private void handleScorecard(int mode, int input) {
		if ((mode & 0x1020) != 0 || input == 4) {
			this.canvas.clearBrake();
			this.canvas.consumeKey(4128);
			this.queueChange((byte) 11);
		}
	}

	/**
	 * Switches the main menu into its dialog with a flag rather than a state change, laying out
	 * message 147 and changing the soft keys. cancelNewCareer undoes both.
	 */
	private void confirmNewCareer() {
		this.awaitingConfirm = true;
		this.canvas.layoutStringId(147, this.canvas.getFont(1), 200);
		this.canvas.setScreen(10, 9);
	}

	private void cancelNewCareer() {
		this.awaitingConfirm = false;
		this.canvas.setScreen(7, 6);
	}

	/**
	 * Yes starts a new career (state 19); no or back returns to the menu list.
	 */
	private void handleNewCareerConfirm(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			this.canvas.sound.play(8);
			this.queueChange((byte) 19);
			return;
		}

		if (input == 10 || input == 3) {
			this.canvas.clearBrake();
			this.canvas.sound.play(7);
			this.cancelNewCareer();
		}
	}

	// Returns 1 on select, 2 on back, 3 when the cursor moved, 4 on toggle and 0 otherwise.
	private byte navigate(int mode, int input, int items, int flags) {
		// Select is tested before every other key. Its 0x1020 mask is the same value consumed as
		// 4128.
		if ((mode & 0x1020) != 0 || input == 6 || input == 9 || input == 2) {
			this.canvas.clearBrake();
			this.canvas.consumeKey(4128);
			this.canvas.sound.play(8);
			System.out.println("Next 4");
			return 1;
		}

		if (input == 3 || input == 10 || input == 7) {
			this.canvas.clearBrake();
			this.canvas.sound.play(7);
			return 2;
		}

		// Flag bit 1 swaps which key masks step the cursor, and the other pair becomes the toggle
		// mask, which is exactly their union: 24836 is 16640 | 8196, and 98384 is 65600 | 32784.
		int nextMask = (flags & 1) != 0 ? 65600 : 16640;
		int prevMask = (flags & 1) != 0 ? 32784 : 8196;
		int selectMask = (flags & 1) != 0 ? 24836 : 98384;
		boolean next = (mode & nextMask) != 0;
		boolean previous = (mode & prevMask) != 0;
		boolean select = (mode & selectMask) != 0;
		if (next) {
			this.canvas.consumeKey(nextMask);
			// Flag bit 2 clamps at the ends; without it the cursor wraps. With 0 items and no
			// clamp, stepping forward wraps to 0 but stepping back gives -1, which
			// handleUpgradeList resets.
			if (++cursor >= items) {
				if ((flags & 2) != 0) {
					cursor = (byte) (items - 1);
				} else {
					cursor = 0;
				}
			}

			this.canvas.sound.play(10);
			return 3;
		}

		if (previous) {
			this.canvas.consumeKey(prevMask);
			if (--cursor < 0) {
				if ((flags & 2) != 0) {
					cursor = 0;
				} else {
					cursor = (byte) (items - 1);
				}
			}

			this.canvas.sound.play(10);
			return 3;
		}

		if (select) {
			this.canvas.consumeKey(selectMask);
			this.canvas.sound.play(9);
			return 4;
		}

		return 0;
	}

	/**
	 * Moving the cursor previews that car at once. Select goes to the track list, and leaving
	 * state 5 stores cursor as the current car.
	 */
	private void handleCarList(int mode, int input) {
		switch (this.navigate(mode, input, this.canvas.getCarCount(), 1)) {
			case 1:
				this.queueChange((byte) 6);
				return;
			case 2:
				this.queueChange((byte) 4);
				return;
			case 3:
				this.selectItem((short) cursor);
				break;
			default:
				break;
		}
	}

	/**
	 * Clamped list. Select sets up a single race on the index-th unlocked track, with no level or
	 * event, takes raceMode from the event item found for it, and starts the pre-race fade.
	 */
	private void handleTrackList(int mode, int input) {
		switch (this.navigate(mode, input, this.canvas.countUnlockedTracks(), 2)) {
			case 1:
				this.canvas.menuState = 3;
				this.canvas.setRaceConfig(false, (byte) -1, (byte) -1);
				byte track = this.canvas.findUnlockedTrack(cursor);
				this.canvas.counterIndex = track;
				this.canvas.raceMode = (byte) this.canvas.findEventItem(track);
				this.lastSelection = track;
				this.queueChange((byte) 32);
				return;
			case 2:
				this.queueChange((byte) 5);
				break;
			default:
				break;
		}
	}

	/**
	 * Select opens the reset prompt (200) or the language menu (3). Toggle flips sound (91) or
	 * hints (93), refreshes the icons and saves at once. Selecting a toggle row does nothing.
	 */
	private void handleSettings(int mode, int input) {
		switch (this.navigate(mode, input, this.optionIds.length, 0)) {
			case 1: {
				short option;
				if ((option = this.optionIds[cursor]) == 200) {
					this.changeState((byte) 36);
					return;
				}
				if (option == 3) {
					this.changeState((byte) 8);
					return;
				}
				break;
			}
			case 2:
				this.queueChange((byte) 4);
				break;
			case 4: {
				short option;
				if ((option = this.optionIds[cursor]) == 91) {
					this.canvas.setSoundOn(!this.canvas.soundOn);
					this.canvas.sound.play(8);
				} else if (option == 93) {
					this.canvas.hintsOn = !this.canvas.hintsOn;
				}
				this.buildToggleIcons();
				this.canvas.saveSettings();
				return;
			}
			default:
				break;
		}
	}

	private void handleResetConfirm(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			this.canvas.resetCounters();
			this.queueChange((byte) 4);
			return;
		}

		if (input == 10 || input == 3) {
			this.canvas.clearBrake();
			this.changeState((byte) 7);
			// Set after changeState, because entering state 7 resets cursor to 0.
			cursor = 3;
		}
	}

	/**
	 * Paging is left to the canvas; only input 3 leaves, back to the main menu.
	 */
	private void handleTextScreen(int mode, int input) {
		this.canvas.handleNavigation(mode, input);
		if (input == 3) {
			this.canvas.clearBrake();
			this.canvas.sound.play(7);
			this.queueChange((byte) 4);
		}
	}

	private void handleGarage(int mode, int input) {
		switch (this.navigate(mode, input, this.garageMenuIds.length, 0)) {
			case 1:
				switch (this.garageMenuIds[cursor]) {
					case 134:
						this.queueChange((byte) 12);
						break;
					case 135:
						this.queueChange((byte) 17);
						break;
					case 136:
						this.queueChange((byte) 15);
						break;
					case 144:
						this.queueChange((byte) 4);
						break;
					default:
						break;
				}
				return;
			case 2:
				this.queueChange((byte) 4);
				break;
			default:
				break;
		}
	}

	/**
	 * Tuner over the parts. Select enters the list for the part under cursor without a fade, and
	 * changeState copies cursor into partIndex.
	 */
	private void handleTuner(int mode, int input) {
		switch (this.navigate(mode, input, this.partNames.length, 1)) {
			case 1:
				this.changeState((byte) 13);
				return;
			case 2:
				this.queueChange((byte) 11);
				break;
			default:
				break;
		}
	}

	private void handleUpgradeList(int mode, int input) {
		// navigate runs before the empty check, so its key handling still happens. With no rows,
		// the reset then puts cursor back to 0.
		byte result = this.navigate(mode, input, this.upgradeIds[this.partIndex].length, 0);
		if (this.upgradeIds[this.partIndex].length == 0) {
			cursor = 0;
		}

		switch (result) {
			case 1:
				// Only an affordable row opens the purchase prompt; otherwise select does nothing.
				if (this.upgradeIds[this.partIndex].length != 0) {
					int index = this.currentIndex();
					int cost = this.canvas.partCosts[this.partIndex][index];
					if (this.canvas.money >= cost) {
						this.changeState((byte) 14);
						return;
					}
				}
				break;
			case 2:
				this.changeState((byte) 12);
				break;
			default:
				break;
		}
	}

	/**
	 * Yes installs the row under cursor by setting the part level to its full-table index plus 1,
	 * then returns to the list, which is rebuilt from the new level. No also returns to the list.
	 */
	private void handleBuyUpgrade(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			byte level = (byte) (this.currentIndex() + 1);
			this.canvas.setCarPart(this.canvas.currentCar, this.partIndex, level);
			this.canvas.sound.play(8);
			this.changeState((byte) 13);
			return;
		}

		if (input == 10) {
			this.canvas.clearBrake();
			this.canvas.sound.play(7);
			this.changeState((byte) 13);
		}
	}

	private void handleLevelList(int mode, int input) {
		// The bound matches the level count built in loadMenuData.
		switch (this.navigate(mode, input, Math.min(this.canvas.currentStage + 1, this.canvas.groupCount), 0)) {
			case 1:
				this.queueChange((byte) 16);
				return;
			case 2:
				this.queueChange((byte) 11);
				break;
			default:
				break;
		}
	}

	/**
	 * Select stores getEventGroup's result in lastSelection and counterIndex, sets raceMode and a
	 * career race config for this level and row, then starts the pre-race fade. Back returns to
	 * the level list.
	 */
	private void handleEventList(int mode, int input) {
		switch (this.navigate(mode, input, this.levelItemIds[this.levelIndex].length, 0)) {
			case 1:
				this.lastSelection = this.canvas.getEventGroup(this.levelIndex, cursor);
				this.canvas.counterIndex = this.lastSelection;
				this.canvas.raceMode = this.canvas.getEventItem(this.levelIndex, cursor);
				this.canvas.menuState = 3;
				this.canvas.setRaceConfig(true, this.levelIndex, cursor);
				this.queueChange((byte) 32);
				return;
			case 2:
				this.queueChange((byte) 15);
				break;
			default:
				break;
		}
	}

	/**
	 * Actions are matched by id, and 154 is handled the same as 153.
	 */
	private void handleActions(int mode, int input) {
		switch (this.navigate(mode, input, this.actionIds.length, 0)) {
			case 1:
				switch (this.actionIds[cursor]) {
					case 152:
						this.queueChange((byte) 23);
						break;
					case 153:
					case 154:
						this.queueChange((byte) 18);
						break;
					case 155:
						this.queueChange((byte) 21);
						break;
					default:
						break;
				}
				return;
			case 2:
				this.queueChange((byte) 11);
				break;
			default:
				break;
		}
	}

	/**
	 * The cursor runs over buyable cars in getSlotOrder order, and each move previews the car and
	 * refreshes its price. Select opens the confirm dialog only when the car is affordable. Back
	 * from a new career (19) rebuilds the main menu first.
	 */
	private void handleCarsForSale(int mode, int input) {
		switch (this.navigate(mode, input, this.canvas.getCarCount() - this.canvas.slotCount, 1)) {
			case 1:
				if (this.canvas.money >= this.canvas.getPrice(this.selectedItem)) {
					this.changeState(this.screenState == 21 ? (byte) 22 : (byte) 20);
					return;
				}
				break;
			case 2:
				if (this.screenState == 19) {
					this.buildItemIds();
					this.queueChange((byte) 4);
					return;
				}
				this.queueChange((byte) 17);
				return;
			case 3:
				this.selectItem((short) this.canvas.getSlotOrder(cursor));
				this.extraTexts[1] = RaceCanvas.digitsOf(this.canvas.getPrice(this.selectedItem));
				break;
			default:
				break;
		}
	}

	/**
	 * Buys the car under cursor if it is still affordable. On a new career (20), the save flag is
	 * set and texts and tracks are refreshed first. With more than one car owned afterwards, the
	 * owned list follows; with only this car, it becomes pendingCar and the garage opens.
	 * Declining returns to the matching list, which keeps its cursor.
	 */
	private void handleBuyConfirm(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			if (this.canvas.money >= this.canvas.getPrice(this.selectedItem)) {
				if (this.screenState == 20) {
					this.canvas.hasSave = true;
					this.loadStrings();
					this.loadTrackIds();
				}

				byte car = this.canvas.getSlotOrder(cursor);
				this.canvas.buyCar(car);
				this.buildItemIds();
				this.buildLists();
				if (this.canvas.slotCount > 1) {
					this.queueChange((byte) 18);
					return;
				}
				this.canvas.pendingCar = car;
				this.queueChange((byte) 11);
				return;
			}
		} else if (input == 10 || input == 3) {
			this.canvas.clearBrake();
			this.changeState(this.screenState == 22 ? (byte) 21 : (byte) 19);
		}
	}

	/**
	 * The cursor runs over owned cars, and each move previews the car and its sell value.
	 */
	private void handleSellList(int mode, int input) {
		switch (this.navigate(mode, input, this.canvas.slotCount, 1)) {
			case 1:
				this.changeState((byte) 24);
				return;
			case 2:
				this.queueChange((byte) 17);
				return;
			case 3:
				this.selectItem((short) this.canvas.getSlotCar(cursor));
				this.extraTexts[1] = RaceCanvas.digitsOf(this.canvas.computeSellValue(this.selectedItem));
				break;
			default:
				break;
		}
	}

	/**
	 * Sells the car under cursor and rebuilds the lists. With more than one car left, the owned
	 * list follows. Otherwise the remaining car becomes pendingCar and the actions screen follows.
	 */
	private void handleSellConfirm(int mode, int input) {
		if (input == 9) {
			this.canvas.clearBrake();
			byte car = this.canvas.getSlotCar(cursor);
			this.canvas.sellCar(car);
			this.buildLists();
			if (this.canvas.slotCount > 1) {
				this.queueChange((byte) 18);
				return;
			}
			this.canvas.pendingCar = this.canvas.getSlotCar((byte) 0);
			this.queueChange((byte) 17);
			return;
		}

		if (input == 10 || input == 3) {
			this.canvas.clearBrake();
			this.changeState((byte) 23);
		}
	}

	/**
	 * Select makes the car under cursor pendingCar and returns to the actions screen. Moving
	 * previews a car only when more than one is owned.
	 */
	private void handleOwnedCars(int mode, int input) {
		switch (this.navigate(mode, input, this.canvas.slotCount, 1)) {
			case 1:
				if (this.actionIds[0] != 154) {
					this.canvas.pendingCar = this.canvas.getSlotCar(cursor);
					this.queueChange((byte) 17);
					return;
				}
				break;
			case 2:
				this.queueChange((byte) 17);
				return;
			case 3:
				if (this.canvas.slotCount != 1) {
					this.selectItem((short) this.canvas.getSlotCar(cursor));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The latest call wins, since queuedState is overwritten. A fade-out already under way is not
	 * restarted.
	 */
	private void queueChange(byte state) {
		this.queuedState = state;
		if (!this.canvas.isFadingOut()) {
			this.canvas.startFadeOut();
		}
	}

	/**
	 * Runs entry setup for newState, then stores it; entry code reads screenState to learn the
	 * previous screen. Entering the current state again is ignored, so its setup never re-runs.
	 * Input and brake are cleared last, so keys pressed on the old screen do not reach the new
	 * one.
	 */
	private void changeState(byte newState) {
		if (this.screenState == newState) {
			return;
		}

		// Leaving the car list commits the browsed car as the current car.
		if (this.screenState == 5) {
			this.canvas.currentCar = cursor;
		}

		// Leaving the splash marks the intro as done, which load checks next time to skip the
		// first-run screens.
		if (this.screenState == 2) {
			this.canvas.loaded = true;
		}

		if (contains(newState, SEPARATORS)) {
			this.headerTexts[2] = RaceCanvas.digitsOf(this.canvas.money);
		}

		this.canvas.clearAnims();
		switch (newState) {
			case 0:
				this.canvas.setScreen(0, 6);
				cursor = 0;
				break;
			case 1:
				this.canvas.setScreen(10, 9);
				break;
			case 2:
				// The splash lasts 3000 ms, then tick queues the title.
				this.stateTimer = 3000;
				this.canvas.setScreen(0, 0);
				break;
			case 3:
				this.stateTimer = 2000;
				this.canvas.setScreen(0, 0);
				break;
			case 4:
				this.awaitingConfirm = false;
				cursor = 0;
				this.canvas.setScreen(7, 6);
				break;
			case 5:
			case 6:
				this.canvas.setScreen(3, 6);
				// The car list starts on the current car. The track list starts at the top, with
				// two cells activated.
				if (newState == 5) {
					cursor = (byte) this.canvas.currentCar;
					this.resetScene();
				} else {
					cursor = 0;
					this.canvas.sprites.activateCell(59, true, true);
					this.canvas.sprites.activateCell(58, true, true);
				}

				this.heading = 1966080;
				break;
			case 7:
				cursor = 0;
				this.canvas.setScreen(3, 0);
				break;
			case 8:
				cursor = this.canvas.locale;
				this.canvas.setScreen(3, 6);
				break;
			case 9:
				this.canvas.initAboutPages();
				this.canvas.setScreen(3, 0);
				break;
			case 10:
				this.canvas.initHelpPages();
				this.canvas.setScreen(3, 0);
				break;
			case 11:
				cursor = 0;
				// The garage shows pendingCar: it becomes currentCar, the scene is reset and the
				// car is previewed.
				if (this.canvas.currentCar != this.canvas.pendingCar) {
					this.canvas.currentCar = this.canvas.pendingCar;
				}

				this.resetScene();
				this.previewCar(this.canvas.pendingCar);
				this.canvas.setScreen(3, 6);
				break;
			case 12:
				cursor = 0;
				// Coming back from the upgrade list restores the part under cursor. Arriving from
				// elsewhere previews pendingCar.
				if (this.screenState == 13) {
					cursor = this.partIndex;
				} else {
					this.canvas.currentCar = this.canvas.pendingCar;
					this.previewCar(this.canvas.pendingCar);
				}

				this.resetScene();
				this.canvas.setScreen(3, 2);
				break;
			case 13: {
				// Upgrades are rebuilt on every entry, so a purchase made in state 14 shortens the
				// list. cursor is kept only when returning from 14 and still in range.
				this.loadUpgrades();
				// Coming from the tuner, the part under cursor becomes partIndex.
				if (this.screenState == 12) {
					this.partIndex = cursor;
				}

				if (this.screenState != 14 || cursor >= this.upgradeIds[this.partIndex].length) {
					cursor = 0;
				}

				int rightKey = 6;
				// An empty list sets the second setScreen argument to 0 and lays out message 181,
				// which drawUpgrades shows.
				if (this.upgradeIds[this.partIndex].length == 0) {
					rightKey = 0;
					this.canvas.layoutStringId(181, this.canvas.getFont(1), this.canvas.getWidth() - 10);
				}

				this.canvas.setScreen(3, rightKey);
				break;
			}
			case 14:
				this.canvas.layoutStringId(159, this.canvas.getFont(1), 200);
				this.canvas.setScreen(10, 9);
				break;
			case 15:
				cursor = 0;
				this.levelIndex = 0;
				this.canvas.setScreen(3, 6);
				break;
			case 16:
				// The level picked in state 15 is still in cursor here, so it must be copied
				// before cursor is reset.
				this.levelIndex = cursor;
				cursor = 0;
				this.canvas.setScreen(3, 6);
				break;
			case 17:
				this.canvas.setScreen(3, 6);
				cursor = 0;
				this.previewCar(this.canvas.pendingCar);
				this.resetScene();
				break;
			case 18:
				if (this.actionIds[0] == 154) {
					this.canvas.setScreen(3, 0);
				} else {
					this.canvas.setScreen(3, 6);
				}

				cursor = 0;
				// Places cursor on the slot holding pendingCar; if no slot holds it, cursor stays
				// 0.
				for (byte slot = 0; slot < this.canvas.slotCount; ++slot) {
					if (this.canvas.getSlotCar(slot) == this.canvas.pendingCar) {
						cursor = slot;
					}
				}

				this.previewCar(this.canvas.pendingCar);
				break;
			case 19:
				// A new career resets the game data, then refreshes the money text and lists
				// before the shared buy-list setup.
				this.canvas.resetGameData();
				this.headerTexts[2] = RaceCanvas.digitsOf(this.canvas.money);
				this.buildLists();
				// falls through to the shared buy list setup
			case 21:
				this.canvas.setScreen(3, 6);
				// Coming back from a declined purchase (20 or 22) keeps the cursor and preview.
				// Otherwise the list starts at the first buyable car and shows its price.
				if (this.screenState != 22 && this.screenState != 20) {
					cursor = 0;
					this.previewCar(this.canvas.getSlotOrder(cursor));
					this.extraTexts[1] = RaceCanvas.digitsOf(this.canvas.getPrice(this.selectedItem));
				}
				break;
			case 20:
			case 22:
				this.canvas.setScreen(10, 9);
				this.canvas.layoutStringId(157, this.canvas.getFont(1), 200);
				break;
			case 23:
				this.canvas.setScreen(3, 6);
				if (this.screenState != 24) {
					cursor = 0;
					this.previewCar(this.canvas.getSlotCar(cursor));
					this.extraTexts[1] = RaceCanvas.digitsOf(this.canvas.computeSellValue(this.selectedItem));
				}
				break;
			case 24:
				this.canvas.setScreen(10, 9);
				this.canvas.layoutStringId(158, this.canvas.getFont(1), 200);
				break;
			case 25:
				// Fills the results texts from rankTimes, reusing byte arrays through writeDigits
				// where they already exist.
				if (this.canvas.rankTimes != null) {
					int[] rankTimes = this.canvas.rankTimes;
					if (this.counterTexts[1] == this.emptyText) {
						this.counterTexts[1] = RaceCanvas.digitsOf(this.canvas.place + 1);
					} else {
						RaceCanvas.writeDigits(this.canvas.place + 1, this.counterTexts[1]);
					}

					if (this.counterTexts[3] == this.emptyText) {
						this.counterTexts[3] = RaceCanvas.digitsOf(rankTimes.length);
					} else {
						RaceCanvas.writeDigits(rankTimes.length, this.counterTexts[3]);
					}

					if (this.slotLabels == null || this.slotLabels.length < rankTimes.length) {
						this.slotLabels = new byte[rankTimes.length][][];
					}

					if (this.slotTimes == null || this.slotTimes.length < rankTimes.length) {
						this.slotTimes = new byte[rankTimes.length][][];
					}

					for (int slot = 0; slot < rankTimes.length; ++slot) {
						this.slotLabels[slot] = new byte[2][];
						this.slotLabels[slot][0] = this.canvas.getString(122).getBytes();
						if (this.slotLabels[slot][1] == null) {
							this.slotLabels[slot][1] = RaceCanvas.digitsOf(slot + 1);
						} else {
							RaceCanvas.writeDigits(slot + 1, this.slotLabels[slot][1]);
						}

						if (this.slotTimes[slot] == null) {
							this.slotTimes[slot] = new byte[3][];
						}

						// rankTimes hold 16.16 seconds. For example, 83.5 s is 5472256, giving 83
						// whole seconds and 1 minute, with a remainder of 1540096, which is 23.5
						// in 16.16 form.
						int minutes = (rankTimes[slot] >> 16) / 60;
						byte[] seconds = RaceCanvas.textToBytes(FixedMath.toText(rankTimes[slot] - (minutes * 60 << 16)));
						if (minutes > 0) {
							if (this.slotTimes[slot][0] != null && this.slotTimes[slot][0] != RaceCanvas.emptyBytes) {
								RaceCanvas.writeDigits(minutes, this.slotTimes[slot][0]);
							} else {
								this.slotTimes[slot][0] = RaceCanvas.digitsOf(minutes);
							}

							// The separator is chosen by the length of the seconds text.
							if (seconds.length < 7) {
								this.slotTimes[slot][1] = RaceCanvas.secondSeparator;
							} else {
								this.slotTimes[slot][1] = RaceCanvas.minuteSeparator;
							}
						} else {
							this.slotTimes[slot][0] = RaceCanvas.emptyBytes;
							this.slotTimes[slot][1] = RaceCanvas.emptyBytes;
						}

						this.slotTimes[slot][2] = seconds;
					}
				}
				this.canvas.setScreen(0, 2);
				break;
			case 26:
				this.loadScoreTexts();
				this.canvas.setScreen(3, 2);
				break;
			case 27:
				this.canvas.layoutStringId(139, this.canvas.getFont(1), 240);
				this.canvas.setScreen(0, 4);
				break;
			case 29: {
				boolean reset = false;
				// The model is reset when the car changed, or when none is loaded or loading.
				if (this.canvas.currentCar != this.canvas.pendingCar) {
					this.canvas.currentCar = this.canvas.pendingCar;
					reset = true;
				} else if (!this.canvas.sceneReady && !this.canvas.carLoading) {
					reset = true;
				}

				if (reset) {
					this.resetScene();
				}

				this.previewCar(this.canvas.pendingCar);
				this.canvas.layoutStringId(142, this.canvas.getFont(1), 240);
				this.canvas.setScreen(0, 4);
				break;
			}
			case 30:
				this.loadAwardTexts();
				this.canvas.setScreen(0, 4);
				break;
			case 31:
				cursor = 0;
				this.canvas.setScreen(0, 6);
				break;
			case 32:
				this.canvas.setScreen(0, 0);
				break;
			case 33:
				this.canvas.setScreen(0, 0);
				// A set pendingAction switches scene; -1 resumes the game.
				if (this.pendingAction == -1) {
					this.canvas.resumeGame();
					break;
				}
				this.canvas.switchScene(this.pendingAction);
				break;
			case 34: {
				// The tip text wraps at 55706/65536 of the width, about 85%, which is 204 pixels
				// on a 240-pixel screen. It stays up for 5000 ms.
				int messageWidth = FixedMath.mul(this.canvas.getWidth() << 16, 55706) >> 16;
				this.canvas.layoutStringId(199, this.canvas.getFont(1), messageWidth);
				this.stateTimer = 5000;
				this.canvas.setScreen(0, 0);
				break;
			}
			case 35:
				this.canvas.setScreen(10, 9);
				this.canvas.layoutStringId(47, this.canvas.getFont(1), 200);
				break;
			case 36:
				this.canvas.setScreen(10, 9);
				this.canvas.layoutStringId(201, this.canvas.getFont(1), 200);
				break;
			default:
				break;
		}

		this.screenState = newState;
		this.canvas.clearInput();
		this.canvas.clearBrake();
	}

	/**
	 * Chooses the screen after a race. In career races, a completed race leads to the
	 * career-complete screen at the last stage and to level-complete otherwise, and a won race
	 * returns to the event list. Anything else goes to race again, as do all single races.
	 */
	private void routeAfterRace() {
		if (this.canvas.careerRace) {
			if (this.canvas.raceComplete) {
				if (this.canvas.currentStage == this.canvas.groupCount) {
					this.queueChange((byte) 29);
					return;
				}
				this.queueChange((byte) 27);
				return;
			}

			if (this.canvas.raceWon) {
				this.returnToEvents();
				return;
			}

			this.queueChange((byte) 31);
			return;
		}

		this.queueChange((byte) 31);
	}

	private void returnToEvents() {
		this.levelIndex = this.canvas.raceGroup;
		// cursor is set to the level because entering state 16 copies cursor into levelIndex and
		// then resets it.
		cursor = this.levelIndex;
		this.queueChange((byte) 16);
	}

	/**
	 * Loads a model when nothing is loaded or loading, or when the car loaded or loading is a
	 * different one. It then resets the spin and makes the car the selected item.
	 */
	private void previewCar(byte car) {
		this.nextState = car;
		if (!this.canvas.sceneReady && !this.canvas.carLoading || (this.canvas.sceneReady || this.canvas.carLoading) && this.canvas.currentCar != this.nextState) {
			this.selectCar((int) this.nextState);
		}

		this.heading = 1966080;
		this.selectItem((short) car);
	}

	/**
	 * Draws the image at mid-width, 41288/65536 of the height down: 201 on a 320-pixel screen.
	 */
	private void drawOutOfFunds(Graphics base) {
		int x = this.canvas.getWidth() >> 1;
		int y = FixedMath.mul(this.canvas.getHeight() << 16, 41288) >> 16;
		this.canvas.sprites.drawTiles(base, 57, 0, x, y);
	}

	private void drawStartTip(Graphics base) {
		// -16777216 is 0xFF000000. Graphics.setColor ignores the high byte, so the screen is
		// filled black.
		base.setColor(-16777216);
		base.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		this.canvas.drawText(base, this.canvas.getFont(1), 15, this.canvas.centerX(), this.canvas.centerY(), 3);
	}

	static {
		// singleIds label the records rows outside career races and multiIds inside them. multiIds
		// ends with the same three ids as singleIds, matching the offset of 3 that loadScoreTexts
		// uses for the rows after the rewards.
		singleIds = new short[] { 105, 106, 107 };
		multiIds = new short[] { 117, 119, 120, 105, 106, 107 };
		scoreIds = new short[] { 202, 203, 204 };
		statIds = new short[] { 205, 107 };
		extraIds = new short[] { 206, 207 };
	}

}
