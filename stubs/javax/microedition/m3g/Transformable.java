/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	private float translationX, translationY, translationZ;
	private float angle, axisX, axisY, axisZ;

	public void setTranslation( float x, float y, float z )
	{
		translationX = x;
		translationY = y;
		translationZ = z;
	}

	public void setOrientation( float angle, float x, float y, float z )
	{
		// Unlike M3G, a zero axis is accepted.
		this.angle = angle;
		axisX = x;
		axisY = y;
		axisZ = z;
	}
}
