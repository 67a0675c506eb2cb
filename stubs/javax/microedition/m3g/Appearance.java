/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private CompositingMode compositingMode;
	private Texture2D[] textures = new Texture2D[2];

	public void setCompositingMode( CompositingMode mode )
	{
		compositingMode = mode;
	}

	public void setTexture( int index, Texture2D texture )
	{
		textures[index] = texture;
	}
}
