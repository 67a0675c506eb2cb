package unnamed;

import javax.microedition.m3g.Node;

// One car of a race: its gear rows, where it is and its times (16.16 metres, m/s and seconds)
public final class Car
{
	public Node node;
	public int[] accels;
	public int[] topSpeeds;
	public int[] shiftDowns;
	public int grip;
	public int skill;
	public int gear = 0;
	public int speed = 0;
	public int distance = 0;
	public int lateral = 0;
	public int lap = 0;
	public int lapStart = 0;
	public int bestLap = 0;
	public boolean finished = false;
	public int raceTime;
	
	public Car( int[] accels, int[] topSpeeds, int[] shiftDowns, int grip, int skill )
	{
		this.accels = accels;
		this.topSpeeds = topSpeeds;
		this.shiftDowns = shiftDowns;
		this.grip = grip;
		this.skill = skill;
	}
	
	public final int topSpeed()
	{
		// The last gear's top speed is the car's top speed; an empty row throws.
		return this.topSpeeds[ this.topSpeeds.length - 1 ];
	}
	
	// Changes gear by the speed; returns 1 on a shift up, -1 on a shift down, else 0
	public final int shift()
	{
		// At most one gear per call. shiftDowns[gear] is the speed below which that gear drops, so
		// shiftDowns[0] is never read.
		if ( this.gear < this.topSpeeds.length - 1 && this.speed >= this.topSpeeds[ this.gear ] )
		{
			this.gear++;
			return 1;
		}
		if ( this.gear > 0 && this.speed < this.shiftDowns[ this.gear ] )
		{
			this.gear--;
			return -1;
		}
		return 0;
	}
	
	// Moves the car on for dt seconds at the race time now; counts and times its laps
	public final void advance( int dt, int now, int lapLength, int laps )
	{
		// distance counts over all laps and never wraps; a lap ends each time it passes another
		// lapLength.
		this.distance += FixedMath.mul( this.speed, dt );
		// Only one lap is counted per call, however far distance jumps.
		if ( this.distance >= ( this.lap + 1 ) * lapLength )
		{
			int lapTime = now - this.lapStart;
			// bestLap 0 means no lap timed yet.
			if ( this.bestLap == 0 || lapTime < this.bestLap )
			{
				this.bestLap = lapTime;
			}
			this.lapStart = now;
			if ( ++this.lap == laps )
			{
				this.finished = true;
				this.raceTime = now;
			}
		}
	}
}
