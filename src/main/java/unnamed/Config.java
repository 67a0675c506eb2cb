package unnamed;

public interface Config
{
	// string ids: level titles, then event names
	public static final short[] EVENT_IDS = { 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239 };
	// anim ids of the level icons
	public static final short[] KIND_IDS = { 105, 106, 107, 108, 120, 122 };
	// track indices
	public static final short[] GROUP_IDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	// anim ids of each level's pair of icons
	public static final short[] iconIds = { 105, 108, 106, 120, 107, 122 };
}
