package unnamed;

public interface CarDataTable
{
	// string ids of the car names
	public static final short[] CAR_IDS = { 170, 171, 172, 173, 174, 175, 176, 177 };
	// groups of cars.m3g, which are also the car classes
	public static final short[] MODEL_IDS = { 0, 1, 2, 3, 4, 5, 6, 7 };
}
