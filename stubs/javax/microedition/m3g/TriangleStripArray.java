/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	private int firstIndex;
	private int[] stripLengths;

	public TriangleStripArray( int firstIndex, int[] stripLengths )
	{
		// Unlike M3G, strip lengths go unchecked.
		this.firstIndex = firstIndex;
		this.stripLengths = stripLengths;
	}
}
