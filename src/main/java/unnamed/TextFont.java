/*
 * Reads a glyph table from the font stream: a byte for the glyph height, one for the line height,
 * a count, then per code a short offset into the sheet and a byte width. Widths add the fixed
 * spacing after every glyph. drawString moves its start point by the anchor, using those widths,
 * before copying each glyph as a region of the sheet.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A bitmap font: glyph metrics from a .mxf, glyphs from the sheet of the next resource id.
// Text is in font codes; a code of -1 ends a laid-out line.
public final class TextFont
{
	public int height;
	public int lineHeight;
	public int spacing;
	private Image sheet;
	private short[] offsets;
	private byte[] widths;
	
	public static final TextFont load( ResourceLoader rLoader, int id, int spacing )
	{
		TextFont font = new TextFont();
		try
		{
			DataInputStream input = new DataInputStream( rLoader.openStream( id ) );
			font.height = input.readUnsignedByte();
			font.lineHeight = input.readUnsignedByte();
			int count = input.readUnsignedByte();
			font.offsets = new short[ count ];
			font.widths = new byte[ count ];
			for ( int i = 0; i < count; i++ )
			{
				font.offsets[ i ] = input.readShort();
				font.widths[ i ] = input.readByte();
			}
			input.close();
		}
		catch ( Exception e )
		{
			System.out.println( "Error reading font " + ResourcePaths.paths[ id ] );
		}
		font.spacing = spacing;
		font.sheet = rLoader.loadImage( id + 1 );
		return font;
	}
	
	public final int charWidth( byte code )
	{
		// Codes are read unsigned, so bytes above 127 still index the table; codes past the table
		// take only the spacing.
		int index = code & 0xFF;
		return ( index < this.widths.length ? this.widths[ index ] : 0 ) + this.spacing;
	}
	
	public final int stringWidth( byte[] text, int offset, int length )
	{
		int width = 0;
		// Stops early at -1, so a laid-out line is measured only up to its end mark.
		for ( int i = offset; i < offset + length && text[ i ] != -1; i++ )
		{
			width += this.charWidth( text[ i ] );
		}
		return width;
	}
	
	public final void drawString( Graphics g, byte[] text, int offset, int length, int x, int y, int anchor )
	{
		if ( ( anchor & Graphics.HCENTER ) != 0 )
		{
			// Centring example: a 40 pixel string anchored at x 100 starts at 80.
			x -= this.stringWidth( text, offset, length ) >> 1;
		}
		else if ( ( anchor & Graphics.RIGHT ) != 0 )
		{
			x -= this.stringWidth( text, offset, length );
		}
		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= this.height >> 1;
		}
		else if ( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= this.height;
		}
		for ( int i = offset; i < offset + length && text[ i ] != -1; i++ )
		{
			int index = text[ i ] & 0xFF;
			// Glyphs of width zero are not drawn, but the pen still moves on by the spacing.
			if ( index < this.widths.length && this.widths[ index ] > 0 )
			{
				g.drawRegion( this.sheet, this.offsets[ index ], 0, this.widths[ index ], this.height, 0, x, y, Graphics.TOP | Graphics.LEFT );
			}
			x += this.charWidth( text[ i ] );
		}
	}
}
