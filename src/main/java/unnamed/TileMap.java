/*
 * Draws frames of animations made of sprites and shapes, described by an instruction stream, and
 * keeps 48 cells that pick which frame of which animation to draw. drawTiles needs loadLayout and
 * loadSprites done, loadColors for colour instructions, and each sheet loaded with loadImage, or
 * its sprites are skipped. rowOffsets maps an animation to its first frame record and frame count;
 * each 4-short frame record in commands gives an instruction count, a duration and start positions
 * in opcodes and args. Each instruction's length in both streams, given by opcodeLength and
 * argumentCount, must match the data exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Fixed pool of 48 cells scanned by activateCell, releaseCells and drawSprite.
	 */
	private MapCell[] cells;
	private byte[] colors;
	/**
	 * Two shorts per animation: first frame record index, then frame count.
	 */
	private short[] rowOffsets;
	/**
	 * Four shorts per frame: instruction count, duration, opcode start, argument start.
	 */
	private short[] commands;
	private byte[] opcodes;
	private short[] args;
	/**
	 * 87 rows of sheet slot, source x, source y, width, height.
	 */
	private short[][] sprites;
	private Image[] images;
	/**
	 * Load count per image slot; the slot's image is dropped when its count falls back to 0.
	 */
	private short[] refCounts;
	
	public TileMap()
	{
		int i;
		MapCell[] cells = new MapCell[48];
		Image[] images = new Image[19];
		short[] refCounts = new short[19];
		for ( i = 0; i < 48; i++ )
		{
			cells[ i ] = new MapCell( this );
		}
		for ( i = 0; i < 19; i++)
		{
			images[ i ] = null;
			refCounts[ i ] = 0;
		}
		this.cells = cells;
		this.images = images;
		this.refCounts = refCounts;
	}
	
	public final boolean loadColors( ResourceLoader rLoader )
	{
		InputStream is = rLoader.openStream( 6 );
		DataInputStream input = new DataInputStream( is );
		// The palette fills the whole resource, 3 bytes per entry.
		this.colors = new byte[ ResourceLoader.sizeOf( 6 ) ];
		try
		{
			input.read( this.colors );
			input.close();
		}
		catch ( Throwable t )
		{
			return false;
		}
		return true;
	}
	
	public final void setPaletteColor( Graphics g, int colors )
	{
		// Entries are 3 bytes of red, green and blue, masked to 0–255; entry 2 reads bytes 6, 7
		// and 8.
		g.setColor( this.colors[ 0 + colors * 3 ] & 0xFF, this.colors[ 1 + colors * 3 ] & 0xFF, this.colors[ 2 + colors * 3 ] & 0xFF );
	}
	
	public final boolean loadSprites( ResourceLoader rLoader )
	{
		try
		{
			InputStream is;
			int i = 0;
			short[][] rArray = new short[87][5];
			is = rLoader.openStream( 11 );
			DataInputStream input = new DataInputStream( is );
			while ( i < 87 )
			{
				// Each record is 9 bytes: an unsigned byte slot, then four signed shorts.
				rArray[ i ][ 0 ] = (short)input.readUnsignedByte();
				rArray[ i ][ 1 ] = input.readShort();
				rArray[ i ][ 2 ] = input.readShort();
				rArray[ i ][ 3 ] = input.readShort();
				rArray[ i ][ 4 ] = input.readShort();
				i++;
			}
			input.close();
			this.sprites = rArray;
		}
		catch ( Exception e )
		{
			// A failed load leaves no table, unlike loadLayout, which keeps its old arrays.
			this.sprites = (short[][])null;
			return false;
		}
		return true;
	}
	
	public final boolean loadLayout( ResourceLoader rLoader )
	{
		try
		{
			short[] r = new short[246];
			short[] c = new short[580];
			byte[] d = new byte[661];
			short[] a = new short[1377];
			InputStream is;
			is = rLoader.openStream( 1 );
			DataInputStream input = new DataInputStream( is );
			// Read in file order: rows, frames, opcodes, args; the fields are set only after every
			// read succeeds.
			for ( int i = 0; i < r.length; i++ )
			{
				r[ i ] = input.readShort();
			}
			for ( int i = 0; i < c.length; i++ )
			{
				c[ i ] = input.readShort();
			}
			for ( int i = 0; i < d.length; i++ )
			{
				d[ i ] = input.readByte();
			}
			for ( int i = 0; i < a.length; i++ )
			{
				a[ i ] = input.readShort();
			}
			input.close();
			this.rowOffsets = r;
			this.commands = c;
			this.opcodes = d;
			this.args = a;
		}
		catch ( Throwable t )
		{
			return false;
		}
		return true;
	}
	
	// number of opcode bytes used by an instruction
	private static final int opcodeLength( byte b )
	{
		// Opcode 10 carries its palette index in the next byte; 9 spans three bytes.
		if ( b == (byte)10 )
		{
			return 2;
		}
		if ( b == (byte)9 )
		{
			return 3;
		}
		return 1;
	}
	
	// number of argument shorts used by an instruction
	private static final int argumentCount( byte b )
	{
		// Sprites (0, 11) and 9 take three shorts, markers (7) take x and y, colour changes (10)
		// take none, and everything else four. Example: opcodes 0, 10, 5, 8 hold three
		// instructions starting at op 0, 1, 3 and args 0, 3, 3.
		if ( b == (byte)0 || b == (byte)11 || b == (byte)9 )
		{
			return 3;
		}
		if ( b == (byte)7 )
		{
			return 2;
		}
		if ( b == (byte)10 )
		{
			return 0;
		}
		return 4;
	}
	
	public final boolean loadImage( ResourceLoader rLoader, int id )
	{
		int j = 0;
		// The position of id in IdTable.codes is the slot, the same number sprite rows store in
		// column 0.
		while ( j < 19 && id != (int)IdTable.codes[ j ] )
		{
			j++;
		}
		if ( 19 == j )
		{
			return false;
		}
		// Only the first reference loads; a failed load returns false and leaves the count at 0.
		if ( this.refCounts[ j ] == (short)0 )
		{
			this.images[ j ] = rLoader.loadImage( id );
			if ( this.images[ j ] == null )
			{
				return false;
			}
		}
		this.refCounts[ j ]++;
		return true;
	}
	
	public final boolean releaseImage( ResourceLoader rLoader, int id )
	{
		int i = 0;
		while ( i < 19 && id != (int)IdTable.codes[ i ] )
		{
			i++;
		}
		if ( 19 == i )
		{
			return false;
		}
		short pValue;
		// A count already at 0 stays there and still returns true; an unknown id returns false.
		if ( ( pValue = this.refCounts[ i ] ) > (short)0 )
		{
			pValue = (short)( pValue - 1 );
			if ( (short)0 == pValue )
			{
				this.images[ i ] = (Image)null;
			}
			this.refCounts[ i ] = pValue;
		}
		return true;
	}
	
	public final MapCell newCell()
	{
		// The new cell is not part of the 48-cell pool.
		return new MapCell( this );
	}
	
	public final void drawTiles( Graphics g, int mapIndex, int frame, int dX, int dY )
	{
		if ( mapIndex < 0 )
		{
			return;
		}
		// The clip is saved because opcode 1 narrows it with clipRect; it is restored at the end
		// only if such an instruction ran.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		boolean restoreNeeded = false;
		short[] c = this.commands;
		int offset = mapIndex * 2;
		// Example: if rowOffsets[2*mapIndex] is 10 and frame is 2, the frame record starts at
		// commands[48].
		int base = this.rowOffsets[ offset + 0 ] + frame;
		int baseX = base * 4;
		short num = c[ baseX + 0 ];
		// Start positions are masked to 0–65535 so values above 32767 don't turn negative.
		int opIndex = (int)( c[ baseX + 2 ] & 0xFFFF );
		int argIndex = (int)( c[ baseX + 3 ] & 0xFFFF );
		short[] a         = this.args;
		short[][] spTbl   = this.sprites;
		Image[] img = this.images;
		byte[] op = this.opcodes;
		for ( int i = 0; i != num; i++ )
		{
			byte opcode = op[ opIndex ];
			if ( opcode == (byte)0 || opcode == (byte)11 )
			{
				// sprite region; opcode 11 draws it mirrored
				int spriteId = (int)( a[ argIndex + 0 ] & 0xFFFF );
				int drawX = dX + (int)a[ argIndex + 1 ];
				int drawY = dY + (int)a[ argIndex + 2 ];
				short[] sp = spTbl[ spriteId ];
				Image sheet = img[ (int)( sp[ 0 ] & 0xFFFF ) ];
				// A sheet slot not loaded yet is skipped, but the positions still advance below.
				if ( sheet != (Image)null )
				{
					// Transform 2 is Sprite.TRANS_MIRROR, the horizontal mirror.
					int transform = ( opcode == 0 ) ? 0 : 2;
					g.drawRegion( sheet, (int)sp[ 1 ], (int)sp[ 2 ], sp[ 3 ], sp[ 4 ], transform, drawX, drawY, Graphics.TOP | Graphics.LEFT );
				}
				opIndex++;
				argIndex += 3;
			}
			else if ( opcode != (byte)2 && opcode != (byte)7 )
			{
				// Every other drawable opcode goes to drawOpcode; opcode 1 marks the clip for
				// restoring.
				this.drawOpcode( g, dX, dY, opIndex, argIndex );
				if ( opcode == (byte)1 )
				{
					restoreNeeded = true;
				}
				opIndex += TileMap.opcodeLength( opcode );
				argIndex += TileMap.argumentCount( opcode );
			}
			else
			{
				// Opcodes 2 and 7 have nothing to draw; markers (7) are read by getMarkerX and
				// getMarkerY.
				opIndex += TileMap.opcodeLength( opcode );
				argIndex += TileMap.argumentCount( opcode );
			}
		}
		if ( restoreNeeded )
		{
			g.setClip( clipX, clipY, clipW, clipH );
		}
	}
	
	private final void drawOpcode( Graphics g, int originX, int originY, int opIndex, int argIndex )
	{
		byte type = this.opcodes[ opIndex ];
		short[] args = this.args;
		switch ( type )
		{
			case 8:
				g.drawLine(
					originX + (int)args[ argIndex + 0 ],
					originY + (int)args[ argIndex + 1 ],
					originX + (int)args[ argIndex + 2 ],
					originY + (int)args[ argIndex + 3 ] );
				break;
			case 10:
				// The palette index is the byte after the opcode, which is why opcodeLength gives
				// 10 two bytes.
				this.setPaletteColor( g, (int)this.opcodes[ opIndex + 1 ] );
				break;
			case 1:
				// clipRect intersects with the current clip, so successive clips only shrink it.
				g.clipRect(
					originX + (int)args[ argIndex + 0 ],
					originY + (int)args[ argIndex + 1 ],
					(int)args[ argIndex + 2 ],
					(int)args[ argIndex + 3 ] );
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			{
				int ex = originX + (int)args[ argIndex + 0 ];
				int ey = originY + (int)args[ argIndex + 1 ];
				short w = args[ argIndex + 2 ];
				short h = args[ argIndex + 3 ];
				switch ( (int)this.opcodes[ opIndex ] )
				{
					case 3:
						// Outlines use size minus 1 so they cover the same w×h pixels as the
						// filled forms.
						g.drawRect( ex, ey, (int)( w - (short)1 ), (int)( h - (short)1 ) );
						break;
					case 4:
						g.fillRect( ex, ey, (int)w, (int)h );
						break;
					case 5:
						// A full 360-degree arc draws the ellipse inscribed in the box.
						g.drawArc( ex, ey, (int)( w - (short)1 ), (int)( h - (short)1 ), 0, 360 );
						break;
					case 6:
						g.fillArc( ex, ey, (int)w, (int)h, 0, 360 );
						break;
				}
				break;
			}
			case 9:
			{
				short flags = args[ argIndex + 2 ];
				if ( flags != (short)-1 )
				{
					int drawX = 0;
					int drawY = 0;
				}
				break;
			}
		}
	}
	
	public final int getFrameCount( int anim )
	{
		// The second short of the animation's pair.
		return (int)this.rowOffsets[ 1 + anim * 2 ];
	}
	
	public final short getFrameDuration( int anim, int frame )
	{
		short[] cArray = this.commands;
		// The second short of the frame's 4-short record.
		int base = ( this.rowOffsets[ anim * 2 + 0 ] + frame ) * 4;
		return cArray[ base + 1 ];
	}
	
	private int getMinX( int opIndex, int argIndex )
	{
		// Returns the instruction's left edge: x is the first argument for shapes, clips, markers
		// and 9, the second for sprites, and the smaller end x for lines.
		switch ( this.opcodes[ opIndex ] )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
				return this.args[ argIndex ];
			case 0:
			case 11:
				return this.args[ argIndex + 1 ];
			case 8:
			{
				short lx = this.args[ argIndex ];
				short rx = this.args[ argIndex + 2 ];
				return ( lx < rx ) ? lx : rx;
			}
			default:
				return 0;
		}
	}
	
	private int getMinY( int opIndex, int argIndex )
	{
		switch ( this.opcodes[ opIndex ] )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
				return this.args[ argIndex + 1 ];
			case 0:
			case 11:
				return this.args[ argIndex + 2 ];
			case 8:
			{
				short ly = this.args[ argIndex + 1 ];
				short ry = this.args[ argIndex + 3 ];
				return ( ly < ry ? ly : ry );
			}
			default:
				return 0;
		}
	}
	
	private int getWidth( int opIndex, int argIndex )
	{
		// Width comes from the arguments for rectangles and arcs, from the sprite row for sprites
		// and from |x2 − x1| for lines; markers and other opcodes count as 0 wide.
		switch ( this.opcodes[ opIndex ] )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return this.args[ argIndex + 2 ];
			case 0:
			case 11:
			{
				short idx = this.args[ argIndex + 0 ];
				short[] sp = this.sprites[ (int)( idx & 0xFFFF ) ];
				return sp[ 3 ];
			}
			case 8:
			{
				int dx = (int)( this.args[ argIndex + 2 ] - this.args[ argIndex + 0 ] );
				return ( dx < 0 ) ? -dx : dx;
			}
			case 9:
				return 0;
			default:
				return 0;
		}
	}
	
	private int getHeight( int opIndex, int argIndex )
	{
		switch ( this.opcodes[ opIndex ] )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return this.args[ argIndex + 3 ];
			case 0:
			case 11:
			{
				short idx = this.args[ argIndex + 0 ];
				short[] sp = this.sprites[ (int)( idx & 0xFFFF ) ];
				return sp[ 4 ];
			}
			case 8:
			{
				int dy = (int)( this.args[ argIndex + 3 ] - this.args[ argIndex + 1 ] );
				return ( dy < 0 ) ? -dy : dy;
			}
			case 9:
				return 0;
			default:
				return 0;
		}
	}
	
	public final int getSpanX( int idx1, int idx2 )
	{
		// These are sentinels; every instruction except colour changes, markers included, widens
		// the range. A frame with none leaves them, and the difference is truncated to 16 bits.
		int maxX = -99999999;
		int minX = 99999999;
		short[] cArray = this.commands;
		int base = ( this.rowOffsets[ idx1 * 2 + 0 ] + idx2 ) * 4;
		short ins = cArray[ base + 0 ];
		int opIndex = (int)cArray[ base + 2 ];
		int argIndex = (int)cArray[ base + 3 ];
		for ( int i = 0; i < ins; i++ )
		{
			byte type;
			if ( ( type = this.opcodes[ opIndex ] ) != (byte)10 )
			{
				int itemMinX = this.getMinX( opIndex, argIndex );
				int itemWidth = this.getWidth( opIndex, argIndex );
				int rightX;
				if ( itemMinX < minX )
				{
					minX = itemMinX;
				}
				rightX = itemMinX + itemWidth;
				if ( rightX > maxX )
				{
					maxX = rightX;
				}
			}
			opIndex += TileMap.opcodeLength( type );
			argIndex += TileMap.argumentCount( type );
		}
		// Example: a sprite at x = −4, 20 wide, and a line from x 30 to 10 give min −4, max 30 and
		// span 34.
		return (int)(short)( maxX - minX );
	}
	
	public final int getSpanY( int idx1, int idx2 )
	{
		// Same bounds scan as getSpanX, on y and heights.
		int maxY = -99999999;
		int minY = 99999999;
		short[] cArray = this.commands;
		int base = ( this.rowOffsets[ idx1 * 2 + 0 ] + idx2 ) * 4;
		short ins = cArray[ base + 0 ];
		int opIndex = (int)cArray[ base + 2 ];
		int argIndex = (int)cArray[ base + 3 ];
		for ( int i = 0; i < ins; i++ )
		{
			byte type;
			if ( ( type = this.opcodes[ opIndex ] ) != (byte)10 )
			{
				int itemMinY = this.getMinY( opIndex, argIndex );
				int itemHeight = this.getHeight( opIndex, argIndex );
				int bottomY;
				if ( itemMinY < minY )
				{
					minY = itemMinY;
				}
				bottomY = itemMinY + itemHeight;
				if ( bottomY > maxY )
				{
					maxY = bottomY;
				}
			}
			opIndex += TileMap.opcodeLength( type );
			argIndex += TileMap.argumentCount( type );
		}
		return (int)(short)( maxY - minY );
	}
	
	public final int getMarkerX( int idx1, int idx2, int id )
	{
		byte[] op = this.opcodes;
		short[] c = this.commands;
		int offset = idx1 * 2;
		int base = this.rowOffsets[ offset + 0 ] + idx2;
		int baseX = base * 4;
		short num = c[ baseX + 0 ];
		int opIndex = (int)c[ baseX + 2 ];
		int argIndex = (int)c[ baseX + 3 ];
		int matchCount = 0;
		for ( int i = 0; i < num; i++ )
		{
			byte opcode;
			// id counts markers from 0 in stream order; with fewer than id + 1 markers the result
			// is 0.
			if ( ( opcode = op[ opIndex ] ) == (byte)7 )
			{
				if ( matchCount == id )
				{
					return this.getMinX( opIndex, argIndex );
				}
				matchCount++;
			}
			opIndex += TileMap.opcodeLength( opcode );
			argIndex += TileMap.argumentCount( opcode );
		}
		return 0;
	}
	
	public final int getMarkerY( int idx1, int idx2, int id )
	{
		byte[] op = this.opcodes;
		short[] c = this.commands;
		int offset = idx1 * 2;
		int base = this.rowOffsets[ offset + 0 ] + idx2;
		int baseX = base * 4;
		short num = c[ baseX + 0 ];
		int opIndex = (int)c[ baseX + 2 ];
		int argIndex = (int)c[ baseX + 3 ];
		int matchCount = 0;
		for ( int i = 0; i < num; i++ )
		{
			byte opcode;
			// Same as getMarkerX but returns the marker's y.
			if ( ( opcode = op[ opIndex ] ) == (byte)7 )
			{
				if ( matchCount == id )
				{
					return this.getMinY( opIndex, argIndex );
				}
				matchCount++;
			}
			opIndex += TileMap.opcodeLength( opcode );
			argIndex += TileMap.argumentCount( opcode );
		}
		return 0;
	}
	
	public final boolean activateCell( int mapIndex, boolean hold, boolean loop )
	{
		MapCell slot;
		MapCell[] cArray = this.cells;
		int i = 0;
		while ( true )
		{
			// Scans until the first inactive slot; active cells beyond a gap aren't checked for a
			// duplicate.
			slot = cArray[ i++ ];
			if ( !slot.active )
			{
				break;
			}
			if ( slot.key == mapIndex )
			{
				// An animation already held by an active cell is reported as success and left
				// untouched.
				return true;
			}
			if ( i >= 48 )
			{
				break;
			}
		}
		// With all 48 cells active and no match, nothing is activated.
		if ( slot.active )
		{
			return false;
		}
		slot.activate( mapIndex, hold, loop );
		slot.pending = false;
		return true;
	}
	
	public final void releaseCells( int elapsed )
	{
		MapCell[] cArray = this.cells;
		int i = 48;
		do
		{
			// Passes elapsed to every cell, last to first.
			cArray[ --i ].release( elapsed );
		} while ( i != 0 );
	}
	
	public final boolean drawSprite( Graphics g, int mapIndex, int defaultX, int defaultY )
	{
		MapCell slot;
		MapCell[] cArray = this.cells;
		int i = 48;
		do
		{
			slot = cArray[ --i ];
			// Matches from the last cell backwards on key only, active or not, and draws that
			// cell's column as the frame.
			if ( slot.key == mapIndex )
			{
				this.drawTiles( g, mapIndex, slot.column, defaultX, defaultY );
				return true;
			}
		} while ( i != 0 );
		return false;
	}
}
