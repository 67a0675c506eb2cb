/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	int color = 0;
	boolean colorClear = true;

	public void setColor( int argb )
	{
		color = argb;
	}

	public void setColorClearEnable( boolean enable )
	{
		colorClear = enable;
	}
}
