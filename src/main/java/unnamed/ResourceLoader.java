/*
 * Opens game resources by numeric id: the id picks a path from ResourcePaths, which gets the
 * prefix and is read as a class resource. The stream is then turned into an image or into the M3G
 * objects it holds. Any failure prints the path and returns null instead of throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

// Opens the resources of ResourcePaths by id
public final class ResourceLoader
{
	private String prefix;
	
	public ResourceLoader( String prefix )
	{
		this.prefix = prefix;
	}
	
	public final InputStream openStream( int id )
	{
		// getResourceAsStream returns null when there is no such resource, and the loaders below
		// then fail inside their try blocks.
		return this.getClass().getResourceAsStream( this.prefix + ResourcePaths.paths[ id ] );
	}
	
	public static final int sizeOf( int id )
	{
		return ResourcePaths.sizes[ id ];
	}
	
	public final Image loadImage( int id )
	{
		try
		{
			InputStream is = this.openStream( id );
			Image image = Image.createImage( is );
			is.close();
			return image;
		}
		catch ( Exception e )
		{
			System.out.println( "Error loading image " + ResourcePaths.paths[ id ] );
			return null;
		}
	}
	
	public final Object3D[] loadObjects( int id )
	{
		try
		{
			InputStream is = this.openStream( id );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// The whole stream is buffered into a byte array first, since Loader.load is given
			// bytes here; read returns -1 at the end, which stops the loop.
			while ( ( count = is.read( buffer ) ) > 0 )
			{
				bytes.write( buffer, 0, count );
			}
			is.close();
			return Loader.load( bytes.toByteArray(), 0 );
		}
		catch ( Exception e )
		{
			System.out.println( "Error loading objects " + ResourcePaths.paths[ id ] + ": " + e );
			return null;
		}
	}
	
	public final Group loadGroup( int id )
	{
		// Takes the file's first root object as the group.
		return (Group)this.loadObjects( id )[ 0 ];
	}
	
	public final Node createNode( int id )
	{
		return (Node)this.loadObjects( id )[ 0 ];
	}
}
