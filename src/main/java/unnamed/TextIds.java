package unnamed;

public interface TextIds
{
	// string ids of the rank titles, by RaceCanvas.level
	public static final short[] rankTitles = { 213, 214, 215, 216, 217, 218 };
}
