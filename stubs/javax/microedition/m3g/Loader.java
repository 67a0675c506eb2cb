/*
 * Stand-in for the M3G API (JSR 184), which MicroEmulator does not serve. Not a renderer: it keeps
 * the scene graph real and draws nothing. Only the members the game calls.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;

// Reads the objects of an M3G file: its header, Groups (with their Node data) and Image2Ds
public class Loader
{
	private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

	private final Vector objects = new Vector();
	private final Vector referenced = new Vector();
	private byte[] data;
	private int position;

	public static Object3D[] load( byte[] data, int offset ) throws IOException
	{
		Loader loader = new Loader();
		loader.data = data;
		loader.position = offset;
		return loader.readFile();
	}

	private Object3D[] readFile() throws IOException
	{
		for ( int i = 0; i < IDENTIFIER.length; i++ )
		{
			if ( readByte() != ( IDENTIFIER[i] & 0xFF ) )
			{
				throw new IOException( "not an M3G file" );
			}
		}
		objects.addElement( null ); // index 0 is the null reference
		while ( position < data.length )
		{
			readSection();
		}
		Vector roots = new Vector();
		for ( int i = 2; i < objects.size(); i++ )
		{
			if ( !referenced.contains( objects.elementAt( i ) ) )
			{
				roots.addElement( objects.elementAt( i ) );
			}
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto( result );
		return result;
	}

	private void readSection() throws IOException
	{
		int start = position;
		if ( readByte() != 0 )
		{
			// Throws for any compression byte other than 0, unlike the JSR 184 Loader, which also
			// reads zlib-compressed sections.
			throw new IOException( "compressed sections are not read" );
		}
		int end = start + readInt();
		int objectsEnd = position + 4 + readInt();
		if ( end > data.length || objectsEnd != end - 4 )
		{
			throw new IOException( "bad section length" );
		}
		Adler32 checksum = new Adler32();
		checksum.update( data, start, objectsEnd - start );
		while ( position < objectsEnd )
		{
			int type = readByte();
			int objectEnd = position + 4 + readInt();
			objects.addElement( readObject( type ) );
			if ( position != objectEnd )
			{
				throw new IOException( "bad object length" );
			}
		}
		if ( ( readInt() & 0xFFFFFFFFL ) != checksum.getValue() )
		{
			throw new IOException( "bad checksum" );
		}
	}

	private Object3D readObject( int type ) throws IOException
	{
		switch ( type )
		{
			case 0:
				if ( readByte() != 1 || readByte() != 0 )
				{
					throw new IOException( "unknown version" );
				}
				position += 1 + 4 + 4;
				while ( readByte() != 0 )
				{
				}
				return null;
			case 9:
			{
				Group group = new Group();
				readNode( group );
				int count = readInt();
				for ( int i = 0; i < count; i++ )
				{
					Node child = (Node) reference();
					group.addChild( child );
				}
				return group;
			}
			case 10:
			{
				readObject3D();
				int format = readByte();
				boolean mutable = readByte() != 0;
				int width = readInt();
				int height = readInt();
				byte[] pixels = null;
				if ( !mutable )
				{
					int paletteLength = readInt();
					// The palette is skipped and the Image2D keeps only the pixel bytes, unlike
					// JSR 184, which builds the image with its palette.
					position += paletteLength;
					pixels = new byte[readInt()];
					System.arraycopy( data, position, pixels, 0, pixels.length );
					position += pixels.length;
				}
				return new Image2D( format, width, height, pixels );
			}
			default:
				// Object types other than the header, Group and Image2D throw here, while the JSR
				// 184 Loader reads every object type of the format.
				throw new IOException( "object type " + type + " is not read" );
		}
	}

	private void readObject3D() throws IOException
	{
		readInt();
		int tracks = readInt();
		position += tracks * 4;
		int parameters = readInt();
		for ( int i = 0; i < parameters; i++ )
		{
			readInt();
			int valueLength = readInt();
			position += valueLength;
		}
	}

	private void readNode( Node node ) throws IOException
	{
		readObject3D();
		if ( readByte() != 0 )
		{
			float[] values = new float[10];
			for ( int i = 0; i < values.length; i++ )
			{
				values[i] = Float.intBitsToFloat( readInt() );
			}
			// Scale (values 3 to 5) and any general transform are dropped here, unlike JSR 184,
			// which applies them to the node.
			node.setTranslation( values[0], values[1], values[2] );
			node.setOrientation( values[6], values[7], values[8], values[9] );
		}
		if ( readByte() != 0 )
		{
			position += 16 * 4;
		}
		node.setRenderingEnable( readByte() != 0 );
		position += 1 + 1 + 4;
		if ( readByte() != 0 )
		{
			position += 1 + 1 + 4 + 4;
		}
	}

	private Object3D reference() throws IOException
	{
		int index = readInt();
		if ( index < 2 || index >= objects.size() )
		{
			throw new IOException( "bad reference " + index );
		}
		Object3D object = (Object3D) objects.elementAt( index );
		referenced.addElement( object );
		return object;
	}

	private int readByte() throws IOException
	{
		if ( position >= data.length )
		{
			throw new IOException( "unexpected end of file" );
		}
		return data[position++] & 0xFF;
	}

	private int readInt() throws IOException
	{
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}
}
