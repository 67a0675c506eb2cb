/*
 * Runs the race scene for the canvas. load builds the world and the cars in steps, tick advances
 * them from the elapsed milliseconds, and render draws the world and then the head-up display.
 * Speeds, distances and times are 16.16 fixed point through FixedMath, and all laps share one
 * track length, because positions are taken modulo lapLength. The field endTimer carries the end
 * of the race: after the finish, tick counts it down before finish records the results, and
 * handleInput sets it negative for the pause menu's exits, which tick then carries out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

// The race: a countdown, then laps against the cars of the player's class, then the results
public final class RaceScreen2 extends GameThread {
	/**
	 * Laps per race; advance marks a car finished when its lap count reaches this.
	 */
	private static final int LAPS = 3;
	/**
	 * Masks matched against RaceCanvas.keyState and the keys passed to handleInput; a test is true
	 * when any bit of the mask is set.
	 */
	private static final int KEY_ACCELERATE = 8196;
	private static final int KEY_BRAKE = 16640;
	private static final int KEY_LEFT = 32784;
	private static final int KEY_RIGHT = 65600;
	private static final int KEY_NITRO = 4128;
	// The corners of a lap, eight sections: 1 turns right, -1 left
	private static final int[] CURVES = { 0, 1, 0, -1, 1, 0, -1, 0 };
	/**
	 * 32 m/s in 16.16; scaled by a car's grip, it gives the speed above which a corner makes the
	 * car slip.
	 */
	private static final int CORNER_SPEED = 32 << 16;
	// how fast a corner carries the car outwards, per m/s of speed
	private static final int CURVE_RATE = 3932;
	/**
	 * 2 m/s lost per second when neither pedal is held; a car above its cap loses three times this
	 * on top, and an opponent slowing to its target loses four times this.
	 */
	private static final int COAST = 2 << 16;
	/**
	 * Milliseconds of nitro per race; the gauge is 98 pixels wide at this value.
	 */
	private static final int NITRO_TIME = 3000;
	/**
	 * String ids of the pause rows; in handleInput row 0 resumes, row 1 sets endTimer to -1, and
	 * row 2 sets it to -2.
	 */
	private static final short[] PAUSE_ITEMS = { 25, 259, 26 };

	private RaceCanvas canvas;
	private World world;
	private Camera camera;
	private Group playerGroup;
	private Node trackNode;
	private Node sky;
	private Node smoke;
	private Node flame;
	private Car[] cars;
	private Car player;
	private int lapLength;
	/**
	 * Milliseconds left before the start; driving begins once 1000 or fewer are left.
	 */
	private int countdown;
	private int raceMillis;
	/**
	 * 0 while racing, positive milliseconds after the player finishes, -1 or -2 after a pause menu
	 * choice that the next tick carries out.
	 */
	private int endTimer;
	private boolean paused;
	private byte cursor;
	private int nitro;
	private boolean drifting;
	private int driftMillis;
	/**
	 * 16.16 points of the current drift; only the integer part goes to score when the drift ends.
	 */
	private int driftPoints;
	private int longestDrift;
	private int score;
	/**
	 * Number of opponents ahead of the player, so 0 is first.
	 */
	private int place;
	private boolean showTip;
	private byte[] lapLabel;
	private byte[] placeLabel;
	private byte[] scoreLabel;
	private byte[] speedLabel;
	private byte[] gearLabel;
	private byte[] slash;

	public RaceScreen2(RaceCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Builds the race in steps, raising super.state after each one; render shows that value in the
	 * progress bar until ready is set.
	 */
	public final void load() {
		RaceCanvas canvas = this.canvas;
		super.state = 0;
		// The tip is laid out now, 40 pixels narrower than the screen, so that the loading screen
		// can draw it.
		this.showTip = canvas.hintsOn && canvas.tips.ids.length > 0;
		if (this.showTip) {
			short tip = canvas.tips.ids[canvas.randomRange(0, canvas.tips.ids.length - 1)];
			canvas.layoutStringId(tip, canvas.getFont(1), canvas.getWidth() - 40);
		}
		// Labels are kept as bytes so render can pass them to drawText every frame without
		// converting them.
		this.lapLabel = canvas.getString(252).getBytes();
		this.placeLabel = canvas.getString(253).getBytes();
		this.scoreLabel = canvas.getString(256).getBytes();
		this.speedLabel = canvas.getString(254).getBytes();
		this.gearLabel = canvas.getString(255).getBytes();
		this.slash = canvas.getString(114).getBytes();
		super.state = 10;

		canvas.loadCarModel();
		this.playerGroup = new Group();
		// The car and its shadow share one group, so moving playerGroup moves both; the smoke and
		// flame effects join the same group.
		this.playerGroup.addChild(canvas.detachCarNode());
		this.playerGroup.addChild(canvas.detachShadow());
		this.smoke = this.attach(this.playerGroup, canvas.getCarGroup(11));
		this.flame = this.attach(this.playerGroup, canvas.getCarGroup(15));
		super.state = 30;

		this.world = new World();
		Background background = new Background();
		background.setColor(0xFF6EAAE6);
		this.world.setBackground(background);
		// The high byte of the track part picks the scenery, which selects both the texture image
		// (22 plus the scenery) and the sky.
		int scenery = canvas.getTrackPart() >> 8;
		this.trackNode = this.attach(this.world, canvas.getCachedNode(canvas.getTrackPart()));
		this.applyTexture(this.trackNode, new Texture2D(canvas.getCachedImage(22 + scenery)));
		this.sky = this.attach(this.world, canvas.getSkyGroup(scenery));
		this.world.addChild(this.playerGroup);
		this.camera = new Camera();
		// The aspect is width over height, worked out in 16.16 and then made a float; on a 360 by
		// 640 screen it is 0.5625.
		this.camera.setPerspective(60.0F, FixedMath.toFloat(FixedMath.div(canvas.getWidth(), canvas.getHeight())), 0.1F, 1000.0F);
		this.world.addChild(this.camera);
		this.world.setActiveCamera(this.camera);
		super.state = 60;

		short model = canvas.getCarModelId();
		// One opponent in raceMode 1 and three otherwise, but never more than the other cars of
		// the player's model; if the player's car is the only one of its model, there are none.
		int opponents = Math.min(canvas.raceMode == 1 ? 1 : 3, canvas.countCarModel(model) - 1);
		this.cars = new Car[opponents + 1];
		// The player's skill is 1.0, so its speeds are its own.
		this.player = new Car(canvas.segmentsCopy, canvas.timesCopy, canvas.deltasCopy, canvas.carDragValue, 65536);
		this.player.node = this.playerGroup;
		this.cars[0] = this.player;
		for (int i = 1; i <= opponents; i++) {
			int car = canvas.findCarModel(model, i - 1, canvas.currentCar);
			// The rank is scaled by 1 plus a random -3 to +3 percent: with 2, the factor is 65536
			// + 1310, about 1.02.
			int skill = FixedMath.mul(canvas.getCarRankAt(car), 65536 + (canvas.randomRange(-3, 3) << 16) / 100);
			Car opponent = new Car(canvas.copyCarSegmentsAt(car), canvas.copyCarTimesAt(car), canvas.copyCarDeltasAt(car), canvas.getCarDragAt(car), skill);
			opponent.node = this.attach(this.world, canvas.getCarModel(canvas.getCarBodyId(car)));
			// +0.5 for even indexes and -0.5 for odd, so the first two opponents start on opposite
			// sides.
			opponent.lateral = (i & 1) == 0 ? 32768 : -32768;
			this.cars[i] = opponent;
		}
		super.state = 90;

		// Lap length goes from metres to 16.16 so it compares directly with Car.distance.
		this.lapLength = canvas.getLapLength() << 16;
		this.countdown = 4000;
		this.raceMillis = 0;
		this.endTimer = 0;
		this.paused = false;
		this.nitro = NITRO_TIME;
		this.drifting = false;
		this.driftMillis = 0;
		this.driftPoints = 0;
		this.longestDrift = 0;
		this.score = 0;
		this.place = 0;
		// Nodes and camera get their positions before the first frame is drawn.
		this.placeNodes();
		canvas.setScreen(5, 0);
		canvas.sound.play(5);
		super.state = 100;
	}

	// Adds a node that the canvas keeps between races to the group, leaving its old parent
	private Node attach(Group group, Node node) {
		this.detach(node);
		group.addChild(node);
		return node;
	}

	/**
	 * Nodes without a parent are left as they are; the parent is cast to Group, since only groups
	 * hold these nodes here.
	 */
	private void detach(Node node) {
		if (node != null && node.getParent() != null) {
			((Group) node.getParent()).removeChild(node);
		}
	}

	// The track models come without their texture: it is shared by the tracks of one scenery
	private void applyTexture(Node node, Texture2D texture) {
		// Walks through groups and sets texture unit 0 on the first submesh's appearance of each
		// mesh.
		if (node instanceof Mesh) {
			((Mesh) node).getAppearance(0).setTexture(0, texture);
		} else if (node instanceof Group) {
			Group group = (Group) node;
			for (int i = 0; i < group.getChildCount(); i++) {
				this.applyTexture(group.getChild(i), texture);
			}
		}
	}

	/**
	 * Opens the pause menu only while the race is running: not while loading, not during the
	 * countdown, not after the finish, and not when already paused.
	 */
	public final void resume() {
		if (super.ready && this.countdown <= 0 && this.endTimer == 0 && !this.paused) {
			this.pause();
		}
	}

	/**
	 * Sounds stop with the pause; unpause does not start them again.
	 */
	private void pause() {
		this.paused = true;
		this.cursor = 0;
		this.canvas.setScreen(3, 6);
		this.canvas.sound.stopAll();
	}

	/**
	 * Takes the canvas's shared nodes out of this race's world so they can be attached to another
	 * one; the loop starts at 1 because cars[0] is the player, whose node is the group built in
	 * load.
	 */
	public final void release() {
		this.world = null;
		this.detach(this.trackNode);
		this.detach(this.sky);
		this.detach(this.smoke);
		this.detach(this.flame);
		for (int i = 1; this.cars != null && i < this.cars.length; i++) {
			this.detach(this.cars[i].node);
		}
		this.cars = null;
	}

	/**
	 * Ignored while loading and once the race has ended.
	 */
	public final void handleInput(int keys, int action) {
		if (!super.ready || this.endTimer > 0) {
			return;
		}

		if (this.paused) {
			if ((keys & KEY_ACCELERATE) != 0) {
				this.canvas.consumeKey(KEY_ACCELERATE);
				// Adding length minus one moves up with wrap: from row 0 the cursor goes to row 2.
				this.cursor = (byte) ((this.cursor + PAUSE_ITEMS.length - 1) % PAUSE_ITEMS.length);
			} else if ((keys & KEY_BRAKE) != 0) {
				this.canvas.consumeKey(KEY_BRAKE);
				this.cursor = (byte) ((this.cursor + 1) % PAUSE_ITEMS.length);
			} else if (action == 3) {
				this.canvas.clearBrake();
				this.unpause();
			} else if ((keys & KEY_NITRO) != 0 || action == 6) {
				this.canvas.consumeKey(KEY_NITRO);
				this.canvas.clearBrake();
				this.canvas.sound.play(8);
				if (this.cursor == 0) {
					this.unpause();
				} else if (this.cursor == 1) {
					// The choice is carried out in the next tick, not here.
					this.endTimer = -1;
				} else {
					this.endTimer = -2;
				}
			}
			return;
		}

		// Outside the menu only action 5 matters: it opens the pause menu, even during the
		// countdown.
		if (action == 5) {
			this.canvas.clearBrake();
			this.pause();
		}
	}

	private void unpause() {
		this.paused = false;
		this.canvas.setScreen(5, 0);
	}

	public final void tick(int elapsed) {
		if (!super.ready) {
			return;
		}

		RaceCanvas canvas = this.canvas;
		// -1 returns to the menu; -2 enters scene 0 with the rank times cleared, the same call
		// finish makes with the results.
		if (this.endTimer == -1) {
			canvas.returnToMenu();
			return;
		}

		if (this.endTimer == -2) {
			canvas.setRankTimes(null);
			canvas.enterScene(0, (byte) 25);
			return;
		}

		// After the finish the race waits out endTimer, then builds the results once.
		if (this.endTimer > 0) {
			this.endTimer -= elapsed;
			if (this.endTimer <= 0) {
				this.finish();
			}
			return;
		}

		if (this.paused) {
			return;
		}

		// The countdown rounds up to whole seconds, and a sound plays each time that number drops:
		// starting from 4000, passing 3000 and 2000 plays 5, and passing 1000 plays 6.
		if (this.countdown > 0) {
			int lights = (this.countdown + 999) / 1000;
			this.countdown -= elapsed;
			int next = (this.countdown + 999) / 1000;
			if (next != lights && next > 0) {
				canvas.sound.play(next > 1 ? 5 : 6);
			}
			// Driving starts in the same second in which render shows the last light and text 257.
			if (this.countdown > 1000) {
				return;
			}
		}

		// Times become 16.16 seconds: 50 ms elapsed gives dt 3276, about 0.05.
		this.raceMillis += elapsed;
		int now = FixedMath.div(this.raceMillis, 1000);
		int dt = FixedMath.div(elapsed, 1000);
		// All cars get their new speeds before any of them moves; finished cars keep their
		// distance and times.
		this.drivePlayer(elapsed, dt, RaceCanvas.keyState);
		for (int i = 1; i < this.cars.length; i++) {
			this.driveOpponent(this.cars[i], dt);
		}
		for (int i = 0; i < this.cars.length; i++) {
			if (!this.cars[i].finished) {
				this.cars[i].advance(dt, now, this.lapLength, LAPS);
			}
		}

		// A finished opponent counts as ahead if the player has not finished or finished later; an
		// unfinished opponent counts as ahead only by distance, and only while the player is still
		// racing.
		this.place = 0;
		for (int i = 1; i < this.cars.length; i++) {
			Car car = this.cars[i];
			if (car.finished ? !this.player.finished || car.raceTime < this.player.raceTime : !this.player.finished && car.distance > this.player.distance) {
				this.place++;
			}
		}
		this.placeNodes();

		// The player's finish ends any drift with its points, starts a 2.5 second wait and sets
		// screen 0.
		if (this.player.finished) {
			this.endDrift(false);
			this.endTimer = 2500;
			canvas.setScreen(0, 0);
		}
	}

	/**
	 * Splits the lap into eight equal sections, offset by the track index. With a 300 m lap at 400
	 * m, the car is 100 m in, which is section 2; on track 1 that gives CURVES[3], which is -1.
	 */
	private int curveAt(int distance) {
		int section = (int) (((long) (distance % this.lapLength) << 3) / this.lapLength);
		return CURVES[(this.canvas.trackIndex + section) % CURVES.length];
	}

	/**
	 * Works in order: speed from the pedals and nitro, then the gear shift, then sideways motion
	 * from steering against the corner's push, then the barrier or the drift.
	 */
	private void drivePlayer(int elapsed, int dt, int keys) {
		RaceCanvas canvas = this.canvas;
		Car car = this.player;
		// Nitro needs both the key and time left; it raises the cap by the car's speed value times
		// speedScale and adds half again to the gear's acceleration.
		boolean nitroOn = (keys & KEY_NITRO) != 0 && this.nitro > 0;
		int cap = car.topSpeed();
		int accel = car.accels[car.gear];
		if (nitroOn) {
			this.nitro -= elapsed;
			cap += FixedMath.mul(canvas.carSpeedValue, canvas.speedScale);
			accel += accel >> 1;
		}
		this.flame.setRenderingEnable(nitroOn);

		if ((keys & KEY_ACCELERATE) != 0 || nitroOn) {
			// Accelerating never lifts the speed past the cap, but it does not cut back a car that
			// is already above it, for example after nitro ends; the check below slows such a car.
			car.speed = Math.min(car.speed + FixedMath.mul(accel, dt), Math.max(cap, car.speed));
		} else if ((keys & KEY_BRAKE) != 0) {
			car.speed -= FixedMath.mul(canvas.getCarBrake(), dt);
		} else {
			car.speed -= FixedMath.mul(COAST, dt);
		}
		if (car.speed > cap) {
			car.speed -= FixedMath.mul(COAST * 3, dt);
		}
		if (car.speed < 0) {
			car.speed = 0;
		}
		// Sound 4 plays on a shift up and 3 on a shift down.
		int shift = car.shift();
		if (shift != 0) {
			canvas.sound.play(shift > 0 ? 4 : 3);
		}

		// above the corner speed the tyres slip: steering holds the car less and it drifts
		int curve = this.curveAt(car.distance);
		// Left wins when both keys are held.
		int steer = (keys & KEY_LEFT) != 0 ? -1 : ((keys & KEY_RIGHT) != 0 ? 1 : 0);
		int cornerSpeed = FixedMath.mul(CORNER_SPEED, car.grip);
		int over = car.speed - cornerSpeed;
		// Above the corner speed, steering is scaled by cornerSpeed over speed: with grip 1.0 at
		// 40 m/s it keeps 32/40, which is 0.8, of its effect.
		int hold = over > 0 ? FixedMath.div(cornerSpeed, car.speed) : 65536;
		// A corner pushes against its own direction: a right corner (1) subtracts, so steering the
		// same way as the curve counters it.
		car.lateral += FixedMath.mul(FixedMath.mul(steer * canvas.carDirValue, hold) - curve * FixedMath.mul(car.speed, CURVE_RATE), dt);

		// Passing ±1.0 hits the barrier: the car is set back to ±0.8, loses a fifth of its speed,
		// and its drift scores nothing. The sound is 1 above 20 m/s and 0 otherwise.
		if (car.lateral > 65536 || car.lateral < -65536) {
			car.lateral = car.lateral > 0 ? 52429 : -52429;
			canvas.sound.play(car.speed > 20 << 16 ? 1 : 0);
			car.speed = FixedMath.mul(car.speed, 52429);
			this.endDrift(true);
		} else if (curve != 0 && over > 0 && steer == curve) {
			if (!this.drifting) {
				canvas.sound.play(2);
			}
			this.drifting = true;
			this.driftMillis += elapsed;
			this.driftPoints += FixedMath.mul(over, dt) * 10;
		} else {
			this.endDrift(false);
		}
		this.smoke.setRenderingEnable(this.drifting);
	}

	// A drift ends: its points count unless it ended on the barrier
	private void endDrift(boolean crashed) {
		// Every call resets the current drift, whether it crashed or not; longestDrift is in
		// milliseconds.
		if (this.drifting && !crashed) {
			this.score += this.driftPoints >> 16;
			if (this.driftMillis > this.longestDrift) {
				this.longestDrift = this.driftMillis;
			}
		}
		this.drifting = false;
		this.driftMillis = 0;
		this.driftPoints = 0;
	}

	// Opponents keep to the corner speed their grip allows and otherwise drive flat out
	private void driveOpponent(Car car, int dt) {
		// The target is the top speed, lowered to the corner speed in corners and then scaled by
		// skill, so a skill above 65536 raises it past the car's top speed.
		int target = car.topSpeed();
		if (this.curveAt(car.distance) != 0) {
			target = Math.min(target, FixedMath.mul(CORNER_SPEED, car.grip));
		}
		target = FixedMath.mul(target, car.skill);
		if (car.speed < target) {
			car.speed = Math.min(car.speed + FixedMath.mul(car.accels[car.gear], dt), target);
		} else {
			// An opponent slows at four times COAST but never drops below its target.
			car.speed = Math.max(car.speed - FixedMath.mul(COAST << 2, dt), target);
		}
		// No shift sounds are played for opponents.
		car.shift();
	}

	/**
	 * Each car is placed at its distance within the lap along -z and at four times its lateral
	 * along x, so all laps overlap on one track length. The camera sits at four times the player's
	 * lateral, 2.5 up and 7 behind, turned -10 degrees about x.
	 */
	private void placeNodes() {
		for (int i = 0; i < this.cars.length; i++) {
			Car car = this.cars[i];
			car.node.setTranslation(FixedMath.toFloat(car.lateral) * 4.0F, 0.0F, -FixedMath.toFloat(car.distance % this.lapLength));
		}
		CameraRig.place(this.camera, this.player.lateral << 2, 163840, 458752 - this.player.distance % this.lapLength, 65536, 0, 0, -655360);
	}

	// The results: records for the track, the prize and bonus in a career, then the results screens
	private void finish() {
		RaceCanvas canvas = this.canvas;
		Car player = this.player;
		// An opponent still racing gets a time projected from its remaining distance at its
		// current speed, taken as at least 1 m/s: 60 m left at 20 m/s adds 3 s to the player's
		// time.
		for (int i = 1; i < this.cars.length; i++) {
			Car car = this.cars[i];
			if (!car.finished) {
				int left = LAPS * this.lapLength - car.distance;
				car.raceTime = player.raceTime + FixedMath.div(left, Math.max(car.speed, 65536));
			}
		}
		// Insertion sort by race time with a strict comparison, so cars with equal times keep
		// their order and the player, inserted first, wins a tie.
		Car[] order = new Car[this.cars.length];
		for (int i = 0; i < order.length; i++) {
			int at = i;
			while (at > 0 && order[at - 1].raceTime > this.cars[i].raceTime) {
				order[at] = order[at - 1];
				at--;
			}
			order[at] = this.cars[i];
		}
		int place = 0;
		while (order[place] != player) {
			place++;
		}

		canvas.setCounter(player.bestLap);
		canvas.setWear(player.raceTime);
		canvas.setLevel(this.score);
		canvas.spareCounter = FixedMath.div(this.longestDrift, 1000) << 7;
		// Only a career race pays, a tenth of the drift score: 250 points give 25.
		canvas.rewardA = canvas.careerRace ? this.score / 10 : 0;
		canvas.addMoney(canvas.rewardA);
		canvas.finishRace(place);
		canvas.setRankTimes(order);
		canvas.saveGameData();
		canvas.enterScene(0, (byte) 25);
	}

	/**
	 * While loading, draws a filled background, the tip and the progress of state; once ready,
	 * draws the 3D world with the display over it.
	 */
	public final void render(Graphics g) {
		RaceCanvas canvas = this.canvas;
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		TextFont font = canvas.getFont(1);
		if (!super.ready) {
			canvas.sprites.setPaletteColor(g, 0);
			g.fillRect(0, 0, width, height);
			if (this.showTip) {
				canvas.drawText(g, font, 18, width >> 1, height >> 1, 3);
			}
			canvas.drawProgressBar(g, super.state);
			return;
		}

		Graphics3D graphics3D = canvas.renderer;
		// releaseTarget runs in finally, so the Graphics3D is released even when render throws.
		try {
			graphics3D.bindTarget(g, true, 0);
			graphics3D.setViewport(0, 0, width, height);
			graphics3D.render(this.world);
		} finally {
			graphics3D.releaseTarget();
		}

		TileMap sprites = canvas.sprites;
		Car player = this.player;
		int centerX = width >> 1;
		sprites.drawTiles(g, 1, 0, 0, 0);
		// Shows the current lap, held at LAPS after the last one.
		int lap = Math.min(player.lap + 1, LAPS);
		canvas.drawText(g, new byte[][] { this.lapLabel, RaceCanvas.digitsOf(lap), this.slash, RaceCanvas.digitsOf(LAPS) }, font, 6, 5, 20);
		canvas.drawText(g, new byte[][] { this.placeLabel, RaceCanvas.digitsOf(this.place + 1), this.slash, RaceCanvas.digitsOf(this.cars.length) }, font, width - 6, 5, 24);
		canvas.drawText(g, RaceCanvas.formatTime(FixedMath.div(this.raceMillis, 1000)), font, centerX, 5, 17);
		canvas.drawText(g, new byte[][] { this.scoreLabel, RaceCanvas.digitsOf(this.score) }, font, 6, 25, 20);

		int total = LAPS * this.lapLength;
		sprites.drawTiles(g, 5, 0, centerX, 62);
		for (int i = this.cars.length - 1; i >= 0; i--) {
			// The progress strip spans 300 pixels centred on the screen, so a car at half the race
			// distance sits at the centre; cars are drawn from the last one down so the player's
			// marker, tile 6, lands on top.
			int x = centerX - 150 + (int) ((long) Math.min(this.cars[i].distance, total) * 300 / total);
			sprites.drawTiles(g, i == 0 ? 6 : 7, 0, x, 62);
		}

		sprites.drawTiles(g, 2, 0, 0, height);
		// 235930 is 3.6 in 16.16, which turns m/s into km/h: 25 m/s shows 90.
		int kmh = FixedMath.mul(player.speed, 235930) >> 16;
		canvas.drawText(g, new byte[][] { RaceCanvas.digitsOf(kmh), this.speedLabel }, font, centerX, height - 34, 33);
		canvas.drawText(g, new byte[][] { this.gearLabel, RaceCanvas.digitsOf(player.gear + 1) }, font, 6, height - 34, 36);
		sprites.drawTiles(g, 8, 0, width - 110, height - 46);
		sprites.setPaletteColor(g, 6);
		// Full nitro fills 98 pixels; half of NITRO_TIME fills 49.
		g.fillRect(width - 109, height - 45, 98 * this.nitro / NITRO_TIME, 6);

		// The corner sign looks 20 m ahead, so it shows before the corner starts.
		int curve = this.curveAt(player.distance + (20 << 16));
		if (curve != 0) {
			sprites.drawTiles(g, curve > 0 ? 9 : 10, 0, centerX, 120);
		}
		if (this.countdown > 0) {
			// Steps 0 to 3 as the rounded-up countdown falls from 4 to 1; at step 3 text 257 shows
			// too.
			int step = Math.min(3, 4 - (this.countdown + 999) / 1000);
			sprites.drawTiles(g, 3, step, centerX, 200);
			if (step == 3) {
				canvas.drawText(g, 257, canvas.getFont(3), centerX, 250, 3);
			}
		}
		if (this.drifting) {
			canvas.drawText(g, 261, canvas.getFont(3), centerX, 220, 3);
			canvas.drawText(g, RaceCanvas.digitsOf(this.driftPoints >> 16), canvas.getFont(3), centerX, 250, 3);
		}
		if (this.endTimer > 0) {
			canvas.drawText(g, 260, canvas.getFont(3), centerX, 240, 3);
		}
		if (this.paused) {
			sprites.drawTiles(g, 112, 0, centerX, 200);
			canvas.drawText(g, 258, font, centerX, 200, 3);
			canvas.drawList(g, 0, 220, PAUSE_ITEMS, this.cursor);
		}
		canvas.drawOverlay(g);
	}
}
