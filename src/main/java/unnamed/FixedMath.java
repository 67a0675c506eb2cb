/*
 * Fixed point helpers with 16 fractional bits. Products and quotients go through a long so the
 * intermediate value does not overflow, and format rounds to a set number of decimals before it
 * prints.
 */
package unnamed;

// 16.16 fixed point arithmetic
public final class FixedMath
{
	public static final int mul( int a, int b )
	{
		return (int)( ( (long)a * b ) >> 16 );
	}
	
	public static final int div( int a, int b )
	{
		return (int)( ( (long)a << 16 ) / b );
	}
	
	public static final float toFloat( int value )
	{
		return value / 65536.0F;
	}
	
	// four decimals, rounded
	public static final String toText( int value )
	{
		return FixedMath.format( value, 10000 );
	}
	
	// two decimals, rounded
	public static final String formatSeconds( int value )
	{
		return FixedMath.format( value, 100 );
	}
	
	private static final String format( int value, int scale )
	{
		long scaled = ( (long)value * scale + 32768L ) >> 16;
		// Adding scale keeps the fraction's leading zeros: with scale 100 and 205 hundredths, 5 +
		// 100 is 105, which becomes "05", giving "2.05".
		String fraction = String.valueOf( scaled % scale + scale ).substring( 1 );
		return String.valueOf( scaled / scale ) + "." + fraction;
	}
}
