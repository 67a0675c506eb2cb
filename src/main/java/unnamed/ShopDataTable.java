package unnamed;

public interface ShopDataTable
{
	// string ids: part names, their upgrade titles, the upgrade names
	public static final short[] ITEM_IDS = { 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251 };
	// anim ids of the part icons
	public static final short[] FLAG_IDS = { 115, 116, 117, 118 };
}
