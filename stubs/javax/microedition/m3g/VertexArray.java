/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	private int componentCount;
	private byte[] values;

	public VertexArray( int numVertices, int numComponents, int componentSize )
	{
		componentCount = numComponents;
		// componentSize is ignored, so storage is always bytes.
		values = new byte[numVertices * numComponents];
	}

	public void set( int firstVertex, int numVertices, byte[] values )
	{
		System.arraycopy( values, 0, this.values, firstVertex * componentCount, numVertices * componentCount );
	}
}
