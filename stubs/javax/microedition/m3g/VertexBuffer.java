/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private VertexArray positions;
	private float scale;
	private float[] bias;
	private int defaultColor = 0xFFFFFFFF;

	public void setPositions( VertexArray positions, float scale, float[] bias )
	{
		// Unlike M3G, the component count is not checked.
		this.positions = positions;
		this.scale = scale;
		this.bias = bias;
	}

	public void setDefaultColor( int argb )
	{
		defaultColor = argb;
	}
}
