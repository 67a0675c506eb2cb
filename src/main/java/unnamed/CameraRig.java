package unnamed;

import javax.microedition.m3g.Camera;

public final class CameraRig
{
	// Places a camera at (x, y, z) turned by angle degrees about (ax, ay, az); all in 16.16
	public static final void place( Camera camera, int x, int y, int z, int ax, int ay, int az, int angle )
	{
		// M3G takes floats, so each 16.16 value is divided by 65536; setOrientation takes the
		// angle first.
		camera.setTranslation( FixedMath.toFloat( x ), FixedMath.toFloat( y ), FixedMath.toFloat( z ) );
		camera.setOrientation( FixedMath.toFloat( angle ), FixedMath.toFloat( ax ), FixedMath.toFloat( ay ), FixedMath.toFloat( az ) );
	}
}
