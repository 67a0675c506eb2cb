/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	private Image2D image;

	public Texture2D( Image2D image )
	{
		// Skips M3G's power-of-two size check.
		if ( image == null )
		{
			throw new NullPointerException();
		}
		this.image = image;
	}
}
