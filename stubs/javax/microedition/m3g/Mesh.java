/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
	private VertexBuffer vertices;
	private IndexBuffer triangles;
	private Appearance appearance;

	public Mesh( VertexBuffer vertices, IndexBuffer triangles, Appearance appearance )
	{
		// Accepts null buffers, unlike M3G, which throws.
		this.vertices = vertices;
		this.triangles = triangles;
		this.appearance = appearance;
	}

	public Appearance getAppearance( int index )
	{
		if ( index != 0 )
		{
			throw new IndexOutOfBoundsException();
		}
		return appearance;
	}
}
