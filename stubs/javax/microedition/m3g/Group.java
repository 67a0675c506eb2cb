/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	private Vector children = new Vector();

	public void addChild( Node child )
	{
		if ( child == null )
		{
			throw new NullPointerException();
		}
		// An ancestor of this group is not refused here, unlike M3G, which throws.
		if ( child == this || child.parent != null || child instanceof World )
		{
			throw new IllegalArgumentException();
		}
		child.parent = this;
		children.addElement( child );
	}

	public void removeChild( Node child )
	{
		if ( child != null && children.removeElement( child ) )
		{
			child.parent = null;
		}
	}

	public int getChildCount()
	{
		return children.size();
	}

	public Node getChild( int index )
	{
		return (Node) children.elementAt( index );
	}

	public Object3D duplicate()
	{
		Group copy = (Group) super.duplicate();
		copy.children = new Vector();
		for ( int i = 0; i < children.size(); i++ )
		{
			copy.addChild( (Node) getChild( i ).duplicate() );
		}
		return copy;
	}
}
