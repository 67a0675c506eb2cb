/*
 * Holds 19 resource ids; an id's position in codes is the image slot TileMap fills for it, so
 * TileMap's 19-slot arrays must match this length, and initialize returns true.
 */
package unnamed;

public interface IdTable
{
	public static final short[] codes = {
		 56,
		 65,
		 61,
		 51,
		 57,
		 49,
		 53,
		 58,
		 59,
		 67,
		 60,
		 62,
		 66,
		 55,
		 50,
		 52,
		 63,
		 54,
		 64
	};
	
	boolean initialized = IdTable.initialize();
	
	static boolean initialize()
	{
		int[] dummy =  { 1213, 1353, 2490, 2718, 37761, 6528, 989, 3585, 1321, 2589,	1272, 1422, 1106, 1837, 1648, 1533, 6632, 2741, 1328 };
		int[] d2 = {
			10, 15, 22, 66, 32, 160, 304, 21, 352, 473,	160, 96, 4, 70, 226, 53, 76, 12, 32, 160,
			13, 11, 34, 51, 92, 36, 37, 38, 123, 13, 342, 19, 176, 128, 22, 105, 50, 16
		};
		
		return true;
	}
}
