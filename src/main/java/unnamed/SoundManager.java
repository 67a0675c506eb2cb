/*
 * Keeps one realized media player per sound-table entry and plays at most one at a time.
 * loadPlayer builds a player from a resource stream with the table's MIME type, play rewinds it
 * and starts it at its stored volume, and playerUpdate, called back by each player, frees the
 * single playing slot when playback ends or stops. Sounds play only after setEnabled(true).
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements javax.microedition.media.PlayerListener
{
	/**
	 * Indexed by SoundTable.types, so each type value must stay below 4.
	 */
	private static final String[] mimeTypes = { "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi" };
	
	private ResourceLoader loader;
	
	private Player[] players;
	private int[] volumes;
	/**
	 * Index of the sound now playing, or -1; play refuses to start another while it is set.
	 */
	private int playingIndex = -1;
	private boolean enabled = false;
	private int pauseDepth = 0;
	
	public SoundManager( ResourceLoader loader )
	{
		this.loader = loader;
		int length = SoundTable.ids.length;
		this.volumes = new int[length];
		this.players = new Player[length];
	}
	
	public final synchronized void playerUpdate( Player player, String event, Object data )
	{
		// Any player's end or stop event clears the slot, whichever sound it belongs to.
		if ( event.equals( PlayerListener.END_OF_MEDIA )
		|| event.equals( PlayerListener.STOPPED_AT_TIME )
		|| event.equals( PlayerListener.STOPPED ) )
		{
			this.playingIndex = -1;
		}
	}
	
	public final boolean loadPlayer( int phase, int defaultVol, int v )
	{
		try
		{
			// An out-of-range index or an already loaded player counts as success and loads
			// nothing.
			if ( phase < 0 || phase >= ( this.players.length ) || this.players[ phase ] != null )
			{
				return true;
			}
			short resourceId = SoundTable.ids[ phase ];
			short type = SoundTable.types[ phase ];
			String mimeType = SoundManager.mimeTypes[ type ];
			InputStream is;
			is = this.loader.openStream( resourceId );
			this.players[ phase ] = javax.microedition.media.Manager.createPlayer( is, mimeType );
			this.players[ phase ].addPlayerListener( this );
			try
			{
				Thread.sleep( 5L );
			}
			catch ( InterruptedException e ) {}
			// A failure at any step, realize included, nulls the slot and returns false, so a
			// later call can try again.
			this.players[ phase ].realize();
			this.volumes[ phase ] = v;
			System.gc();
		}
		catch( Exception exception )
		{
			this.players[ phase ] = null;
			return false;
		}
		return true;
	}
	
	public final void releasePlayer( int phase )
	{
		if ( phase < 0 || phase >= this.players.length || this.players[ phase ] == null )
		{
			return;
		}
		// Stopped before deallocate and close so playingIndex is cleared for this slot.
		stop( phase );
		this.players[ phase ].deallocate();
		this.players[ phase ].removePlayerListener( this );
		this.players[ phase ].close();
		this.players[ phase ] = null;
		System.gc();
	}
	
	public final void releaseAll()
	{
		for ( int i = 0; i < this.players.length; i++ )
		{
			stop( i );
			releasePlayer( i );
		}
	}
	
	public final synchronized void play( int phase )
	{
		if ( this.pauseDepth > 0 )
		{
			return;
		}
		if ( !this.enabled || phase < 0 || phase >= this.players.length || this.players[ phase ] == null )
		{
			return;
		}
		// only one sound plays at a time
		if ( this.playingIndex != -1 )
		{
			return;
		}
		try
		{
			// Claimed before starting so the catch can release it if any call fails.
			this.playingIndex = phase;
			this.players[ phase ].stop();
			try
			{
				// Rewinds to the start; a player that can't seek plays on from where it stopped.
				this.players[ phase ].setMediaTime( 0L );
			}
			catch ( MediaException e ) {}
			VolumeControl vc;
			vc = (VolumeControl)( (Controllable)this.players[ phase ] ).getControl( "VolumeControl" );
			if ( vc != null )
			{
				vc.setLevel( this.volumes[ phase ] );
			}
			this.players[ phase ].start();
		}
		catch ( Throwable t )
		{
			this.playingIndex = -1;
		}
	}
	
	public final synchronized void stop( int phase )
	{
		if ( phase < 0 || phase >= this.players.length || this.players[ phase ] == null )
		{
			return;
		}
		try
		{
			this.players[ phase ].stop();
		}
		catch ( Throwable e ) {}
		if ( phase == this.playingIndex )
		{
			this.playingIndex = -1;
		}
	}
	
	public final synchronized void stopAll()
	{
		for ( int i = 0; i < this.players.length; i++ )
		{
			stop( i );
		}
		this.playingIndex = -1;
	}
	
	public final boolean isReady( int phase )
	{
		if ( phase < 0 || phase >= this.players.length || this.players[ phase ] == null )
		{
			return false;
		}
		// True only while the player is in the STARTED state, not merely loaded.
		if ( this.players[ phase ].getState() != Player.STARTED )
		{
			return false;
		}
		return true;
	}

	public final void setEnabled( boolean enable )
	{
		this.enabled = enable;
		if ( !this.enabled )
		{
			stopAll();
		}
	}
}
