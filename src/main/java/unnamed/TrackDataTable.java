package unnamed;

public interface TrackDataTable
{
	// string ids of the track names
	public static final short[] TRACK_IDS = { 219, 220, 221, 222, 223, 224, 225, 226, 227 };
	// lap lengths in metres
	public static final short[] LAP_LENGTHS = { 300, 350, 400, 450, 500 };
	// track models: ModelTable index in the high byte, node of that file in the low byte
	public static final short[] PART_IDS = { 0x000, 0x001, 0x002, 0x100, 0x101, 0x102, 0x200, 0x201, 0x202 };
}
