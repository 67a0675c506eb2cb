/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	private int format, width, height;
	private byte[] pixels;

	/**
	 * Only the Loader builds one here; M3G's Image2D constructors are public.
	 */
	Image2D( int format, int width, int height, byte[] pixels )
	{
		this.format = format;
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}
