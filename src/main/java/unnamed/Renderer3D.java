package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

// The fade veil: a black quad over the whole view, blended by the fade level
public final class Renderer3D
{
	private World world = null;
	private VertexBuffer vertices;
	
	// size: half the side of the quad in 1/64 units of the view, so 64 covers it exactly
	public final void prepare( int size )
	{
		// Builds the world once; later calls keep the first size.
		if ( this.world != null )
		{
			return;
		}
		// Cast to a byte and negated, so size must be at most 127; at 64 the scale 1/64 puts the
		// corners at ±1.
		byte s = (byte)size;
		VertexArray positions = new VertexArray( 4, 3, 1 );
		positions.set( 0, 4, new byte[] { (byte)-s, (byte)-s, 0, s, (byte)-s, 0, (byte)-s, s, 0, s, s, 0 } );
		this.vertices = new VertexBuffer();
		this.vertices.setPositions( positions, 1.0F / 64.0F, null );
		CompositingMode blending = new CompositingMode();
		blending.setBlending( CompositingMode.ALPHA );
		Appearance appearance = new Appearance();
		appearance.setCompositingMode( blending );
		Background background = new Background();
		// No colour clear, so the veil blends over what is already drawn.
		background.setColorClearEnable( false );
		// The camera keeps M3G's default identity projection, so ±1 spans the viewport.
		Camera camera = new Camera();
		this.world = new World();
		this.world.setBackground( background );
		this.world.addChild( camera );
		this.world.setActiveCamera( camera );
		this.world.addChild( new Mesh( this.vertices, new TriangleStripArray( 0, new int[] { 4 } ), appearance ) );
	}
	
	// level: 0 is black, 0xFFFFFF fully visible
	public final void setFadeLevel( int level )
	{
		// Subtraction binds before <<, so alpha is 255 - (level >> 16): 0x800000 gives 127. Colour
		// stays black.
		this.vertices.setDefaultColor( 255 - ( level >> 16 ) << 24 );
	}
	
	public final void render( Graphics3D g3d )
	{
		g3d.render( this.world );
	}
}
