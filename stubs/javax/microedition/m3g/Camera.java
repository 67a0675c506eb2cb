/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	private float fovy, aspectRatio, near, far;

	/**
	 * No argument is checked here; M3G throws for a zero or negative argument or a field of view
	 * of 180 or more.
	 */
	public void setPerspective( float fovy, float aspectRatio, float near, float far )
	{
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
