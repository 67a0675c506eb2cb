/*
 * Base for a game screen whose subclass supplies loading, input, ticking and drawing; start clears
 * ready and state and runs load on a new thread, and ready becomes true only after load returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameThread implements Runnable
{
	public boolean ready = false;
	private Thread thread = null;
	public int state = 0;
	public byte phase = (byte)-1;
	
	public final void start()
	{
		this.ready = false;
		this.state = 0;
		this.thread = new Thread( this );
		this.thread.start();
	}
	
	public abstract void load();
	
	public abstract void resume();
	
	public abstract void release();
	
	public abstract void render( Graphics g );
	
	public abstract void tick( int elapsed );
	
	public final synchronized void run()
	{
		this.load();
		this.ready = true;
	}
	
	public abstract void handleInput( int keys, int action );
}
