package unnamed;

// One animated cell of a TileMap: plays the frames of an anim by their durations
public final class MapCell
{
	private TileMap map;
	public boolean active = false;
	public int key = -1;
	public boolean pending = false;
	public int column = 0;
	private boolean hold;
	private boolean loop;
	private int time;
	
	public MapCell( TileMap map )
	{
		this.map = map;
	}
	
	// hold: a cell that does not loop stays on its last frame when it ends
	public final void activate( int key, boolean hold, boolean loop )
	{
		this.key = key;
		this.hold = hold;
		this.loop = loop;
		this.column = 0;
		this.time = 0;
		this.active = true;
	}
	
	/**
	 * Inactive and pending cells do not advance.
	 */
	public final void release( int elapsed )
	{
		if ( !this.active || this.pending )
		{
			return;
		}
		this.time += elapsed;
		int duration;
		// Several short frames can pass in one call; a frame of duration 0 stops the loop and
		// stays shown.
		while ( ( duration = this.map.getFrameDuration( this.key, this.column ) ) > 0 && this.time >= duration )
		{
			this.time -= duration;
			if ( ++this.column >= this.map.getFrameCount( this.key ) )
			{
				if ( this.loop )
				{
					this.column = 0;
				}
				else
				{
					// Steps back onto the last frame so column stays in range.
					this.column--;
					this.active = false;
					if ( !this.hold )
					{
						// key -1 means no anim.
						this.key = -1;
					}
					return;
				}
			}
		}
	}
}
