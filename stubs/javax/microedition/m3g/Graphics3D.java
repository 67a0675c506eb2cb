/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static Graphics3D instance;

	private Graphics target;
	private int viewportX, viewportY, viewportWidth, viewportHeight;

	public static Graphics3D getInstance()
	{
		if ( instance == null )
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget( Object target )
	{
		bindTarget( target, true, 0 );
	}

	public void bindTarget( Object target, boolean depthBuffer, int hints )
	{
		if ( this.target != null )
		{
			throw new IllegalStateException( "a target is bound already" );
		}
		// An Image2D target is refused here, unlike M3G, which can render into one.
		if ( !( target instanceof Graphics ) )
		{
			throw new IllegalArgumentException();
		}
		this.target = (Graphics) target;
		setViewport( this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight() );
	}

	public void setViewport( int x, int y, int width, int height )
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	// Clears the viewport as the world's Background asks (black when it has none); draws no geometry
	public void render( World world )
	{
		if ( target == null )
		{
			throw new IllegalStateException( "no target" );
		}
		if ( world.activeCamera == null )
		{
			throw new IllegalStateException( "no active camera" );
		}
		Background background = world.background;
		if ( background == null || background.colorClear )
		{
			target.setColor( background == null ? 0 : background.color );
			target.fillRect( viewportX, viewportY, viewportWidth, viewportHeight );
		}
	}

	public void releaseTarget()
	{
		target = null;
	}
}
