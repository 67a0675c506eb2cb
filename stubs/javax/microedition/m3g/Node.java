/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	Node parent;
	private boolean renderingEnabled = true;

	public Node getParent()
	{
		return parent;
	}

	public void setRenderingEnable( boolean enable )
	{
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled()
	{
		return renderingEnabled;
	}

	public Object3D duplicate()
	{
		Node copy = (Node) super.duplicate();
		copy.parent = null;
		return copy;
	}
}
