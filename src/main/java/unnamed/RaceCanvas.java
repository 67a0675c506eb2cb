/*
 * Runs the game's canvas and holds the state shared by its scenes. A single instance, built
 * through create and fetched through getInstance, loads fonts, sprites, a string table, and the
 * track, car, shop and event tables when it is constructed. It also restores settings and career
 * progress from two record stores. A game thread runs run(): each frame drains queued key events
 * into the keyState and actionState bitmasks, advances the fade and the current scene, then
 * repaints. Career data lives in fields here and is written by saveSettings and saveGameData in
 * the same order that loadSettings and loadGameData read it.
 */
package unnamed;

import game.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements the table interfaces to use their lookup arrays (TRACK_IDS, CAR_IDS, ITEM_IDS,
 * EVENT_IDS, RESOURCE_IDS). The constructor is private, so the only instance is the one made by
 * create.
 */
public final class RaceCanvas
  extends Canvas
  implements CarDataTable, TrackDataTable, Config, ShopDataTable, ModelTable, Runnable
{
  /**
   * Turned on at the end of the constructor when MonkeyApp reports debugMode; isDebugMode reads it
   * back.
   */
  public static boolean debug = false;
  // Pairs of sprite id and group mask, terminated by -1
  public static final int[] sheetGroups = { 57, 67108864, 63, 67108864, 49, 67108864, 62, 67108864, 51, 67108864, 56, 67108864, 52, 67108864, 54, 67108864, 50, 67108864, 64, 67108864, 65, 67108864, 66, 67108864, 67, 67108864, 59, 67108864, 58, 67108864, 52, 67108864, 55, 67108864, 60, 33554432, -1 };
  /**
   * Shared zero-length array used as the placeholder for text parts that have not been filled yet.
   */
  public static final byte[] emptyBytes = new byte[0];
  /**
   * Replaced by loadMessages with the bytes of strings 111 and 112; formatTime picks one of these
   * two as the separator between minutes and seconds.
   */
  public static byte[] minuteSeparator = emptyBytes;
  public static byte[] secondSeparator = emptyBytes;
  /**
   * Three text parts drawn by drawPagedText: the current page number, the separator string 114,
   * and the page count. Entries 0 and 2 are rewritten as digit codes whenever the page changes.
   */
  private byte[][] pageText;
  private int pageIndex;
  /**
   * Number of pages, rounded up from textCount divided by pageSize lines per page.
   */
  private int pageCount;
  private int pageSize;
  /**
   * Resource ids of the string tables, indexed by locale number: 0 en, 1 pt, 2 cz, 3 pl, 4 tr, 5
   * ru, as resolved in loadLocale.
   */
  private static final short[] localeIds = { 16, 18, 15, 17, 20, 19 };
  /**
   * Scaled minimums and scale factors filled by computeCalibration and used by the computeXxxBonus
   * methods to place every car on a common range.
   */
  private static int minA;
  private static int scaleA;
  private static int minB;
  private static int scaleB;
  private static int minC;
  private static int scaleC;
  private static int offsetD;
  private static int scaleD;
  /**
   * Default list geometry passed by the short drawList overload.
   */
  public static int itemWidth = 200;
  public static int itemGap = 20;
  public static int paddingTop = 3;
  public static int borderWidth = 3;
  public static int paddingLeft = 4;
  public static int paddingBottom = 4;
  /**
   * Evaluated once at class initialisation: 200 - 3 * 2 = 194. Later changes to itemWidth or
   * borderWidth do not update it.
   */
  public static int menuWidth = itemWidth - borderWidth * 2;
  public static int listRowGap = 10;
  /**
   * Bitmask of keys currently held, built by applyKeyQueue from the masks mapKeyToMask returns. It
   * is static, so it is shared through the class rather than the instance.
   */
  public static int keyState = 0;
  /**
   * Set from the soft-key ids or to 3 when a soft-key mask is pressed, and reset to 0 when one is
   * released.
   */
  public static int actionState = 0;
  /**
   * Holds up to 8 key events between ticks: positive entries are press masks, negative entries are
   * negated release masks.
   */
  private int[] keyQueue;
  private int keyQueueLength;
  /**
   * Menu item numbers for the two soft keys. mapMenuItem turns them into string ids for
   * drawSoftKeys, and applyKeyQueue copies them into actionState.
   */
  public int softKeyLeft;
  public int softKeyRight;
  private MonkeyApp midlet;
  /**
   * Cleared by stopGame and requestExit. When run sees it false after its loop ends, it destroys
   * the MIDlet.
   */
  private boolean running;
  private GameThread currentScene;
  /**
   * Scene objects created lazily by enterScene and reused on later switches: slot 0 holds a
   * RaceScreen, slot 1 a RaceScreen2.
   */
  private GameThread[] scenes = new GameThread[2];
  private Random random;
  public boolean quitting;
  public boolean loaded;
  public short[] partNames;
  public short[] partTitles;
  public short[][] upgradeNames;
  public short[] partIcons;
  public int[][] partCosts;
  public int[][] partLimits;
  public boolean soundOn;
  public boolean hintsOn;
  public byte locale;
  public byte launchCount;
  public boolean hasSave;
  public byte difficulty;
  public int money;
  public int totalMoney;
  public byte currentStage;
  public byte maxStage;
  /**
   * Per event group, one flag per stage. Sized from getStageCount, so loadEventHub must have run
   * first.
   */
  private boolean[][] completed;
  /**
   * Owned car ids packed at the front, with -1 filling the rest. buyCar appends to it and sellCar
   * removes and shifts, so there are no gaps.
   */
  private byte[] slotCars;
  public byte slotCount;
  /**
   * Car ids not owned, packed at the front with -1 after them. After resetGameData it lists every
   * car in order, 0 to count-1.
   */
  private byte[] slotOrder;
  /**
   * Installed part quality per car for 4 parts. 0 means none, and 1 and up index partCosts and
   * partLimits at quality - 1.
   */
  private byte[][] carParts;
  /**
   * Number of career races finished with each car; finishRace uses it to keep pendingCar on the
   * most raced car.
   */
  private int[] raceCounts;
  public byte pendingCar;
  public byte level;
  /**
   * Per-track records indexed by counterIndex and sized by trackCount. counters and wears keep the
   * lowest nonzero value and levels keeps the highest.
   */
  private int[] counters;
  private int[] wears;
  private int[] levels;
  public int winsOther;
  public int winsOne;
  public int racesOther;
  public int racesOne;
  public int racesOtherTotal;
  private int racesOneTotal;
  public boolean gotBonus;
  public int spareCounter;
  /**
   * Report whether the last setCounter, setWear or setLevel call stored a new value.
   * setRankTimes(null) clears all three.
   */
  public boolean countersDirty = false;
  public boolean wearsDirty = false;
  public boolean levelsDirty = false;
  public boolean raceComplete;
  /**
   * Money totals at which addMoney raises level to 1 through 5.
   */
  private int threshold1 = 20000;
  private int threshold2 = 50000;
  private int threshold3 = 75000;
  private int threshold4 = 125000;
  private int threshold5 = 150000;
  public int rewardA = 0;
  public int rewardB = 0;
  public byte menuState;
  public byte raceMode;
  /**
   * Finishing times copied by setRankTimes after ties are separated; null until a result is set.
   */
  public int[] rankTimes = null;
  public int place = 0;
  public Graphics3D renderer = Graphics3D.getInstance();
  /**
   * String table: all strings as one byte array, with an offset and a length per id in strOffsets
   * at 2*id and 2*id+1.
   */
  private byte[] strBytes;
  private int[] strOffsets;
  public int textCount;
  /**
   * Line buffer of 130 rows of 55 bytes filled by wrapText; textCount says how many rows are in
   * use.
   */
  private byte[][] lines;
  private TextFont fontWhite;
  private TextFont fontBlack;
  private TextFont fontSmallWhite;
  private TextFont fontTitle;
  public ResourceLoader loader = null;
  public TileMap sprites = null;
  public TipsPanel tips = null;
  public SoundManager sound;
  public byte trackIndex = 0;
  /**
   * Index into counters, wears and levels used by the three setters.
   */
  public int counterIndex;
  private byte trackCount;
  private short[] trackCodes;
  private short[] lapLengths;
  private short[] trackParts;
  private int[] trackBonuses;
  private byte[] trackHasFlag;
  public int currentCar = 0;
  public boolean sceneReady = false;
  public boolean carLoading = false;
  private Group shadowGroup;
  private Node carNode;
  private short[] carIds;
  private int[] carPrices;
  private byte[] carFlags;
  private short[] carBodyIds;
  private short[] carModelIds;
  private short[] carEngineIds;
  private int[][] carStats;
  private int[] carPowers;
  private int[] carHandlings;
  private int[] carBoosts;
  private int[] carWeights;
  private int[] carGrips;
  private int[] carBrakes;
  private int[] carTopSpeeds;
  private int[] carAccels;
  private int[] carDrags;
  private int[] carDirections;
  private int[] carRanks;
  private int[] carSpeedBonuses;
  private byte[] carLapCounts;
  private int[][] carSegments;
  private int[][] carTimes;
  private int[][] carDeltas;
  public int carDragValue;
  public int carDirValue;
  public int carRankValue;
  public int carSpeedValue;
  public int[] segmentsCopy;
  public int[] timesCopy;
  public int[] deltasCopy;
  public int speedScale;
  public boolean careerRace;
  public byte raceGroup;
  private byte raceIndex;
  public boolean raceWon;
  public boolean resultPending;
  public byte groupCount;
  private short[] eventIds;
  private short[] eventKindsA;
  private short[] eventKindsB;
  private byte[] eventCounts;
  private byte[][] eventItems;
  private short[][] eventValues;
  private byte[][] eventGroups;
  private short[][] eventTimes;
  /**
   * Draws the fade overlay in render3DScene.
   */
  private Renderer3D scene3D = new Renderer3D();
  /**
   * Fade state: fadeLevel moves between 0 and 16777215 in the direction of fadeDirection, at
   * fadeSpeed per 8 ms of elapsed time.
   */
  private boolean fadeActive;
  private int fadeLevel;
  private int fadeDirection;
  public int fadeSpeed;
  /**
   * Set by requestGc(false) so that tick runs the collector after the next frame's update.
   */
  private boolean gcRequested;
  private static RaceCanvas instance = null;
  /**
   * Toggled by showNotify and hideNotify. It starts true, so the first showNotify takes the resume
   * branch.
   */
  public volatile boolean visible = true;
  private Thread gameThread = null;
  /**
   * True while paint runs. If run sees it set, run leaves its loop.
   */
  private boolean painting = false;
  /**
   * First visible row of the scrolling drawList. It is kept between calls so the window moves only
   * when the selection leaves it.
   */
  private int scrollOffset = 0;
  /**
   * Two scrolling-text slots: animIds holds a string id or -1, and animFrames holds an array of
   * parts or null. Width, elapsed time and pixel offset are tracked per slot.
   */
  private int[] animIds = new int[2];
  private int[] animWidths = new int[2];
  private long[] animElapsed = new long[2];
  private int[] animOffsets = new int[2];
  private byte[][][] animFrames = new byte[2][][];
  /**
   * Object arrays loaded on first use by getCarGroup, getCarModel and getSkyGroup, then kept for
   * the life of the canvas.
   */
  private Object3D[] carGroups = null;
  private Object3D[] carModels = null;
  private Object3D[] skyGroups = null;
  /**
   * Two-slot round-robin cache of loaded resources keyed by resource id, used by getCachedNode;
   * nodeCacheNext names the slot to replace on the next miss.
   */
  private Object3D[][] nodeCache = null;
  private int[] nodeCacheIds = null;
  private int nodeCacheNext = 0;
  /**
   * Single-slot cache for getCachedImage, so asking for a different id always reloads.
   */
  private Image2D[] imageCache = null;
  private int[] imageCacheIds = null;
  private int imageCacheNext = 0;

  public final void setLaunchCount(int value) {
    launchCount = (byte) value;
  }

  /**
   * Keeps the flag that saveSettings stores and the SoundManager's enabled state in step.
   */
  public final void setSoundOn(boolean soundOn) {
    this.soundOn = soundOn;
    sound.setEnabled(soundOn);
  }

  public final int getCounter(int index) {
    return counters[index];
  }

  public final int getWear(int index) {
    return wears[index];
  }

  public final int getLevel(int index) {
    return levels[index];
  }

  /**
   * Scans every track's level and returns the largest. It returns 0 when all levels are 0 or there
   * are no tracks.
   */
  public final int maxLevel() {
    int max = 0;
    for (int index = levels.length - 1; index >= 0; index--)
      if (levels[index] > max) max = levels[index];
    return max;
  }

  /**
   * Stores value for the track at counterIndex only when no value is set yet (0) or value is
   * lower. For example, current 5000 and value 4800 stores 4800 and sets countersDirty; value 5200
   * leaves 5000 and clears the flag.
   */
  public final void setCounter(int value) {
    int current = counters[counterIndex];
    if ((current != 0) && (value >= current)) {
      countersDirty = false;
      return;
    }
    counters[counterIndex] = value;
    countersDirty = true;
  }

  /**
   * Same rule as setCounter: a lower value or an empty slot wins, and wearsDirty tells whether it
   * was stored.
   */
  public final void setWear(int value) {
    int current = wears[counterIndex];
    if ((current != 0) && (value >= current)) {
      wearsDirty = false;
      return;
    }
    wears[counterIndex] = value;
    wearsDirty = true;
  }

  /**
   * Reverse of setCounter: a higher value or an empty slot is stored. For example, current 3 and
   * value 4 stores 4, while value 3 leaves it and clears levelsDirty.
   */
  public final void setLevel(int value) {
    int current = levels[counterIndex];
    if ((current != 0) && (value <= current)) {
      levelsDirty = false;
      return;
    }
    levels[counterIndex] = value;
    levelsDirty = true;
  }

  /**
   * Loops over counters.length, so wears and levels must be at least as long; all three are
   * allocated with trackCount in resetGameData.
   */
  public final void resetCounters() {
    for (int index = 0; index < counters.length; index++) {
      counters[index] = 0;
      wears[index] = 0;
      levels[index] = 0;
    }
  }

  /**
   * Adds to both the spendable and lifetime totals, then raises level to the highest threshold
   * reached, checking the top tier first. With level 0 and money reaching 80000, the 150000 and
   * 125000 checks fail and 75000 sets level 3 directly. Level is never lowered.
   */
  public final void addMoney(int amount) {
    totalMoney += amount;
    money += amount;
    if ((money >= threshold5) && (level < 5)) {
      level = 5;
      return;
    }
    if ((money >= threshold4) && (level < 4)) {
      level = 4;
      return;
    }
    if ((money >= threshold3) && (level < 3)) {
      level = 3;
      return;
    }
    if ((money >= threshold2) && (level < 2)) {
      level = 2;
      return;
    }
    if ((money >= threshold1) && (level < 1)) {
      level = 1;
    }
  }

  /**
   * Charges partCosts[part][quality - 1], so quality must be 1 or more. Money is not checked or
   * clamped here, unlike in buyCar.
   */
  public final void setCarPart(int car, int part, byte quality) {
    money -= partCosts[part][(quality - 1)];
    carParts[car][part] = quality;
  }

  /**
   * Deducts the price, with money floored at 0. It then moves the car from the unowned list into
   * the owned list.
   */
  public final void buyCar(byte car) {
    money -= getPrice(car);
    if (money < 0) money = 0;
    addSlotCar(car);
    removeSlotOrder(car);
  }

  /**
   * Linear scan of the owned list; -1 entries never match a valid car id.
   */
  public final boolean hasSlotCar(byte car) {
    for (int index = 0; index < slotCars.length; index++)
      if (slotCars[index] == car)
        return true;
    return false;
  }

  /**
   * Credits half of the price plus installed parts (computeSellValue). It then resets the car's
   * parts to 0 and appends the car to the end of the unowned list, so sold cars come after ones
   * never bought.
   */
  public final void sellCar(byte car) {
    money += computeSellValue(car);
    removeSlotCar(car);
    clearCarParts(car);
    addSlotOrderEntry(car);
  }

  public final byte getSlotCar(byte slot) {
    return slotCars[slot];
  }

  public final byte getSlotOrder(byte slot) {
    return slotOrder[slot];
  }

  /**
   * Returns the index of the first -1 entry, or the array length when every slot is owned. Because
   * slotCars is kept packed, this equals the number of owned cars.
   */
  private byte firstEmptySlot() {
    for (byte slot = 0; slot < slotCars.length; slot++) {
      if (slotCars[slot] == -1)
        return slot;
    }
    return (byte) slotCars.length;
  }

  /**
   * Writes the car into the first -1 slot and counts it; slotCars needs a free slot.
   */
  private void addSlotCar(byte car) {
    int index;
    for (index = 0; (slotCars[index] != -1) && (index < slotCars.length); index++);
    slotCars[index] = car;
    slotCount++;
  }

  private void addSlotOrderEntry(byte car) {
    int index;
    for (index = 0; (slotOrder[index] != -1) && (index < slotOrder.length); index++);
    slotOrder[index] = car;
  }

  /**
   * Finds the car, shifts later entries left by one and puts -1 in the last slot, keeping the
   * owned list packed. A car not in the list changes nothing.
   */
  private void removeSlotCar(byte car) {
    int found = -1;
    for (int index = 0; index < getCarCount(); index++) {
      if (slotCars[index] == car)
        found = index;
    }
    if (found >= 0) {
      for (int index = found; index < slotCars.length - 1; index++)
        slotCars[index] = slotCars[(index + 1)];
      slotCars[(slotCars.length - 1)] = -1;
      slotCount--;
    }
  }

  /**
   * Same left shift for the unowned list, used when a car is bought.
   */
  private void removeSlotOrder(byte car) {
    int found = -1;
    for (int index = 0; index < getCarCount(); index++) {
      if (slotOrder[index] == car)
        found = index;
    }
    if (found >= 0) {
      for (int index = found; index < slotOrder.length - 1; index++)
        slotOrder[index] = slotOrder[(index + 1)];
      slotOrder[(slotOrder.length - 1)] = -1;
    }
  }

  /**
   * Indices are the raceGroup and raceIndex of the event table, as set by setRaceConfig.
   */
  public final boolean isCompleted(byte group, byte stage) {
    return completed[group][stage];
  }

  public final void markCompleted(byte group, byte stage) {
    completed[group][stage] = true;
  }

  public final byte getCarPart(int car, int part) {
    return carParts[car][part];
  }

  private void clearCarParts(int car) {
    byte[] parts = carParts[car];
    for (int index = 0; index < parts.length; index++) parts[index] = 0;
  }

  /**
   * Searches eventGroups group by group for the first entry equal to value, and returns eventItems
   * at the same position. It returns -1 when value appears nowhere.
   */
  public final int findEventItem(int value) {
    int group = 0;
    int stage = 0;
    boolean found = false;
    while ((!found) && (group < eventGroups.length)) {
      stage = 0;
      while ((!found) && (stage < eventGroups[group].length)) {
        if (eventGroups[group][stage] == value)
          found = true;
        else
          stage++;
      }
      if (!found)
        group++;
    }
    if (found)
      return eventItems[group][stage];
    return -1;
  }

  /**
   * A null array resets the result flags and marks the result as pending. Otherwise it separates
   * tied times, copies them into rankTimes and, for career races, pays a place bonus based on the
   * event's time.
   */
  public final void setRankTimes(Car[] cars) {
    if (cars == null) {
      rankTimes = null;
      countersDirty = false;
      wearsDirty = false;
      levelsDirty = false;
      raceComplete = false;
      raceWon = false;
      resultPending = true;
      return;
    }

    // Separate equal times so that every rank stays distinct
    for (int index = cars.length - 1; index > 0; index--) {
      if (cars[index].raceTime == cars[(index - 1)].raceTime) {
        if (index == cars.length - 1) {
          cars[index].raceTime += 4096;
        } else {
          int gap = cars[(index + 1)].raceTime - cars[index].raceTime;
          cars[index].raceTime += (gap >> 1);
        }
      }
    }
    rankTimes = new int[cars.length];
    for (int index = 0; index < rankTimes.length; index++) {
      rankTimes[index] = cars[index].raceTime;
    }

    if (careerRace) {
      // The event time is shifted into the upper 16 bits, so the FixedMath.mul product shifted
      // back down gives the reward in whole money units. Places 0, 1 and 2 get falling factors,
      // and any other place gets 0.
      int eventTime = getEventTime(raceGroup, raceIndex) << 16;
      int bonus = 0;
      if (place == 0) {
        bonus = FixedMath.mul(eventTime, 39322);
      } else if (place == 1) {
        bonus = FixedMath.mul(eventTime, 19661);
      } else if (place == 2) {
        bonus = FixedMath.mul(eventTime, 6554);
      }
      rewardB = (bonus >> 16);
      // Paid through addMoney, so a place bonus can also raise level.
      if (rewardB > 0) addMoney(rewardB);
    } else {
      rewardB = 0;
    }
  }

  public final short getTrackId(int index) {
    return trackCodes[index];
  }

  /**
   * Creates the single instance; getInstance returns null before this has run.
   */
  public static final void create(MonkeyApp app) {
    instance = new RaceCanvas(app);
  }

  public static final RaceCanvas getInstance() {
    return instance;
  }

  /**
   * The loading order matters. Tracks, cars and the event hub must load before resetGameData,
   * because it sizes arrays from trackCount, getCarCount and getStageCount. The tuner shop must
   * load before computeCalibration, which reads partLimits. loadGameData fills arrays that
   * resetGameData allocated. loadSettings supplies the locale that loadLocale uses, and loadLocale
   * must run before loadMessages calls getString.
   */
  private RaceCanvas(MonkeyApp midlet) {
    this.midlet = midlet;
    running = false;
    keyQueue = new int[8];
    keyQueueLength = 0;
    gcRequested = false;
    loader = new ResourceLoader("");
    sprites = new TileMap();
    sound = new SoundManager(loader);
    sound.setEnabled(false);
    random = new Random();
    getWidth();
    getHeight();
    lines = new byte[130][55];
    pageSize = 13;
    // A failed sprite or layout load is only reported on the console; construction carries on.
    if (!sprites.loadSprites(loader)) System.out.println("Error reading subimage data");
    if (!sprites.loadLayout(loader)) System.out.println("Error reading anim data");
    sprites.loadColors(loader);
    createTips();
    fontWhite = TextFont.load(loader, 30, 1);
    fontBlack = TextFont.load(loader, 28, 1);
    fontSmallWhite = TextFont.load(loader, 35, 1);
    fontTitle = TextFont.load(loader, 33, 1);
    loadTracks();
    loadCars();
    loadTunerShop();
    computeCalibration();
    loadEventHub();
    loadSettings();
    resetGameData();
    loadGameData();
    loadLocale(locale);
    loadMessages();
    setupSounds();
    initSettingsView();
    // Calling getCarModel here loads the whole car model resource once, so later lookups come from
    // memory.
    getCarModel(6);
    sleepMillis(50);
    if (MonkeyApp.instance.debugMode) {
      debug = true;
    }
  }

  /**
   * Needs the string table from loadLocale. Builds the time separators and the middle part of the
   * page counter.
   */
  private void loadMessages() {
    minuteSeparator = getString(111).getBytes();
    secondSeparator = getString(112).getBytes();
    getString(150).getBytes();
    pageText = new byte[][] { emptyBytes, getString(114).getBytes(), emptyBytes };
  }

  private void setupSounds() {
    SoundManager sound = this.sound;
    sound.loadPlayer(8, 1, 100);
    sound.loadPlayer(7, 1, 100);
    sound.loadPlayer(9, 1, 100);
    sound.loadPlayer(10, 1, 100);
    sound.loadPlayer(2, 1, 99);
    sound.loadPlayer(3, 1, 99);
    sound.loadPlayer(4, 1, 99);
    sound.loadPlayer(5, 1, 99);
    sound.loadPlayer(6, 1, 99);
    sound.loadPlayer(0, 1, 99);
    sound.loadPlayer(1, 1, 99);
  }

  /**
   * Half the canvas width, rounded down; it is used as the horizontal centre for lists and the
   * backdrop text.
   */
  public final int centerX() {
    return getWidth() >> 1;
  }

  public final int centerY() {
    return getHeight() >> 1;
  }

  /**
   * Synchronized on the canvas, so it cannot run in the middle of a game-thread tick or a paint.
   */
  public final synchronized void showStartScene() {
    switchScene(0);
    quitting = false;
  }

  /**
   * Clears running first so the game loop stops. It then polls the current scene's ready flag
   * every 20 ms, and any exception during the wait ends the polling. After that it releases the
   * scene, saves both records, collects garbage at once and frees every sound player.
   */
  public final void stopGame() {
    running = false;
    if (currentScene != null) {
      boolean waiting = !currentScene.ready;
      while (waiting) {
        try {
          wait(20L);
          waiting = !currentScene.ready;
        } catch (Exception e) {
          waiting = false;
        }
      }
      currentScene.release();
    }

    saveSettings();
    saveGameData();

    requestGc(true);
    sound.releaseAll();
  }

  /**
   * Defaults used when no settings record can be read: sound off, hints on, launch count 0, and
   * locale -1 so loadLocale detects the language.
   */
  private void resetSettingsFlags() {
    soundOn = false;
    hintsOn = true;
    launchCount = 0;
    locale = -1;
  }

  /**
   * Arrays are allocated only on the first call, with sizes from the loaded tables, and reused
   * afterwards. Owned slots are all set to -1 and the unowned list to every car in order. Starting
   * money is 10000.
   */
  public final void resetGameData() {
    hasSave = false;
    difficulty = 0;
    money = 10000;
    totalMoney = 0;
    level = 0;
    currentStage = 0;
    if (counters == null) counters = new int[trackCount];
    if (wears == null) wears = new int[trackCount];
    if (levels == null) levels = new int[trackCount];
    winsOther = 0;
    winsOne = 0;
    racesOther = 0;
    racesOne = 0;
    racesOtherTotal = 0;
    racesOneTotal = 0;

    for (int index = 0; index < counters.length; index++) {
      counters[index] = 0;
    }
    if (completed == null) completed = new boolean[groupCount][];
    for (byte group = 0; group < completed.length; group++) {
      if (completed[group] == null) completed[group] = new boolean[getStageCount(group)];
      for (byte stage = 0; stage < getStageCount(group); stage++) {
        completed[group][stage] = false;
      }
    }

    if (slotCars == null) slotCars = new byte[getCarCount()];
    if (slotOrder == null) slotOrder = new byte[getCarCount()];
    for (byte slot = 0; slot < slotCars.length; slot++) {
      slotCars[slot] = -1;
      slotOrder[slot] = slot;
    }
    slotCount = 0;

    if (carParts == null) carParts = new byte[getCarCount()][4];
    for (int car = 0; car < getCarCount(); car++)
      for (int part = 0; part < 4; part++) {
        carParts[car][part] = 0;
      }
    if (raceCounts == null) raceCounts = new int[getCarCount()];
    for (int index = 0; index < raceCounts.length; index++) {
      raceCounts[index] = 0;
    }
    pendingCar = 0;

    gotBonus = false;
  }

  /**
   * Reads record 1 of "gamesett", which starts with version 185 followed by two booleans and two
   * bytes. A different version resets the fields and writes a fresh record. A missing store or any
   * read error resets the fields without saving.
   */
  private void loadSettings() {
    RecordStore store = null;
    ByteArrayInputStream byteStream = null;
    DataInputStream dataStream = null;
    try {
      store = RecordStore.openRecordStore("gamesett", false);
      byte[] record = store.getRecord(1);
      byteStream = new ByteArrayInputStream(record);
      dataStream = new DataInputStream(byteStream);
      int version = dataStream.readInt();
      if (version == 185) {
        soundOn = dataStream.readBoolean();
        hintsOn = dataStream.readBoolean();
        launchCount = dataStream.readByte();
        locale = dataStream.readByte();
      } else {
        System.out.println("Different settings version (" + version + "): resetting AppSettings (" + 185 + ")");
        resetSettingsFlags();
        saveSettings();
      }
    } catch (RecordStoreNotFoundException e) {
      resetSettingsFlags();
    } catch (Exception e) {
      resetSettingsFlags();
    }
    // Each close is in its own try, so one failure, including a stream that was never opened, does
    // not skip the later closes.
    try {
      dataStream.close();
    } catch (Exception e) {}
    try {
      byteStream.close();
    } catch (Exception e) {}
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Reads record 1 of "gamedata". The values must come in exactly the order saveGameData writes
   * them, because only the version int is checked. Any failure falls back to resetGameData, which
   * leaves the default values in the arrays this method fills.
   */
  public final void loadGameData() {
    RecordStore store = null;
    ByteArrayInputStream byteStream = null;
    DataInputStream dataStream = null;
    try {
      store = RecordStore.openRecordStore("gamedata", false);
      byte[] record = store.getRecord(1);
      byteStream = new ByteArrayInputStream(record);
      dataStream = new DataInputStream(byteStream);
      int version = dataStream.readInt();
      if (version == 185) {
        hasSave = dataStream.readBoolean();
        difficulty = dataStream.readByte();
        money = dataStream.readInt();
        totalMoney = dataStream.readInt();
        level = dataStream.readByte();
        currentStage = dataStream.readByte();
        maxStage = dataStream.readByte();
        for (int index = 0; index < trackCount; index++) counters[index] = dataStream.readInt();
        for (int index = 0; index < trackCount; index++) wears[index] = dataStream.readInt();
        for (int index = 0; index < trackCount; index++) levels[index] = dataStream.readInt();
        winsOther = dataStream.readInt();
        winsOne = dataStream.readInt();
        racesOther = dataStream.readInt();
        racesOne = dataStream.readInt();
        racesOtherTotal = dataStream.readInt();
        racesOneTotal = dataStream.readInt();
        for (byte group = 0; group < completed.length; group++)
          for (byte stage = 0; stage < completed[group].length; stage++)
            completed[group][stage] = dataStream.readBoolean();
        for (byte slot = 0; slot < getCarCount(); slot++) slotCars[slot] = dataStream.readByte();
        // The slot count is not stored; it is rebuilt as the index of the first empty owned slot.
        slotCount = firstEmptySlot();
        // The unowned list is rebuilt rather than stored: every car missing from slotCars, in id
        // order, followed by -1 padding.
        byte next = 0;
        for (byte car = 0; car < getCarCount(); car++) {
          if (!hasSlotCar(car)) slotOrder[next++] = car;
        }
        for (byte car = next; car < getCarCount(); car++) slotOrder[next++] = -1;
        if (carParts == null) carParts = new byte[getCarCount()][4];
        for (int car = 0; car < carParts.length; car++) {
          for (int part = 0; part < 4; part++) carParts[car][part] = dataStream.readByte();
        }
        if (raceCounts == null) raceCounts = new int[getCarCount()];
        for (int index = 0; index < raceCounts.length; index++) raceCounts[index] = dataStream.readInt();
        pendingCar = dataStream.readByte();

        gotBonus = dataStream.readBoolean();
      } else {
        System.out.println("Different settings version (" + version + "): resetting GameData (" + 185 + ")");
        resetGameData();
        saveGameData();
      }
    } catch (RecordStoreNotFoundException e) {
      resetGameData();
    } catch (Exception e) {
      resetGameData();
    }
    try {
      dataStream.close();
    } catch (Exception e) {}
    try {
      byteStream.close();
    } catch (Exception e) {}
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Writes the same layout loadSettings reads, adding record 1 when the store is empty and
   * overwriting it otherwise. It returns false if any write or close step threw.
   */
  public final boolean saveSettings() {
    boolean error = false;
    RecordStore store = null;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      dataStream.writeInt(185);
      dataStream.writeBoolean(soundOn);
      dataStream.writeBoolean(hintsOn);
      dataStream.writeByte(launchCount);
      dataStream.writeByte(locale);
      byte[] bs = byteStream.toByteArray();
      store = RecordStore.openRecordStore("gamesett", true);
      if (store.getNumRecords() == 0) store.addRecord(bs, 0, bs.length); else
        store.setRecord(1, bs, 0, bs.length);
    } catch (Exception e) {
      error = true;
    }
    try {
      dataStream.close();
    } catch (Exception e) {
      error = true;
    }
    try {
      byteStream.close();
    } catch (Exception e) {
      error = true;
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        error = true;
      }
    }
    if (error == false) return true;
    return false;
  }

  /**
   * Writes the layout loadGameData reads, field for field. Adding or reordering a value here needs
   * the matching change there, or saved games will load shifted data.
   */
  public final boolean saveGameData() {
    int error = 0;
    RecordStore store = null;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      dataStream.writeInt(185);
      dataStream.writeBoolean(hasSave);
      dataStream.writeByte(difficulty);
      dataStream.writeInt(money);
      dataStream.writeInt(totalMoney);
      dataStream.writeByte(level);
      dataStream.writeByte(currentStage);
      dataStream.writeByte(maxStage);
      for (int index = 0; index < trackCount; index++) dataStream.writeInt(counters[index]);
      for (int index = 0; index < trackCount; index++) dataStream.writeInt(wears[index]);
      for (int index = 0; index < trackCount; index++) dataStream.writeInt(levels[index]);
      dataStream.writeInt(winsOther);
      dataStream.writeInt(winsOne);
      dataStream.writeInt(racesOther);
      dataStream.writeInt(racesOne);
      dataStream.writeInt(racesOtherTotal);
      dataStream.writeInt(racesOneTotal);
      for (byte group = 0; group < completed.length; group++)
        for (byte stage = 0; stage < completed[group].length; stage++)
          dataStream.writeBoolean(completed[group][stage]);
      for (byte slot = 0; slot < getCarCount(); slot++) dataStream.writeByte(slotCars[slot]);
      for (int car = 0; car < getCarCount(); car++)
        for (int part = 0; part < 4; part++) dataStream.writeByte(carParts[car][part]);
      for (int index = 0; index < raceCounts.length; index++) dataStream.writeInt(raceCounts[index]);
      dataStream.writeByte(pendingCar);

      dataStream.writeBoolean(gotBonus);

      byte[] bs = byteStream.toByteArray();
      store = RecordStore.openRecordStore("gamedata", true);
      if (store.getNumRecords() == 0) store.addRecord(bs, 0, bs.length); else
        store.setRecord(1, bs, 0, bs.length);
    } catch (Exception e) {
      error = 1;
    }
    try {
      dataStream.close();
    } catch (Exception e) {
      error = 1;
    }
    try {
      byteStream.close();
    } catch (Exception e) {
      error = 1;
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        error = 1;
      }
    }
    if (error == 0) return true;
    return false;
  }

  /**
   * Alternates with hideNotify through the visible flag. The first call clears the flag, resumes
   * the scene and starts the game thread. A call while the flag is false sets it again, waits 200
   * ms and clears the current Displayable.
   */
  public final void showNotify() {
    synchronized (this) {
      if (visible) {
        visible = false;
        resumeGame();
        startGameThread();
      } else {
        visible = true;
        try {
          Thread.sleep(200L);
        } catch (Exception e) {}
        Display.getDisplay(this.midlet).setCurrent(null);
      }
    }
  }

  /**
   * When visible is still true it waits 200 ms and makes this canvas current again. Otherwise it
   * marks the game as quitting and pauses, which ends the run loop.
   */
  public final void hideNotify() {
    synchronized (this) {
      if (visible) {
        try {
          Thread.sleep(200L);
        } catch (Exception e) {}
        Display.getDisplay(midlet).setCurrent(this);
      } else {
        quitting = true;
        pauseGame();
      }
    }
  }

  /**
   * Starts a new thread only when none exists or the previous one has ended, so repeated
   * showNotify calls do not run two loops.
   */
  public final void startGameThread() {
    if ((gameThread == null) || (!gameThread.isAlive())) {
      gameThread = new Thread(this);
      gameThread.setPriority(5);
      gameThread.start();
      gameThread.setPriority(5);
    }
  }

  /**
   * Presses are applied before the scene update, and bits released in the same batch are cleared
   * only after it. A key pressed and released between two ticks is therefore seen by the scene for
   * exactly one frame.
   */
  public final void tick(int elapsedMs) {
    int released = applyKeyQueue();
    updateScene(elapsedMs);
    consumeKey(released);
    if (gcRequested) {
      System.gc();
      gcRequested = false;
    }
  }

  /**
   * Holds the canvas monitor while it runs. Each wait releases it, so keyPressed, keyReleased and
   * paint, which are also synchronized, can run between frames. The elapsed time is at least 1 ms
   * even when the clock has not moved.
   */
  public final synchronized void run() {
    running = true;
    long lastTime = System.currentTimeMillis();
    while ((running) && (!quitting)) {
      if (!painting) {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now > lastTime ? now - lastTime : 1L);
        lastTime = now;

        tick(elapsed);

        repaint();
        try {
          wait(40L);
        } catch (InterruptedException e) {}
      } else {
        try {
          wait(5L);
        } catch (InterruptedException e) {}
        // When a paint is seen to be in progress, the loop waits 5 ms and then leaves. The thread
        // ends, and it is started again only through startGameThread.
        break;
      }
    }
    // Only a stop through stopGame or requestExit destroys the app; a pause through quitting just
    // ends the thread.
    if (!running) {
      midlet.destroyApp(true);
    }
  }

  // Applies the queued key presses and releases; returns the bits released in this frame
  private int applyKeyQueue() {
    // Releases are applied first, so a key released and pressed again in one batch stays held.
    // Releasing any of the three soft-key masks also resets actionState.
    for (int index = keyQueueLength - 1; index >= 0; index--)
      if (keyQueue[index] < 0) {
        keyState &= ~-keyQueue[index];
        if ((-keyQueue[index] == 131072) || (-keyQueue[index] == 262144) || (-keyQueue[index] == 524288)) {
          actionState = 0;
        }
      }
    // The pressed mask 524288 sets actionState to 3, while 262144 and 131072 copy the left and
    // right soft-key ids.
    for (int index = keyQueueLength - 1; index >= 0; index--)
      if (keyQueue[index] > 0) {
        keyState |= keyQueue[index];
        if (keyQueue[index] == 524288) {
          actionState = 3;
        } else if (keyQueue[index] == 262144) {
          actionState = softKeyLeft;
        } else if (keyQueue[index] == 131072) {
          actionState = softKeyRight;
        }
      }
    // Builds the return value from the release entries and zeroes each queue slot as it goes.
    int released = 0;
    for (int bit = 1; bit <= 18; bit++) {
      for (int index = 0; index < keyQueueLength; index++) {
        if (keyQueue[index] < 0) {
          released |= -keyQueue[index];
        } else if ((released == 1 << bit) && (keyQueue[index] > 0)) {
          released &= ~keyQueue[index];
        }
        keyQueue[index] = 0;
      }
    }
    keyQueueLength = 0;
    return released;
  }

  public final void requestExit() {
    sound.stopAll();
    running = false;
  }

  public final void pauseGame() {
    clearBrake();
    clearInput();
    new Thread() {
      public final void run() {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {}
        sound.stopAll();
      }
    }.start();
    quitting = true;
  }

  public final void resumeGame() {
    if (currentScene != null && currentScene.ready) {
      currentScene.resume();
    }
    clearBrake();
    clearInput();
    keyQueueLength = 0;
    quitting = false;
  }

  /**
   * Masks off the sign bit so the remainder is never negative, giving an inclusive range. For
   * example, randomRange(3, 5) returns 3 plus a value from 0 to 2. It requires max >= min.
   */
  public final int randomRange(int min, int max) {
    return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
  }

  public final int scaleValue(int value) {
    return value * 5760;
  }

  /**
   * Caps the step at 1000 ms so a long stall does not jump the fade or the scene. For example, 40
   * ms moves the fade by fadeDirection * fadeSpeed * 5, clamped to 0 or 16777215. Input and tick
   * reach the scene only after its ready flag is set.
   */
  private final void updateScene(int elapsedMs) {
    if (elapsedMs > 1000) elapsedMs = 1000;
    if (currentScene != null) {
      if (fadeActive) {
        fadeLevel += fadeDirection * fadeSpeed * (elapsedMs >> 3);
        if ((fadeDirection > 0) && (fadeLevel >= 16777215)) {
          fadeLevel = 16777215;
        } else if ((fadeDirection < 0) && (fadeLevel <= 0)) {
          fadeLevel = 0;
        }
      }
      if ((currentScene != null) && (currentScene.ready)) {
        currentScene.handleInput(keyState, actionState);
        currentScene.tick(elapsedMs);
      }
    }
  }

  /**
   * Synchronized with run, so painting never overlaps a tick. The fade is drawn over the scene
   * until isFadeDone reports that it has reached its end.
   */
  public final synchronized void paint(Graphics graphics) {
    painting = true;
    if ((currentScene != null) && (running)) {
      if (currentScene == null) drawBackdrop(graphics); else
        currentScene.render(graphics);
    }
    if ((fadeActive) && (!isFadeDone())) {
      render3DScene(graphics);
    }
    painting = false;
  }

  /**
   * Binds the 2D Graphics as the M3G target. releaseTarget sits in a finally block so the target
   * is released even if rendering throws, which keeps the next bind possible.
   */
  public final void render3DScene(Graphics graphics) {
    getWidth();
    getHeight();
    scene3D.prepare(66);
    scene3D.setFadeLevel(fadeLevel);
    Graphics3D g3d = this.renderer;
    try {
      g3d.bindTarget(graphics, false, 0);
      scene3D.render(g3d);
    } finally {
      g3d.releaseTarget();
    }
  }

  /**
   * Draws with the static default geometry and no extension of the row width.
   */
  public final void drawList(Graphics graphics, int x, int y, short[] items, byte selected) {
    drawList(graphics, x, y, items, selected, itemWidth, itemGap, borderWidth, paddingTop, paddingLeft, paddingBottom, listRowGap, false);
  }

  /**
   * Draws a framed, horizontally centred list offset by x. The border colour 13 goes on top,
   * bottom and sides, fill colour 14 inside, and colour 15 for the selected row's outline and the
   * marker block at its right end.
   */
  public final void drawList(Graphics graphics, int x, int y, short[] items, byte selected, int width, int rowHeight, int border, int padTop, int padLeft, int padBottom, int markerWidth, boolean extend) {
    int innerWidth = width - (border << 1);
    int rowWidth = innerWidth - 1;
    int indent = padLeft;
    if (extend) rowWidth += border;

    TextFont font = getFont(1);
    // The shift pair cancels out, so this is rowHeight - 1. For example, rowHeight 20 gives a 19
    // px box, offset by half the box height minus half the font height plus 1 so the text sits
    // centred in it.
    int boxHeight = (rowHeight + 1 << 1 >> 1) - 2;
    int boxOffset = (boxHeight >> 1) - (font.height >> 1) + 1;
    int left = x + (centerX() - (width >> 1));
    int listHeight = items.length * rowHeight + padBottom;

    sprites.setPaletteColor(graphics, 13);
    graphics.fillRect(left, y, width, padTop);
    int top = y + padTop;
    graphics.fillRect(left, top + listHeight, width, padTop);
    graphics.fillRect(left, top, border, listHeight);
    int innerLeft = left + border;
    graphics.fillRect(innerLeft + innerWidth, top, border, listHeight);

    sprites.setPaletteColor(graphics, 14);
    graphics.fillRect(innerLeft, top, innerWidth, listHeight);
    int textX = innerLeft + padLeft;
    int textY = top + padBottom;
    int selectedTextWidth = rowWidth - markerWidth - 6;
    int clipLimit = rowWidth - 10;

    for (int row = 0; row < items.length; row++) {
      if (row == selected) {
        sprites.setPaletteColor(graphics, 15);
        graphics.drawRect(textX - indent, textY - boxOffset, rowWidth, boxHeight);
        graphics.fillRect(textX + rowWidth - markerWidth - indent, textY - boxOffset, markerWidth, boxHeight);
        // The selected label goes through scrolling slot 0, so text wider than the space left of
        // the marker scrolls instead of being cut.
        drawTextWidth(0, graphics, items[row], font, textX, textY, selectedTextWidth, 20);
      } else {
        // Other rows are clipped 10 px short of the row width. The caller's clip is saved and
        // restored so later drawing is not affected.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(textX, clipY, clipLimit, clipHeight);
        drawText(graphics, items[row], font, textX, textY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      textY += rowHeight;
    }
  }

  /**
   * Scrolling variant that shows at most visibleRows rows. It keeps scrollOffset between calls and
   * moves the window only far enough to keep the selection visible.
   */
  public final void drawList(Graphics graphics, int x, int y, short[] items, int visibleRows, int selected, int width, int rowHeight, int border, int padTop, int padLeft, int padBottom, int markerWidth, boolean extend) {
    int innerWidth = width - (border << 1);
    int rowWidth = innerWidth - 1;
    int indent = padLeft;
    if (extend) rowWidth += border;

    TextFont font = getFont(1);
    int boxHeight = (rowHeight + 1 << 1 >> 1) - 2;
    int boxOffset = (boxHeight >> 1) - (font.height >> 1) + 1;
    int left = x + (centerX() - (width >> 1));

    int first = scrollOffset;
    // For example, with visibleRows 5, scrollOffset 0 and selected 7, the second test gives first
    // = 3, so rows 3 to 7 are drawn. Selecting row 1 afterwards snaps first back to 1.
    if (first >= selected) {
      first = selected;
    } else if (selected >= visibleRows + first) {
      first = selected - visibleRows + 1;
    }
    int shown = items.length;
    if (shown > visibleRows) shown = visibleRows;
    int listHeight = shown * rowHeight + padBottom;

    sprites.setPaletteColor(graphics, 13);
    graphics.fillRect(left, y, width, padTop);
    // Sprite 59 is drawn above the list when rows are hidden before the window, and sprite 58
    // below it when rows are hidden after it.
    if (first > 0)
      sprites.drawSprite(graphics, 59, centerX(), y);
    int top = y + padTop;
    graphics.fillRect(left, top + listHeight, width, padTop);
    if (first + shown < items.length)
      sprites.drawSprite(graphics, 58, centerX(), top + listHeight + padTop);
    graphics.fillRect(left, top, border, listHeight);
    int innerLeft = left + border;
    graphics.fillRect(innerLeft + innerWidth, top, border, listHeight);

    sprites.setPaletteColor(graphics, 14);
    graphics.fillRect(innerLeft, top, innerWidth, listHeight);
    int textX = innerLeft + padLeft;
    int textY = top + padBottom;
    int selectedTextWidth = rowWidth - markerWidth - 6;
    int clipLimit = rowWidth - 10;

    for (int row = first; (row < items.length) && (row - first < visibleRows); row++) {
      if (row == selected) {
        sprites.setPaletteColor(graphics, 15);
        graphics.drawRect(textX - indent, textY - boxOffset, rowWidth, boxHeight);
        graphics.fillRect(textX + rowWidth - markerWidth - indent, textY - boxOffset, markerWidth, boxHeight);
        drawTextWidth(0, graphics, items[row], font, textX, textY, selectedTextWidth, 20);
      } else {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(textX, clipY, clipLimit, clipHeight);
        drawText(graphics, items[row], font, textX, textY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      textY += rowHeight;
    }
    scrollOffset = first;
  }

  /**
   * Same panel width as drawPagedText, less the 10 px of side borders and 12 px of text margin.
   * For example, a width of 240 gives 240 * 58089 >> 16 = 212, then 190.
   */
  public final int pageTextWidth() {
    int width = getWidth() * 58089 >> 16;
    width -= 10;
    width -= 12;
    return width;
  }

  /**
   * Lays out a centred panel from fixed fractions of the screen: a 16 px title band, 5 px side
   * borders and an 8 px bottom band. It draws the title, the page counter with previous and next
   * arrows when such pages exist, and pageSize lines of the wrapped text starting at the current
   * page.
   */
  public final void drawPagedText(Graphics graphics, int titleId) {
    TileMap sprites = this.sprites;
    // For example, a height of 320 gives 320 * 41123 >> 16 = 200, so panelTop is (320 - 200) >> 1
    // = 60.
    int panelHeight = getHeight() * 41123 >> 16;
    int panelWidth = getWidth() * 58089 >> 16;
    int panelTop = getHeight() - panelHeight >> 1;
    int bodyTop = panelTop + 16;
    int bodyHeight = panelHeight - 16 - 8;
    int panelLeft = getWidth() - panelWidth >> 1;
    int bodyLeft = panelLeft + 5;
    int bodyWidth = panelWidth - 10;
    int titleX = bodyLeft + 2;
    int titleY = panelTop + 8;
    int pagerX = bodyLeft + bodyWidth - 45;
    int pageLabelX = pagerX - 45;
    int pagerY = bodyTop + bodyHeight - 9;
    int textX = bodyLeft + 6;
    int textY = bodyTop + 6;

    sprites.setPaletteColor(graphics, 0);
    graphics.fillRect(panelLeft, panelTop, panelWidth, 16);
    graphics.fillRect(panelLeft, bodyTop, 5, bodyHeight);
    graphics.fillRect(bodyLeft + bodyWidth, bodyTop, 5, bodyHeight);
    graphics.fillRect(panelLeft, bodyTop + bodyHeight, panelWidth, 8);
    sprites.setPaletteColor(graphics, 14);
    graphics.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);

    drawText(graphics, titleId, getFont(1), titleX, titleY, 6);
    drawText(graphics, pageText, getFont(1), pagerX, pagerY, 3);
    drawText(graphics, 113, getFont(1), pageLabelX, pagerY, 10);
    if (pageIndex > 0)
      sprites.drawTiles(graphics, 104, 0, pagerX - 25, pagerY);
    if (pageIndex < pageCount - 1) {
      sprites.drawTiles(graphics, 103, 0, pagerX + 25, pagerY);
    }
    drawStringRange(graphics, getFont(1), 15, textX, textY, 20, pageIndex * pageSize, pageSize);
  }

  /**
   * Wraps string 42 into the line buffer and rounds the page count up. For example, 27 lines with
   * 13 per page gives 2 pages with a remainder, so 3 pages.
   */
  public final void initHelpPages() {
    layoutStringId(42, getFont(1), pageTextWidth());
    pageIndex = 0;
    pageCount = (textCount / pageSize);
    if (textCount % pageSize != 0) pageCount += 1;
    pageText[0] = digitsOf(pageIndex + 1);
    pageText[2] = digitsOf(pageCount);
  }

  /**
   * Builds the about text from string 39, a line made of label string 40 followed by the
   * MIDlet-Version property, and string 41. Each append starts where the previous text ended.
   */
  public final void initAboutPages() {
    int maxWidth = pageTextWidth();
    layoutStringId(39, getFont(1), maxWidth);
    byte[] version = textToBytes(this.midlet.getAppProperty("MIDlet-Version"));
    byte[] label = getString(40).getBytes();
    byte[] text = new byte[version.length + label.length];
    System.arraycopy(label, 0, text, 0, label.length);
    System.arraycopy(version, 0, text, label.length, version.length);
    appendBytes(text, getFont(1), maxWidth);
    appendStringId(41, getFont(1), maxWidth);

    pageIndex = 0;
    // Same rounding up as initHelpPages, done in one step: (27 + 12) / 13 = 3.
    pageCount = ((textCount + pageSize - 1) / pageSize);
    pageText[0] = digitsOf(pageIndex + 1);
    pageText[2] = digitsOf(pageCount);
  }

  /**
   * The masks combine LEFT with key 4 (0x8010) and RIGHT with key 6 (0x10040). The pressed bits
   * are consumed, so a held key turns only one page per press. The page number part is refreshed
   * on each change.
   */
  public final void handleNavigation(int keys, int actions) {
    if (((keys & 0x8010) != 0) && (pageIndex > 0)) {
      consumeKey(32784);
      pageIndex -= 1;
      pageText[0] = digitsOf(this.pageIndex + 1);
    } else if (((keys & 0x10040) != 0) && (pageIndex < pageCount - 1)) {
      consumeKey(65600);
      pageIndex += 1;
      pageText[0] = digitsOf(this.pageIndex + 1);
    }
  }

  /**
   * Specific key codes are checked before game actions, so a code listed here keeps its own mask
   * even if the device also reports a game action for it. Code -11 and unknown keys give 0 and are
   * never queued.
   */
  private int mapKeyToMask(int keyCode) {
    switch (keyCode) {
    case -11:
      return 0;
    case -8:
      return 524288;
    case -7:
      return 262144;
    case -6:
      return 131072;
    case KEY_POUND:
      return 1024;
    case KEY_STAR:
      return 2048;
    case KEY_NUM0:
      return 1;
    case KEY_NUM1:
      return 2;
    case KEY_NUM2:
      return 4;
    case KEY_NUM3:
      return 8;
    case KEY_NUM4:
      return 16;
    case KEY_NUM5:
      return 32;
    case KEY_NUM6:
      return 64;
    case KEY_NUM7:
      return 128;
    case KEY_NUM8:
      return 256;
    case KEY_NUM9:
      return 512;
    }
    switch (getGameAction(keyCode)) {
    case UP:
      return 8192;
    case LEFT:
      return 32768;
    case RIGHT:
      return 65536;
    case DOWN:
      return 16384;
    case FIRE:
      return 4096;
    }
    return 0;
  }

  /**
   * Queues the mask only while there is room; once 8 events are waiting, further ones are dropped
   * until the next tick empties the queue.
   */
  public final synchronized void keyPressed(int keyCode) {
    int mask = mapKeyToMask(keyCode);
    if ((mask != 0) && (keyQueueLength < keyQueue.length)) {
      keyQueue[(keyQueueLength++)] = mask;
    }

    // Key -11 also stops every sound, but 500 ms later on its own thread, so the key callback
    // returns at once.
    if (keyCode == -11) {
      new Thread() {
        public final void run() {
          try {
            Thread.sleep(500L);
          } catch (InterruptedException e) {}
          sound.stopAll();
        }
      }.start();
    }
  }

  /**
   * Releases are queued as negated masks so applyKeyQueue can tell them from presses.
   */
  public final synchronized void keyReleased(int keyCode) {
    int mask = mapKeyToMask(keyCode);
    if ((mask != 0) && (keyQueueLength < keyQueue.length)) {
      keyQueue[(keyQueueLength++)] = (-mask);
    }
  }

  /**
   * Scenes call this after acting on a key so the same press is not handled again on the next
   * frame.
   */
  public final void consumeKey(int mask) {
    keyState &= ~mask;
  }

  public final void clearInput() {
    keyState = 0;
  }

  /**
   * Resets the action value and drops the 524288 mask bit, the one produced by key -8.
   */
  public final void clearBrake() {
    actionState = 0;
    consumeKey(524288);
  }

  public final void setScreen(int left, int right) {
    if (left != softKeyLeft) {
      softKeyLeft = left;
    }
    if (right != softKeyRight) {
      softKeyRight = right;
    }
  }

  /**
   * Maps a soft-key menu item to its label string id. Item 0 and unknown items give -1, which
   * means no label is drawn.
   */
  private int mapMenuItem(int item) {
    switch (item) {
    case 0:
      return -1;
    case 1:
      return 10;
    case 2:
      return 11;
    case 3:
      return 12;
    case 4:
      return 18;
    case 5:
      return 19;
    case 6:
      return 20;
    case 7:
      return 21;
    case 8:
      return 22;
    case 9:
      return 23;
    case 10:
      return 24;
    case 11:
      return 25;
    case 12:
      return 26;
    }
    return -1;
  }

  /**
   * Draws the parts one after another, separated by the font spacing. For centred (0x1) or right
   * (0x8) anchors it first sums the widths and converts the anchor to left. For example, widths
   * 10, 4 and 20 with spacing 1 total 36, so a centred draw starts 18 px left of x.
   */
  public final void drawText(Graphics graphics, byte[][] parts, TextFont font, int x, int y, int anchor) {
    int drawX = x;
    int spacing = font.spacing;

    if (((anchor & 0x1) != 0) || ((anchor & 0x8) != 0)) {
      int total = -spacing;
      for (int index = 0; index < parts.length; index++) {
        byte[] part = parts[index];
        total += font.stringWidth(part, 0, part.length) + spacing;
      }
      if ((anchor & 0x1) != 0) {
        drawX -= (total >> 1);
        anchor = anchor & ~1 | 0x4;
      } else if ((anchor & 0x8) != 0) {
        drawX -= total;
        anchor = anchor & ~8 | 0x4;
      }
    }
    for (int index = 0; index < parts.length; index++) {
      byte[] part = parts[index];
      font.drawString(graphics, part, 0, part.length, drawX, y, anchor);
      drawX += font.stringWidth(part, 0, part.length) + spacing;
    }
  }

  public final void drawText(Graphics graphics, byte[] text, TextFont font, int x, int y, int anchor) {
    font.drawString(graphics, text, 0, text.length, x, y, anchor);
  }

  public final void drawText(Graphics graphics, int id, TextFont font, int x, int y, int anchor) {
    font.drawString(graphics, strBytes, getStringOffset(id), getStringLength(id), x, y, anchor);
  }

  /**
   * Draws every wrapped line, lineGap px apart. A bottom (0x20) or vertical-centre (0x2) anchor is
   * turned into top by moving the first line up by the block height, or half of it. Lines outside
   * the clip are skipped, and drawing stops once a line is fully below the clip.
   */
  public final void drawText(Graphics graphics, TextFont font, int lineGap, int x, int y, int anchor) {
    if (textCount <= 0) return;

    int lineY = y;
    if ((anchor & 0x20) != 0) {
      lineY -= font.height + lineGap * (textCount - 1);
      anchor = anchor & ~0x20 | 0x10;
    } else if ((anchor & 0x2) != 0) {
      lineY -= font.height + lineGap * (textCount - 1) >> 1;
      anchor = anchor & ~0x2 | 0x10;
    }

    int clipY = graphics.getClipY();
    int clipHeight = graphics.getClipHeight();
    int fontHeight = font.height;
    for (int line = 0; line < textCount; line++) {
      if ((lineY + fontHeight > clipY) && (lineY - fontHeight < clipY + clipHeight)) {
        // Passes the whole 55-byte row of the buffer; wrapText marks the end of the text in each
        // row with -1.
        font.drawString(graphics, lines[line], 0, 55, x, lineY, anchor);
      }
      if (lineY - fontHeight > clipY + clipHeight) return;
      lineY += lineGap;
    }
  }

  /**
   * Same as the full draw but limited to count lines from first. The block height used for
   * anchoring is taken from count even when fewer lines remain before textCount.
   */
  public final void drawStringRange(Graphics graphics, TextFont font, int lineGap, int x, int y, int anchor, int first, int count) {
    if (textCount <= 0) return;

    int lineY = y;
    if ((anchor & 0x20) != 0) {
      lineY -= font.height + lineGap * (count - 1);
      anchor = anchor & ~0x20 | 0x10;
    } else if ((anchor & 0x2) != 0) {
      lineY -= font.height + lineGap * (count - 1) >> 1;
      anchor = anchor & ~0x2 | 0x10;
    }

    int clipY = graphics.getClipY();
    int clipHeight = graphics.getClipHeight();
    int fontHeight = font.height;
    int end = first + count;
    if (end > textCount) end = textCount;
    for (int line = first; line < end; line++) {
      if ((lineY + fontHeight > clipY) && (lineY - fontHeight < clipY + clipHeight)) {
        font.drawString(graphics, lines[line], 0, 55, x, lineY, anchor);
      }
      if (lineY - fontHeight > clipY + clipHeight) return;
      lineY += lineGap;
    }
  }

  /**
   * Wraps from row 0, replacing any previous text.
   */
  public final int layoutStringId(int id, TextFont font, int maxWidth) {
    this.textCount = wrapText(strBytes, getStringOffset(id), getStringLength(id), font, maxWidth, 0);
    return this.textCount;
  }

  /**
   * Appends after the rows already in use, starting on the row the previous wrap left empty.
   */
  public final int appendStringId(int id, TextFont font, int maxWidth) {
    this.textCount += wrapText(strBytes, getStringOffset(id), getStringLength(id), font, maxWidth, this.textCount);
    return this.textCount;
  }

  public final int appendBytes(byte[] text, TextFont font, int maxWidth) {
    this.textCount += wrapText(text, 0, text.length, font, maxWidth, this.textCount);
    return this.textCount;
  }

  // Splits text into the line buffer; 0x7f and '\n' end a line, 0x16 is a break point
  public final int wrapText(byte[] text, int offset, int length, TextFont font, int maxWidth, int firstLine) {
    int lineCount = 0;
    int start = offset;
    int lineWidth = 0;
    int breakAt = 0;
    boolean more;
    do {
      int pos = start;
      while (pos < offset + length) {
        int width = font.stringWidth(text, start, pos - start);
        if (width <= maxWidth) {
          char c = (char) text[pos];
          if ((c == '\u007f') || (c == '\n') || (c == '\u0016') || (pos == offset + length - 1)) {
            lineWidth = width;
            breakAt = pos;
            if (((char) text[pos] == '\u0016') || (pos == offset + length - 1)) {
              lineWidth += font.charWidth(text[pos]);
              breakAt++;
            }
            if ((char) text[pos] == '\u007f') {
              break;
            }
          }
          pos++;
          continue;
        }
        if (lineWidth == 0) {
          lineWidth = width;
          breakAt = pos;
        }
        break;
      }
      // A pass with no break width means the text is used up, so this last pass writes an empty
      // row and ends the loop. The return value subtracts that row, and the next append overwrites
      // it.
      if ((lineWidth == 0) && ((breakAt >= offset + length - 1) || ((char) text[breakAt] != '\u007f'))) {
        breakAt = offset + length;
        more = false;
      } else {
        more = true;
      }
      int column = 0;
      int src = start;
      while (src < breakAt) {
        lines[(firstLine + lineCount)][(column++)] = text[src++];
      }
      int line = firstLine + lineCount++;
      lines[line][column] = -1;
      start = breakAt + 1;
      // Breaks that were moved past their character, a 0x16 or a cut at overflow, would otherwise
      // skip one byte. Stepping back starts the next line at the first unwritten byte. After a
      // '\n' or 0x7f break the separator itself is skipped.
      if ((breakAt > offset) && (breakAt < text.length) && ((char) text[breakAt] != '\u007f') && ((char) text[breakAt] != '\n')) start--;
      lineWidth = 0;
      breakAt = start;
    } while (more);
    return lineCount - 1;
  }

  /**
   * The arithmetic treats the upper 16 bits as whole seconds. For example, 75 << 16 gives 1
   * minute, and the remaining 15 << 16 is formatted by FixedMath.formatSeconds. Under a minute,
   * only the seconds part is returned. Which separator is used depends on whether the seconds text
   * is shorter than 5 codes.
   */
  public static final byte[][] formatTime(int time) {
    int minutes = (time >> 16) / 60;
    byte[] seconds = textToBytes(FixedMath.formatSeconds(time - (minutes * 60 << 16)));

    byte[][] parts;
    if (minutes > 0) {
      parts = new byte[3][];
      parts[0] = digitsOf(minutes);
      if (seconds.length < 5) parts[1] = secondSeparator; else parts[1] = minuteSeparator;
      parts[2] = seconds;
    } else {
      parts = new byte[][] { seconds };
    }
    return parts;
  }

  /**
   * Returns digit values 0 to 9 rather than characters; these equal the font codes textToBytes
   * gives for '0' to '9'.
   */
  public static final byte[] digitsOf(int value) {
    String text = String.valueOf(value);
    byte[] digits = new byte[text.length()];
    for (int index = digits.length - 1; index >= 0; index--) {
      digits[index] = ((byte) (text.charAt(index) - '0'));
    }
    return digits;
  }

  /**
   * Writes the decimal digits of value right-aligned into digits, leaving positions before them
   * untouched. It returns the index of the first digit written when any digit changed, else -1.
   * For example, [0,1,2] and 45 become [0,4,5] and the method returns 1.
   */
  public static final int writeDigits(int value, byte[] digits) {
    boolean changed = false;
    int index = digits.length - 1;
    do {
      byte digit = (byte) (value % 10);
      value /= 10;
      if (digits[index] != digit) changed = true;
      digits[(index--)] = digit;
    } while (value > 0);
    if (changed) return index + 1;
    return -1;
  }

  /**
   * Converts text into the font's code numbers: digits 0 to 9, space 10, punctuation from 11, and
   * A to Z as 32 to 57, with accented Latin and Cyrillic capitals after those. Cyrillic letters
   * with Latin look-alikes and the dotless i reuse the Latin codes. Lowercase letters and any
   * unlisted character fall to 0, which is also the code for '0'.
   */
  public static final byte[] textToBytes(String text) {
    byte[] bs = new byte[text.length()];
    for (int index = bs.length - 1; index >= 0; index--) {
      byte code = 0;
      switch (text.charAt(index)) {
      case ' ':
        code = 10;
        break;
      case '!':
        code = 11;
        break;
      case '"':
        code = 92;
        break;
      case '#':
        code = 12;
        break;
      case '$':
        code = 13;
        break;
      case '%':
        code = 14;
        break;
      case '&':
        code = 15;
        break;
      case '\'':
        code = 16;
        break;
      case '(':
        code = 17;
        break;
      case ')':
        code = 18;
        break;
      case '*':
        code = 19;
        break;
      case '+':
        code = 20;
        break;
      case ',':
        code = 21;
        break;
      case '-':
        code = 22;
        break;
      case '.':
        code = 23;
        break;
      case '/':
        code = 24;
        break;
      case '0':
        code = 0;
        break;
      case '1':
        code = 1;
        break;
      case '2':
        code = 2;
        break;
      case '3':
        code = 3;
        break;
      case '4':
        code = 4;
        break;
      case '5':
        code = 5;
        break;
      case '6':
        code = 6;
        break;
      case '7':
        code = 7;
        break;
      case '8':
        code = 8;
        break;
      case '9':
        code = 9;
        break;
      case ':':
        code = 25;
        break;
      case ';':
        code = 26;
        break;
      case '<':
        code = 27;
        break;
      case '=':
        code = 28;
        break;
      case '>':
        code = 29;
        break;
      case '?':
        code = 30;
        break;
      case '@':
        code = 31;
        break;
      case 'A':
        code = 32;
        break;
      case 'B':
        code = 33;
        break;
      case 'C':
        code = 34;
        break;
      case 'D':
        code = 35;
        break;
      case 'E':
        code = 36;
        break;
      case 'F':
        code = 37;
        break;
      case 'G':
        code = 38;
        break;
      case 'H':
        code = 39;
        break;
      case 'I':
        code = 40;
        break;
      case 'J':
        code = 41;
        break;
      case 'K':
        code = 42;
        break;
      case 'L':
        code = 43;
        break;
      case 'M':
        code = 44;
        break;
      case 'N':
        code = 45;
        break;
      case 'O':
        code = 46;
        break;
      case 'P':
        code = 47;
        break;
      case 'Q':
        code = 48;
        break;
      case 'R':
        code = 49;
        break;
      case 'S':
        code = 50;
        break;
      case 'T':
        code = 51;
        break;
      case 'U':
        code = 52;
        break;
      case 'V':
        code = 53;
        break;
      case 'W':
        code = 54;
        break;
      case 'X':
        code = 55;
        break;
      case 'Y':
        code = 56;
        break;
      case 'Z':
        code = 57;
        break;
      case '[':
        code = 58;
        break;
      case ']':
        code = 59;
        break;
      case '_':
        code = 91;
        break;
      case '|':
        code = 127;
        break;
      case '\u00c0':
        code = 61;
        break;
      case '\u00c1':
        code = 60;
        break;
      case '\u00c2':
        code = 63;
        break;
      case '\u00c3':
        code = 62;
        break;
      case '\u00c7':
        code = 65;
        break;
      case '\u00c8':
        code = 70;
        break;
      case '\u00c9':
        code = 67;
        break;
      case '\u00ca':
        code = 69;
        break;
      case '\u00cd':
        code = 71;
        break;
      case '\u00ce':
        code = 72;
        break;
      case '\u00d2':
        code = 79;
        break;
      case '\u00d3':
        code = 76;
        break;
      case '\u00d4':
        code = 77;
        break;
      case '\u00d5':
        code = 78;
        break;
      case '\u00d6':
        code = 80;
        break;
      case '\u00da':
        code = 85;
        break;
      case '\u00db':
        code = 87;
        break;
      case '\u00dc':
        code = 88;
        break;
      case '\u00dd':
        code = 89;
        break;
      case '\u0104':
        code = 98;
        break;
      case '\u0106':
        code = 93;
        break;
      case '\u010c':
        code = 64;
        break;
      case '\u010e':
        code = 66;
        break;
      case '\u0118':
        code = 94;
        break;
      case '\u011a':
        code = 68;
        break;
      case '\u011e':
        code = 74;
        break;
      case '\u0130':
        code = 73;
        break;
      case '\u0131':
        code = 40;
        break;
      case '\u0141':
        code = 96;
        break;
      case '\u0143':
        code = 97;
        break;
      case '\u0147':
        code = 75;
        break;
      case '\u0158':
        code = 81;
        break;
      case '\u015a':
        code = 100;
        break;
      case '\u015e':
        code = 83;
        break;
      case '\u0160':
        code = 82;
        break;
      case '\u0164':
        code = 84;
        break;
      case '\u016e':
        code = 86;
        break;
      case '\u0179':
        code = 90;
        break;
      case '\u017b':
        code = 95;
        break;
      case '\u017d':
        code = 99;
        break;
      case '\u0410':
        code = 32;
        break;
      case '\u0411':
        code = 101;
        break;
      case '\u0412':
        code = 33;
        break;
      case '\u0413':
        code = 102;
        break;
      case '\u0414':
        code = 103;
        break;
      case '\u0415':
        code = 36;
        break;
      case '\u0416':
        code = 104;
        break;
      case '\u0417':
        code = 105;
        break;
      case '\u0418':
        code = 106;
        break;
      case '\u0419':
        code = 107;
        break;
      case '\u041a':
        code = 42;
        break;
      case '\u041b':
        code = 108;
        break;
      case '\u041c':
        code = 44;
        break;
      case '\u041d':
        code = 39;
        break;
      case '\u041e':
        code = 46;
        break;
      case '\u041f':
        code = 109;
        break;
      case '\u0420':
        code = 47;
        break;
      case '\u0421':
        code = 34;
        break;
      case '\u0422':
        code = 51;
        break;
      case '\u0423':
        code = 110;
        break;
      case '\u0424':
        code = 111;
        break;
      case '\u0425':
        code = 55;
        break;
      case '\u0426':
        code = 112;
        break;
      case '\u0427':
        code = 113;
        break;
      case '\u0428':
        code = 114;
        break;
      case '\u0429':
        code = 115;
        break;
      case '\u042a':
        code = 116;
        break;
      case '\u042b':
        code = 117;
        break;
      case '\u042c':
        code = 118;
        break;
      case '\u042d':
        code = 119;
        break;
      case '\u042e':
        code = 120;
        break;
      case '\u042f':
        code = 121;
        break;
      default:
        code = 0;
        break;
      }
      bs[index] = code;
    }
    return bs;
  }

  /**
   * Maps the font index used by callers to the four loaded fonts; any other index returns null.
   */
  public final TextFont getFont(int index) {
    switch (index) {
    case 0:
      return fontSmallWhite;
    case 1:
      return fontWhite;
    case 2:
      return fontBlack;
    case 3:
      return fontTitle;
    }
    return null;
  }

  /**
   * Builds a String from the raw table bytes of the id's range, using the platform's default
   * encoding.
   */
  public final String getString(int id) {
    return new String(strBytes, getStringOffset(id), getStringLength(id));
  }

  /**
   * Each id owns two entries in strOffsets: for example, id 5 reads its offset at index 10 and its
   * length at index 11.
   */
  public final int getStringOffset(int id) {
    return strOffsets[(id << 1)];
  }

  public final int getStringLength(int id) {
    return strOffsets[((id << 1) + 1)];
  }

  public final int getStringWidth(int id, TextFont font) {
    return font.stringWidth(strBytes, getStringOffset(id), getStringLength(id));
  }

  /**
   * Locale -1 means no saved choice. The Force-Locale application property is used when it names a
   * known prefix. Otherwise, or for "auto", the device's microedition.locale is used, and failing
   * that the text after "auto-". For example, "auto-pl" with no device locale gives index 3.
   * Anything unmatched loads the English table and leaves locale at -1, so detection runs again
   * next time.
   */
  public final void loadLocale(byte localeIndex) {
    if (localeIndex == -1) {
      String name = null;
      try {
        // A missing property makes toLowerCase throw on null; catching that leaves the name null,
        // which is then treated as "auto".
        name = midlet.getAppProperty("Force-Locale").toLowerCase();
      } catch (NullPointerException e) {}
      if ((name == null) || (name.length() == 0)) name = "auto";
      if ((name.startsWith("auto")) || (!name.startsWith("en") && !name.startsWith("pt") && !name.startsWith("cz")
          && !name.startsWith("pl") && !name.startsWith("tr") && !name.startsWith("ru") && !name.startsWith("menu"))) {
        String deviceLocale = System.getProperty("microedition.locale");
        if ((deviceLocale != null) && (deviceLocale.length() != 0)) {
          name = deviceLocale.toLowerCase();
        } else if (name.startsWith("auto-")) {
          name = name.substring(5);
        } else {
          name = null;
        }
      }
      if ((name != null) && (name.length() != 0)) {
        if (name.startsWith("en")) localeIndex = 0;
        else if (name.startsWith("pt")) localeIndex = 1;
        else if (name.startsWith("cz") || name.startsWith("cs")) localeIndex = 2;
        else if (name.startsWith("pl")) localeIndex = 3;
        else if (name.startsWith("tr")) localeIndex = 4;
        else if (name.startsWith("ru")) localeIndex = 5;
      }
    }
    if ((localeIndex >= 0) && (localeIndex < localeIds.length)) {
      loadStringTable(loader.openStream(localeIds[localeIndex]));
      locale = localeIndex;
      return;
    }
    loadStringTable(loader.openStream(localeIds[0]));
    locale = -1;
  }

  /**
   * Header: an unused short, then the string count and the byte count. The (offset, length) pairs
   * follow, then the text bytes. The byte array gets one extra trailing 0. A read error leaves the
   * previous table in place and only logs.
   */
  private void loadStringTable(InputStream stream) {
    try {
      sleepMillis(20);
      DataInputStream dataStream = new DataInputStream(stream);
      dataStream.readUnsignedShort();
      int stringCount = dataStream.readUnsignedShort();
      int byteCount = dataStream.readUnsignedShort();
      strOffsets = new int[stringCount << 1];
      for (int index = 0; index < stringCount << 1; index += 2) {
        strOffsets[index] = dataStream.readShort();
        strOffsets[(index + 1)] = dataStream.readShort();
      }
      strBytes = new byte[byteCount + 1];
      for (int index = 0; index < byteCount; index++) {
        strBytes[index] = dataStream.readByte();
      }
      strBytes[byteCount] = 0;
      dataStream.close();
      sleepMillis(50);
    } catch (IOException e) {
      System.err.println("Error loading strings");
    }
  }

  /**
   * Frees both slots. The next drawTextWidth call restarts its animation from the unscrolled
   * position with a fresh pause.
   */
  public final void clearAnims() {
    for (int index = 0; index < animIds.length; index++) {
      animIds[index] = -1;
      animFrames[index] = null;
    }
  }

  /**
   * Resets the slot's timer and offset and caches the string's width, so updateAnims knows how far
   * to scroll before wrapping.
   */
  private void startAnim(int slot, TextFont font, int id) {
    if (slot < animIds.length) {
      animElapsed[slot] = 0L;
      animIds[slot] = id;
      animFrames[slot] = null;
      if (animIds[slot] != -1) {
        animWidths[slot] = getStringWidth(id, font);
        animOffsets[slot] = 0;
      }
    }
  }

  /**
   * Width sums each part plus spacing, including one spacing after the last part. The array
   * reference is kept so drawTextWidth can tell when a different array is passed.
   */
  private void startAnimFrames(int slot, TextFont font, byte[][] parts) {
    if (slot < animIds.length) {
      animElapsed[slot] = 0L;
      animIds[slot] = -1;
      animFrames[slot] = parts;
      if (animFrames[slot] != null) {
        int spacing = font.spacing;
        int width = 0;
        for (int index = 0; index < parts.length; index++) {
          byte[] part = parts[index];
          width += font.stringWidth(part, 0, part.length) + spacing;
        }
        animWidths[slot] = width;
        animOffsets[slot] = 0;
      }
    }
  }

  /**
   * After the pause the offset grows by 20 px per 1024 ms. A full period is the text width plus a
   * 20 px gap; when it is reached, both offset and timer are wound back so the scroll continues
   * without a new pause. For example, width 100 and 6144 ms of scrolling give 6144 * 20 >> 10 =
   * 120, which wraps to 0, and the timer drops by (120 << 10) / 20 = 6144.
   */
  public final void updateAnims(long elapsedMs) {
    for (int slot = 0; slot < animIds.length; slot++) {
      if ((animIds[slot] != -1) || (animFrames[slot] != null)) {
        animElapsed[slot] += elapsedMs;
        // Scrolling starts after a 1.5 s pause
        if (animElapsed[slot] > 1500L) {
          long scrollTime = animElapsed[slot] - 1500L;
          animOffsets[slot] = ((int) (scrollTime * 20L >> 10));
          int period = animWidths[slot] + 20;
          if (animOffsets[slot] >= period) {
            animOffsets[slot] -= period;
            animElapsed[slot] -= (long) ((period << 10) / 20);
          }
        }
      }
    }
  }

  /**
   * A different string id restarts the slot. Text that fits is drawn normally. Otherwise the clip
   * is narrowed to maxWidth, placed according to the anchor, and the text is drawn twice, the
   * second copy a width plus 20 px behind, so the scroll loops without a blank stretch.
   */
  public final void drawTextWidth(int slot, Graphics graphics, int id, TextFont font, int x, int y, int maxWidth, int anchor) {
    if (slot >= animIds.length) return;
    if (animIds[slot] != id) {
      startAnim(slot, font, id);
    }
    if (animWidths[slot] <= maxWidth) {
      drawText(graphics, id, font, x, y, anchor);
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int left = x;
    if ((anchor & 0x1) != 0) left = x - (maxWidth >> 1);
    else if ((anchor & 0x8) != 0) left = x - maxWidth;
    graphics.setClip(left, clipY, maxWidth, clipHeight);
    drawText(graphics, animIds[slot], font, x - animOffsets[slot], y, anchor);
    drawText(graphics, animIds[slot], font, x - animOffsets[slot] + animWidths[slot] + 20, y, anchor);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void drawTextWidth(int slot, Graphics graphics, byte[][] parts, TextFont font, int x, int y, int maxWidth, int anchor) {
    if (slot >= animIds.length) {
      return;
    }
    // Compared by reference, so passing a new array with the same contents restarts the scroll and
    // its pause.
    if (animFrames[slot] != parts) {
      startAnimFrames(slot, font, parts);
    }
    if (animWidths[slot] <= maxWidth) {
      drawText(graphics, parts, font, x, y, anchor);
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int left = x;
    if ((anchor & 0x1) != 0) left = x - (maxWidth >> 1);
    else if ((anchor & 0x8) != 0) left = x - maxWidth;
    graphics.setClip(left, clipY, maxWidth, clipHeight);
    drawText(graphics, animFrames[slot], font, x - animOffsets[slot], y, anchor);
    drawText(graphics, animFrames[slot], font, x - animOffsets[slot] + animWidths[slot] + 20, y, anchor);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * The fade runs from the top value down to 0; updateScene moves it and isFadeDone reports when
   * it reaches 0.
   */
  public final void startFadeOut() {
    fadeLevel = 16777215;
    fadeDirection = -1;
    fadeActive = true;
  }

  public final void startFadeIn() {
    fadeLevel = 0;
    fadeDirection = 1;
    fadeActive = true;
  }

  /**
   * Stops the fade; isFadeDone reports done because the level is held at the top while the
   * direction points down.
   */
  public final void clearFade() {
    fadeLevel = 16777215;
    fadeDirection = -1;
    fadeActive = false;
  }

  public final boolean isFadeDone() {
    if (((fadeDirection > 0) && (fadeLevel >= 16777215)) || ((fadeDirection < 0) && (fadeLevel <= 0))) return true;
    return false;
  }

  public final boolean isFading() {
    if ((fadeActive) && (!isFadeDone())) return true;
    return false;
  }

  public final boolean isFadingOut() {
    if ((isFading()) && (fadeDirection == -1)) return true;
    return false;
  }

  /**
   * Phase -1 is passed as the default start phase.
   */
  public final void switchScene(int scene) {
    enterScene(scene, (byte) -1);
  }

  /**
   * Releases the current scene and sets currentScene to null before the 1 s sleep, so ticks and
   * paints during the switch skip the scene. Scenes are created once and reused afterwards. The
   * phase is set after start, and input is cleared so keys held across the switch do not reach the
   * new scene.
   */
  public final void enterScene(int scene, byte phase) {
    if (currentScene != null) {
      currentScene.release();
    }
    currentScene = null;
    clearFade();
    sleepMillis(1000);
    currentScene = scenes[scene];
    if (currentScene == null) {
      switch (scene) {
      case 0:
        scenes[scene] = new RaceScreen();
        break;
      case 1:
        scenes[scene] = new RaceScreen2(this);
        break;
      default:
        break;
      }
      currentScene = scenes[scene];
    }
    currentScene.start();
    currentScene.phase = phase;
    clearInput();
    clearBrake();
  }

  /**
   * Reenters scene 1 from the start, and only when a RaceScreen2 is showing.
   */
  public final void returnToMenu() {
    if ((currentScene instanceof RaceScreen2))
      switchScene(1);
  }

  /**
   * With now false, the collection waits until the end of the next tick.
   */
  public final void requestGc(boolean now) {
    if (now) {
      System.gc();
      gcRequested = false;
    } else {
      gcRequested = true;
    }
  }

  /**
   * Loads every sprite in sheetGroups tagged with mask 67108864, which is every entry except
   * sprite 60.
   */
  public final void initSettingsView() {
    preloadSprites(67108864);
  }

  /**
   * Loads the tips panel from resource 0 once; later calls keep the existing panel.
   */
  public final void createTips() {
    if (tips == null) {
      tips = new TipsPanel();
      tips.load(loader.openStream(0));
    }
  }

  /**
   * Uses fixed screen coordinates for the separator and label backgrounds. The label widths are
   * computed but not used in drawing. The right soft key's label is drawn centred near the left
   * edge and the left soft key's near the right edge, both with anchor 33, bottom and horizontal
   * centre.
   */
  public final void drawSoftKeysWide(Graphics graphics) {
    int rightKeyLabel = mapMenuItem(softKeyRight);
    int leftKeyLabel = mapMenuItem(softKeyLeft);
    int width = getWidth();
    int height = getHeight();
    TextFont font = getFont(3);
    int labelWidth = Math.max(Math.max(rightKeyLabel != -1 ? getStringWidth(rightKeyLabel, font) : 0, leftKeyLabel != -1 ? getStringWidth(leftKeyLabel, font) : 0), 35) + 4;
    int leftX = labelWidth >> 1;
    int rightX = width - leftX - 1;

    graphics.setColor(128, 128, 128);
    graphics.fillRect(0, 405, width, 2);
    if (rightKeyLabel != -1) {
      graphics.setColor(128, 128, 128);
      graphics.fillRect(0, 405, 50, 10);
      drawText(graphics, rightKeyLabel, font, leftX, height, 33);
    }
    if (leftKeyLabel != -1) {
      graphics.setColor(128, 128, 128);
      graphics.fillRect(300, 405, 60, 15);
      drawText(graphics, leftKeyLabel, font, rightX, height, 33);
    }
  }

  /**
   * Soft-key labels are hidden while a fade is running.
   */
  public final void drawOverlay(Graphics graphics) {
    if (isFading()) return;
    drawSoftKeys(graphics);
  }

  /**
   * Each label sits on an 18 px bar at least 43 px wide, or its text width plus 6. The right soft
   * key's label is drawn left-anchored at x 3, and the left soft key's right-anchored 3 px from
   * the right edge.
   */
  public final void drawSoftKeys(Graphics graphics) {
    int rightKeyLabel = mapMenuItem(softKeyRight);
    int leftKeyLabel = mapMenuItem(softKeyLeft);
    int textY = getHeight() - 3;
    int barTop = getHeight() - 18;
    TextFont font = getFont(1);
    int labelWidth = Math.max(Math.max(rightKeyLabel != -1 ? getStringWidth(rightKeyLabel, font) : 0, leftKeyLabel != -1 ? getStringWidth(leftKeyLabel, font) : 0), 37) + 6;

    sprites.setPaletteColor(graphics, 0);
    if (rightKeyLabel != -1) {
      graphics.fillRect(0, barTop, labelWidth, 18);
      drawText(graphics, rightKeyLabel, font, 3, textY, 36);
    }
    if (leftKeyLabel != -1) {
      graphics.fillRect(getWidth() - labelWidth, barTop, labelWidth, 18);
      drawText(graphics, leftKeyLabel, font, getWidth() - 3, textY, 40);
    }
  }

  public final void drawBackdrop(Graphics graphics) {
    sprites.setPaletteColor(graphics, 0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    drawText(graphics, 48, getFont(1), centerX(), centerY(), 3);
  }

  /**
   * Places the bar 19 px above the bottom of the screen.
   */
  public final void drawProgressBar(Graphics graphics, int percent) {
    drawProgressBarAt(graphics, percent, getHeight() - 19);
  }

  /**
   * percent * 41 >> 12 is close to percent / 100, so 0 to 100 spans the width. For example, width
   * 240 at 50 gives 492000 >> 12 = 120. Filled strips above and below the band use colour 26, the
   * rest colour 14.
   */
  public final void drawProgressBarAt(Graphics graphics, int percent, int barY) {
    int width = getWidth();
    int filled = width * percent * 41 >> 12;
    int top = barY - 8;
    sprites.setPaletteColor(graphics, 0);
    graphics.fillRect(0, top, width, 16);
    drawText(graphics, 48, getFont(1), width >> 1, barY, 3);
    sprites.setPaletteColor(graphics, 26);
    graphics.fillRect(0, top - 2, filled, 2);
    graphics.fillRect(0, top + 16, filled, 2);
    sprites.setPaletteColor(graphics, 14);
    graphics.fillRect(filled, top - 2, width - filled, 2);
    graphics.fillRect(filled, top + 16, width - filled, 2);
  }

  /**
   * Resource 21 is read twice: first for the count to size the arrays, then again, skipping that
   * count byte, for the records. Each record holds a TRACK_IDS index byte, a LAP_LENGTHS index
   * short, a bonus int, a PART_IDS index short and a flag byte.
   */
  public final void loadTracks() {
    try {
      InputStream stream = loader.openStream(21);
      DataInputStream dataStream = new DataInputStream(stream);
      trackCount = dataStream.readByte();
      dataStream.close();
      System.gc();
      trackCodes = new short[trackCount];
      lapLengths = new short[trackCount];
      trackBonuses = new int[trackCount];
      trackParts = new short[trackCount];
      trackHasFlag = new byte[trackCount];

      stream = loader.openStream(21);
      dataStream = new DataInputStream(stream);
      dataStream.readByte();
      for (int index = 0; index < trackCount; index++) {
        trackCodes[index] = TrackDataTable.TRACK_IDS[dataStream.readByte()];
        lapLengths[index] = TrackDataTable.LAP_LENGTHS[dataStream.readShort()];
        trackBonuses[index] = dataStream.readInt();
        trackParts[index] = TrackDataTable.PART_IDS[dataStream.readShort()];
        trackHasFlag[index] = dataStream.readByte();
      }
      dataStream.close();
    } catch (IOException e) {
      System.out.println("Error reading track resource data");
    }
  }

  /**
   * A track counts as unlocked when no event group lists it, or when maxStage has reached the
   * group that lists it first.
   */
  public final byte countUnlockedTracks() {
    byte count = 0;
    for (byte track = 0; track < trackCount; track++) {
      byte group = findTrackGroup(track);
      if ((group == -1) || (maxStage >= group)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the track at the given position among the unlocked ones. When position is past the
   * last one, it returns the number of unlocked tracks instead of an index.
   */
  public final byte findUnlockedTrack(int position) {
    byte count = 0;
    for (byte track = 0; track < trackCount; track++) {
      byte group = findTrackGroup(track);
      if ((group == -1) || (maxStage >= group)) {
        if (count++ == position) return track;
      }
    }
    return count;
  }

  /**
   * Returns the first group whose stage list contains the track index, or -1 when it appears in
   * none.
   */
  private byte findTrackGroup(byte track) {
    for (int group = 0; group < groupCount; group++) {
      for (int stage = 0; stage < eventGroups[group].length; stage++) {
        if (eventGroups[group][stage] == track) {
          return (byte) group;
        }
      }
    }
    return -1;
  }

  public final short getTrackPart() {
    return trackParts[trackIndex];
  }

  public final boolean isTrackFlagged() {
    if (trackHasFlag[trackIndex] != 0) return true;
    return false;
  }

  public final int getLapLength() {
    return lapLengths[trackIndex];
  }

  /**
   * Reads resource 3 twice in the same way as loadTracks. Each car record stores ids, price,
   * flags, 4 stats, twelve tuning ints, a lap count and a segment, delta and time triple per lap.
   * The engine id is copied from the model id, not read.
   */
  public final void loadCars() {
    try {
      InputStream stream = loader.openStream(3);
      DataInputStream dataStream = new DataInputStream(stream);
      byte count = dataStream.readByte();
      dataStream.close();
      sleepMillis(20);
      carIds = new short[count];
      carPrices = new int[count];
      carFlags = new byte[count];
      carBodyIds = new short[count];
      carModelIds = new short[count];
      carEngineIds = new short[count];
      carStats = new int[count][4];
      carTopSpeeds = new int[count];
      carAccels = new int[count];
      carGrips = new int[count];
      carBrakes = new int[count];
      carBoosts = new int[count];
      carWeights = new int[count];
      carPowers = new int[count];
      carHandlings = new int[count];
      carDrags = new int[count];
      carDirections = new int[count];
      carRanks = new int[count];
      carSpeedBonuses = new int[count];
      carLapCounts = new byte[count];
      carSegments = new int[count][];
      carTimes = new int[count][];
      carDeltas = new int[count][];
      stream = loader.openStream(3);
      dataStream = new DataInputStream(stream);
      byte carCount = dataStream.readByte();
      for (int car = 0; car < carCount; car++) {
        carIds[car] = CarDataTable.CAR_IDS[dataStream.readByte()];
        carPrices[car] = dataStream.readInt();
        carFlags[car] = dataStream.readByte();
        carBodyIds[car] = CarDataTable.MODEL_IDS[dataStream.readByte()];
        carModelIds[car] = CarDataTable.MODEL_IDS[dataStream.readByte()];
        carEngineIds[car] = carModelIds[car];
        for (int stat = 0; stat < 4; stat++) {
          carStats[car][stat] = dataStream.readInt();
        }
        carTopSpeeds[car] = dataStream.readInt();
        carAccels[car] = dataStream.readInt();
        carGrips[car] = dataStream.readInt();
        carBrakes[car] = dataStream.readInt();
        carBoosts[car] = dataStream.readInt();
        carWeights[car] = dataStream.readInt();
        carPowers[car] = dataStream.readInt();
        carHandlings[car] = dataStream.readInt();
        carDrags[car] = dataStream.readInt();
        carDirections[car] = dataStream.readInt();
        carRanks[car] = dataStream.readInt();
        carSpeedBonuses[car] = dataStream.readInt();
        carLapCounts[car] = dataStream.readByte();
        carSegments[car] = new int[carLapCounts[car]];
        carDeltas[car] = new int[carLapCounts[car]];
        carTimes[car] = new int[carLapCounts[car]];
        for (int lap = 0; lap < carLapCounts[car]; lap++) {
          carSegments[car][lap] = dataStream.readInt();
          carDeltas[car][lap] = dataStream.readInt();
          carTimes[car][lap] = dataStream.readInt();
          // The stored delta is discarded: lap 0 gets 0, and each later lap is derived from the
          // previous lap's time through FixedMath.mul.
          if (lap == 0) {
            carDeltas[car][lap] = 0;
          } else {
            carDeltas[car][lap] = FixedMath.mul(carTimes[car][(lap - 1)], 54613);
          }
        }
      }
      dataStream.close();
    } catch (Exception e) {
      System.out.println("Failed to load car data");
      e.printStackTrace();
    }
  }

  /**
   * Parses resource 25 into local arrays and publishes them to the fields only after the whole
   * file is read. A failure part way leaves the previous field values unchanged. Costs and limits
   * are indexed [part][quality - 1].
   */
  public final void loadTunerShop() {
    try {
      InputStream stream = loader.openStream(25);
      DataInputStream dataStream = new DataInputStream(stream);
      byte count = dataStream.readByte();
      dataStream.close();
      System.gc();
      short[] ids = new short[count];
      short[] altIds = new short[count];
      short[] flags = new short[count];
      short[][] partIds = new short[count][];
      int[][] costs = new int[count][];
      int[][] limits = new int[count][];
      stream = loader.openStream(25);
      dataStream = new DataInputStream(stream);
      byte entryCount = dataStream.readByte();
      for (int entry = 0; entry < entryCount; entry++) {
        ids[entry] = ShopDataTable.ITEM_IDS[dataStream.readByte()];
        altIds[entry] = ShopDataTable.ITEM_IDS[dataStream.readByte()];
        flags[entry] = ShopDataTable.FLAG_IDS[dataStream.readByte()];
        byte partCount = dataStream.readByte();
        partIds[entry] = new short[partCount];
        costs[entry] = new int[partCount];
        limits[entry] = new int[partCount];
        for (int part = 0; part < partCount; part++) {
          partIds[entry][part] = ShopDataTable.ITEM_IDS[dataStream.readByte()];
          costs[entry][part] = dataStream.readInt();
          limits[entry][part] = dataStream.readInt();
        }
      }
      dataStream.close();
      partNames = ids;
      partTitles = altIds;
      partIcons = flags;
      upgradeNames = partIds;
      partCosts = costs;
      partLimits = limits;
    } catch (Exception e) {
      System.out.println("Failed to load tuner shop data");
      e.printStackTrace();
    }
  }

  /**
   * Finds, across all cars, the range of the last lap time, the first segment and the drag. Each
   * maximum is scaled by the part limit at index 3 and each minimum by a fixed factor. The scales
   * are then computed as FixedMath.div(65536, top - min). It needs both loadCars and loadTunerShop
   * to have run.
   */
  private void computeCalibration() {
    int carCount = getCarCount();
    int maxA = 0;
    int maxB = 0;
    int maxC = 0;
    minA = Integer.MAX_VALUE;
    minB = Integer.MAX_VALUE;
    minC = Integer.MAX_VALUE;
    for (int car = 0; car < carCount; car++) {
      maxA = Math.max(maxA, carTimes[car][(carLapCounts[car] - 1)]);
      minA = Math.min(minA, carTimes[car][(carLapCounts[car] - 1)]);
      maxB = Math.max(maxB, carSegments[car][0]);
      minB = Math.min(minB, carSegments[car][0]);
      maxC = Math.max(maxC, carDrags[car]);
      minC = Math.min(minC, carDrags[car]);
    }

    int topA = FixedMath.mul(maxA, partLimits[0][3]);
    int topB = FixedMath.mul(maxB, partLimits[1][3]);
    int topC = FixedMath.mul(maxC, partLimits[2][3]);
    minA = FixedMath.mul(minA, 58982);
    minB = FixedMath.mul(minB, 58982);
    minC = FixedMath.mul(minC, 58982);
    scaleA = FixedMath.div(65536, topA - minA);
    scaleB = FixedMath.div(65536, topB - minB);
    scaleC = FixedMath.div(65536, topC - minC);

    // The boost scale uses a fixed range instead of car data: FixedMath.div(65536, 262144 +
    // 32768).
    offsetD = -32768;
    scaleD = FixedMath.div(65536, 262144 - offsetD);
  }

  /**
   * Walks the id and mask pairs until the -1 end marker. It keeps retrying each matching image
   * every 25 ms until it loads, so the call blocks until all of them are in memory.
   */
  public final void preloadSprites(int mask) {
    ResourceLoader loader = this.loader;
    TileMap sprites = this.sprites;
    for (int entry = 0; sheetGroups[(entry << 1)] != -1; entry++) {
      if ((sheetGroups[((entry << 1) + 1)] & mask) != 0) {
        while (!sprites.loadImage(loader, sheetGroups[(entry << 1)])) {
          sleepMillis(25);
        }
      }
    }
    System.gc();
    try {
      Thread.sleep(16L);
    } catch (InterruptedException e) {}
  }

  /**
   * Frees every sprite whose group mask overlaps mask, then pauses 25 ms through sleepMillis,
   * which also collects garbage.
   */
  public final void releaseSprites(int mask) {
    ResourceLoader loader = this.loader;
    TileMap sprites = this.sprites;
    for (int entry = 0; sheetGroups[(entry << 1)] != -1; entry++) {
      if ((sheetGroups[((entry << 1) + 1)] & mask) != 0) {
        sprites.releaseImage(loader, sheetGroups[(entry << 1)]);
      }
    }
    sleepMillis(25);
  }

  /**
   * Valid only after loadCars, because it reads the length of carIds.
   */
  public final int getCarCount() {
    return carIds.length;
  }

  /**
   * sceneReady and carLoading frame the load so other code can see a model swap in progress. The
   * shadow group is loaded only once.
   */
  public final void loadCarModel() {
    sceneReady = false;
    carLoading = true;
    carNode = getCarModel(getCarBodyId(currentCar));
    if (shadowGroup == null) shadowGroup = loader.loadGroup(5);
    sceneReady = true;
    carLoading = false;
  }

  /**
   * M3G lets a node have only one parent, so the node is detached before a caller adds it to
   * another group.
   */
  public final Node detachCarNode() {
    if (carNode.getParent() != null) {
      ((Group) carNode.getParent()).removeChild(carNode);
    }
    return carNode;
  }

  public final Group detachShadow() {
    if (shadowGroup.getParent() != null) {
      ((Group) shadowGroup.getParent()).removeChild(shadowGroup);
    }
    return shadowGroup;
  }

  public final short getCarIdOf(int car) {
    return carIds[car];
  }

  public final int getPrice(int car) {
    return carPrices[car];
  }

  /**
   * Adds the cost of each installed part, found by matching quality - 1 against the tiers, then
   * halves the total. For example, price 20000 plus a 3000 part gives 23000 * 50 / 100 = 11500.
   */
  public final int computeSellValue(int car) {
    int value = carPrices[car];
    for (int part = 0; part < 4; part++) {
      int partValue = 0;
      byte quality = carParts[car][part];
      for (int index = 0; index < partLimits[part].length; index++) {
        if (index + 1 == quality) {
          partValue = partCosts[part][index];
          break;
        }
      }
      value += partValue;
    }
    return value * 50 / 100;
  }

  public final short getCarBodyId(int car) {
    return carBodyIds[car];
  }

  public final short getCarEngineId() {
    return getCarEngineIdAt(currentCar);
  }

  public final short getCarEngineIdAt(int car) {
    return carEngineIds[car];
  }

  public final short getCarModelId() {
    return getCarModelIdAt(currentCar);
  }

  public final short getCarModelIdAt(int car) {
    return carModelIds[car];
  }

  public final int countCarModel(short model) {
    int count = 0;
    for (int car = 0; car < carModelIds.length; car++) {
      if (carModelIds[car] == model) count++;
    }
    return count;
  }

  /**
   * Returns the index of the position-th car using model, counting from 0 and skipping car
   * excluded unless it is -1. It returns -1 when there are not that many.
   */
  public final int findCarModel(short model, int position, int excluded) {
    int count = 0;
    for (int car = 0; car < carModelIds.length; car++)
      if ((carModelIds[car] == model) && ((excluded == -1) || (excluded != car))) {
        if (count++ == position) return car;
      }
    return -1;
  }

  public final int[] getCarStats() {
    return getCarStatsAt(currentCar);
  }

  public final int[] getCarStatsAt(int car) {
    return carStats[car];
  }

  public final int getCarPower() {
    return carPowers[currentCar];
  }

  public final int getCarHandling() {
    return carHandlings[currentCar];
  }

  public final int getCarBoost() {
    return carBoosts[currentCar];
  }

  public final int getCarWeight() {
    return carWeights[currentCar];
  }

  public final int getCarGrip() {
    return carGrips[currentCar];
  }

  public final int getCarBrake() {
    return carBrakes[currentCar];
  }

  public final int getCarTopSpeed() {
    return carTopSpeeds[currentCar];
  }

  public final int getCarAccel() {
    return carAccels[currentCar];
  }

  public final int getCarDrag() {
    return getCarDragAt(currentCar);
  }

  public final int getCarDragAt(int car) {
    return carDrags[car];
  }

  public final int getCarDirection() {
    return getCarDirectionAt(currentCar);
  }

  public final int getCarDirectionAt(int car) {
    return carDirections[car];
  }

  public final int getCarRank() {
    return getCarRankAt(currentCar);
  }

  public final int getCarRankAt(int car) {
    return carRanks[car];
  }

  public final int getCarSpeedBonus() {
    return getCarSpeedBonusAt(currentCar);
  }

  public final int getCarSpeedBonusAt(int car) {
    return carSpeedBonuses[car];
  }

  public final byte getCarLapCount() {
    return getCarLapCountAt(currentCar);
  }

  public final byte getCarLapCountAt(int car) {
    return carLapCounts[car];
  }

  public final int getCarSegment(int car, byte lap) {
    return carSegments[car][lap];
  }

  public final int[] copySegments() {
    return copyCarSegmentsAt(currentCar);
  }

  /**
   * Returns copies so that setRaceConfig can scale them for a race without changing the loaded
   * table.
   */
  public final int[] copyCarSegmentsAt(int car) {
    int[] copy = new int[carSegments[car].length];
    System.arraycopy(carSegments[car], 0, copy, 0, copy.length);
    return copy;
  }

  public final int[] copyCarDeltas() {
    return copyCarDeltasAt(currentCar);
  }

  public final int[] copyCarDeltasAt(int car) {
    int[] copy = new int[carDeltas[car].length];
    System.arraycopy(carDeltas[car], 0, copy, 0, copy.length);
    return copy;
  }

  public final int[] copyCarTimes() {
    return copyCarTimesAt(currentCar);
  }

  public final int[] copyCarTimesAt(int car) {
    int[] copy = new int[carTimes[car].length];
    System.arraycopy(carTimes[car], 0, copy, 0, copy.length);
    return copy;
  }

  public final int getCarTime(int car, byte lap) {
    return carTimes[car][lap];
  }

  /**
   * Loads resource 9 once and appends duplicates of entries 11 and 15 as its last two entries.
   * Indices past the end give null.
   */
  public final Group getCarGroup(int index) {
    if (carGroups == null) {
      Object3D[] loaded = loader.loadObjects(9);
      carGroups = new Object3D[loaded.length + 2];
      System.arraycopy(loaded, 0, carGroups, 0, loaded.length);
      carGroups[(carGroups.length - 2)] = carGroups[11].duplicate();
      carGroups[(carGroups.length - 1)] = carGroups[15].duplicate();
    }
    if (index < carGroups.length) return (Group) carGroups[index];
    return null;
  }

  public final Group getCarModel(int index) {
    if (carModels == null) carModels = loader.loadObjects(4);
    if (index < carModels.length) return (Group) carModels[index];
    return null;
  }

  public final Group getSkyGroup(int index) {
    if (skyGroups == null) skyGroups = loader.loadObjects(14);
    return (Group) skyGroups[index];
  }

  // The high byte selects the resource, the low byte the node inside it
  public final Node getCachedNode(int id) {
    if (nodeCacheIds == null) {
      nodeCacheIds = new int[2];
      nodeCache = new Object3D[2][];
      for (int slot = 0; slot < nodeCacheIds.length; slot++) {
        nodeCacheIds[slot] = -1;
      }
    }
    short resourceId = ModelTable.RESOURCE_IDS[((id & 0xFF00) >> 8)];
    int nodeIndex = id & 0xFF;
    int slot = -1;
    for (int index = 0; index < nodeCacheIds.length; index++) {
      if (nodeCacheIds[index] == resourceId) {
        slot = index;
        break;
      }
    }
    if (slot == -1) {
      slot = nodeCacheNext;
      nodeCacheNext = ((nodeCacheNext + 1) % nodeCacheIds.length);
    }
    if ((nodeCacheIds[slot] == -1) || (nodeCacheIds[slot] != resourceId)) {
      nodeCache[slot] = null;
      nodeCache[slot] = loader.loadObjects(resourceId);
      nodeCacheIds[slot] = resourceId;
    }
    return (Node) nodeCache[slot][nodeIndex];
  }

  /**
   * One slot: each new id replaces the image before it, and the first object of the loaded
   * resource is used as the image.
   */
  public final Image2D getCachedImage(int id) {
    if (imageCacheIds == null) {
      imageCacheIds = new int[1];
      imageCache = new Image2D[1];
      for (int slot = 0; slot < imageCacheIds.length; slot++) {
        imageCacheIds[slot] = -1;
      }
    }
    int slot = -1;
    for (int index = 0; index < imageCacheIds.length; index++) {
      if (imageCacheIds[index] == id) {
        slot = index;
        break;
      }
    }
    if (slot == -1) {
      slot = imageCacheNext;
      imageCacheNext = ((imageCacheNext + 1) % imageCacheIds.length);
    }
    if ((imageCacheIds[slot] == -1) || (imageCacheIds[slot] != id)) {
      imageCache[slot] = null;
      imageCache[slot] = (Image2D) loader.loadObjects(id)[0];
      imageCacheIds[slot] = id;
    }
    return imageCache[slot];
  }

  /**
   * Values of 0 or less become 20 ms. Every call also requests garbage collection and yields the
   * thread, so it is used both to pause and to free memory between loads.
   */
  public static final void sleepMillis(int millis) {
    if (millis <= 0) millis = 20;
    System.gc();
    try {
      Thread.sleep(millis);
    } catch (Exception e) {}
    Thread.yield();
  }

  /**
   * Reads resource 8 twice, in the same pattern as the other tables. Each group stores an
   * EVENT_IDS index, two KIND_IDS indices and a stage count. Each stage stores an item byte, an
   * EVENT_IDS index, a GROUP_IDS index and a time short.
   */
  private void loadEventHub() {
    try {
      InputStream stream = loader.openStream(8);
      DataInputStream dataStream = new DataInputStream(stream);
      groupCount = dataStream.readByte();
      dataStream.close();
      sleepMillis(20);
      eventIds = new short[groupCount];
      eventKindsA = new short[groupCount];
      eventKindsB = new short[groupCount];
      eventCounts = new byte[groupCount];
      eventItems = new byte[groupCount][];
      eventValues = new short[groupCount][];
      eventGroups = new byte[groupCount][];
      eventTimes = new short[groupCount][];
      stream = loader.openStream(8);
      dataStream = new DataInputStream(stream);
      dataStream.readByte();
      for (int group = 0; group < groupCount; group++) {
        eventIds[group] = Config.EVENT_IDS[dataStream.readByte()];
        eventKindsA[group] = Config.KIND_IDS[dataStream.readByte()];
        eventKindsB[group] = Config.KIND_IDS[dataStream.readByte()];
        byte stageCount = dataStream.readByte();
        eventCounts[group] = stageCount;
        eventItems[group] = new byte[stageCount];
        eventValues[group] = new short[stageCount];
        eventGroups[group] = new byte[stageCount];
        eventTimes[group] = new short[stageCount];
        for (int stage = 0; stage < stageCount; stage++) {
          eventItems[group][stage] = dataStream.readByte();
          eventValues[group][stage] = Config.EVENT_IDS[dataStream.readByte()];
          eventGroups[group][stage] = (byte) Config.GROUP_IDS[dataStream.readByte()];
          eventTimes[group][stage] = dataStream.readShort();
        }
      }
      dataStream.close();
    } catch (Exception e) {
      System.out.println("Failed to load event hub data");
      e.printStackTrace();
    }
  }

  public final short getEventId(byte group) {
    return eventIds[group];
  }

  public final short getEventKindA(byte group) {
    return eventKindsA[group];
  }

  public final short getEventKindB(byte group) {
    return eventKindsB[group];
  }

  public final byte getStageCount(byte group) {
    return eventCounts[group];
  }

  public final byte getEventItem(byte group, byte stage) {
    return eventItems[group][stage];
  }

  public final short getEventValue(byte group, byte stage) {
    return eventValues[group][stage];
  }

  public final byte getEventGroup(byte group, byte stage) {
    return eventGroups[group][stage];
  }

  public final short getEventTime(byte group, byte stage) {
    return eventTimes[group][stage];
  }

  /**
   * Copies the current car's drag, direction, rank, speed bonus and per-lap tables for the race.
   * In a career race, drag is scaled by part 2 and capped at 65536, segments by part 1, times by
   * part 0 and speedScale by part 3. The event indices are kept for setRankTimes and finishRace,
   * and the completion grid is printed to the console.
   */
  public final void setRaceConfig(boolean careerRace, byte raceGroup, byte raceIndex) {
    this.careerRace = careerRace;
    carDragValue = getCarDrag();
    carDirValue = getCarDirection();
    carRankValue = getCarRank();
    carSpeedValue = getCarSpeedBonus();
    segmentsCopy = copySegments();
    deltasCopy = copyCarDeltas();
    timesCopy = copyCarTimes();
    speedScale = 65536;
    if (careerRace) {
      carDragValue = FixedMath.mul(carDragValue, getTuningMultiplier(2));
      if (carDragValue > 65536) {
        carDragValue = 65536;
      }
      int segmentScale = getTuningMultiplier(1);
      int timeScale = getTuningMultiplier(0);
      byte lapCount = getCarLapCount();
      for (int lap = 0; lap < lapCount; lap++) {
        segmentsCopy[lap] = FixedMath.mul(segmentsCopy[lap], segmentScale);
        timesCopy[lap] = FixedMath.mul(timesCopy[lap], timeScale);
      }
      speedScale = FixedMath.mul(speedScale, getTuningMultiplier(3));
      this.raceGroup = raceGroup;
      this.raceIndex = raceIndex;
      for (int group = 0; group < completed.length; group++) {
        for (int stage = 0; stage < completed[group].length; stage++)
          System.out.print(completed[group][stage] + ", ");
        System.out.println();
      }
    }
  }

  // Multiplier of the installed part, 65536 when none is installed
  public final int getTuningMultiplier(int part) {
    byte quality = carParts[currentCar][part];
    if (quality > 0) return partLimits[part][(quality - 1)];
    return 65536;
  }

  /**
   * Scales the car's last lap time by the chosen engine-part tier, if any, then maps it onto the
   * calibrated range from computeCalibration.
   */
  public final int computeTimeBonus(int car, int quality) {
    int value = getCarTime(car, (byte) (getCarLapCountAt(car) - 1));
    if (quality > 0) value = FixedMath.mul(value, partLimits[0][(quality - 1)]);
    value -= minA;
    return FixedMath.mul(value, scaleA);
  }

  public final int computeSpeedBonus(int car, int quality) {
    int value = getCarSegment(car, (byte) 0);
    if (quality > 0) value = FixedMath.mul(value, partLimits[1][(quality - 1)]);
    value -= minB;
    return FixedMath.mul(value, scaleB);
  }

  public final int computeGripBonus(int car, int quality) {
    int value = getCarDragAt(car);
    if (quality > 0) value = FixedMath.mul(value, partLimits[2][(quality - 1)]);
    value -= minC;
    return FixedMath.mul(value, scaleC);
  }

  /**
   * Depends only on quality: (quality << 16) minus the offset, times the fixed boost scale. For
   * example, quality 0 uses just the 32768 offset.
   */
  public final int computeBoostBonus(int car, int quality) {
    int value = 0;
    if (quality > 0) value += (quality << 16);
    value -= offsetD;
    return FixedMath.mul(value, scaleD);
  }

  /**
   * Stats 0 to 2 pick time, speed and grip; any other value gives the boost bonus.
   */
  public final int computeCarStat(int car, int stat, int quality) {
    switch (stat) {
    case 0:
      return computeTimeBonus(car, quality);
    case 1:
      return computeSpeedBonus(car, quality);
    case 2:
      return computeGripBonus(car, quality);
    }
    return computeBoostBonus(car, quality);
  }

  /**
   * Place 0 is a win. Career races count the race for the car and the mode. Mode 1 needs a win and
   * other modes a place of 0 to 2 before the totals, wins and stage completion are updated.
   * raceComplete becomes true only when this finish completes the last open stage of its group,
   * which also advances currentStage and possibly maxStage.
   */
  public final void finishRace(int place) {
    this.place = place;
    raceWon = (place < 1);
    resultPending = false;
    if (careerRace) {
      raceCounts[currentCar] += 1;
      // A tie leaves pendingCar unchanged, so it stays on the car that reached the count first.
      if (raceCounts[currentCar] > raceCounts[pendingCar]) pendingCar = (byte) currentCar;
      if (raceMode == 1) racesOne += 1; else
        racesOther += 1;
      if ((place != 0) && ((place >= 3) || (raceMode == 1))) {
        raceComplete = false;
        return;
      }
      if (raceMode == 1) {
        racesOneTotal += 1;
        if (place == 0) winsOne += 1;
      } else {
        racesOtherTotal += 1;
        if (place == 0) winsOther += 1;
      }
      // Winning a stage already completed changes no progress and leaves raceComplete false.
      if (!isCompleted(raceGroup, raceIndex)) {
        markCompleted(raceGroup, raceIndex);
        boolean allDone = true;
        for (int stage = 0; stage < completed[raceGroup].length; stage++)
          allDone = allDone && completed[raceGroup][stage];
        if (allDone) {
          currentStage = ((byte) (raceGroup + 1));
          if (currentStage > maxStage) maxStage = currentStage;
        }
        raceComplete = allDone;
        return;
      }
      raceComplete = false;
      return;
    }
    raceComplete = false;
  }

  public final boolean isDebugMode() {
    return debug;
  }

  /**
   * Does nothing before the MIDlet's instance exists.
   */
  public final void stopSound() {
    if (MonkeyApp.instance != null) MonkeyApp.instance.stopSound();
  }
}
