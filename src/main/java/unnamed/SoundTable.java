package unnamed;

public interface SoundTable
{
	// resource ids: bump, crash, drift, falling, rising, lights low, lights high, back, select, toggle, navi, menu select
	public static final short[] ids = { 38, 39, 40, 41, 42, 44, 43, 37, 47, 48, 46, 45 };
	// indices into SoundManager.mimeTypes
	public static final short[] types = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}
