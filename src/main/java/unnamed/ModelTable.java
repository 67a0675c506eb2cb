package unnamed;

public interface ModelTable
{
	// resource ids of the track sceneries: canyon, country, professional
	public static final short[] RESOURCE_IDS = { 2, 7, 12 };
}
