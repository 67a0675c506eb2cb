package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

// The tips the race shows while it loads: a count, then the string id of each tip
public final class TipsPanel
{
	public short[] ids = new short[ 0 ];
	
	public final void load( InputStream is )
	{
		try
		{
			DataInputStream input = new DataInputStream( is );
			// The count is one unsigned byte, so at most 255 tips.
			short[] tips = new short[ input.readUnsignedByte() ];
			for ( int i = 0; i < tips.length; i++ )
			{
				tips[ i ] = input.readShort();
			}
			input.close();
			// ids changes only after every tip is read, so a failed read leaves the old list,
			// empty at first.
			this.ids = tips;
		}
		catch ( Exception e )
		{
			System.out.println( "Error reading tips" );
		}
	}
}
