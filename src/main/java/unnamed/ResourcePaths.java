/*
 * Two parallel tables of 77 entries each: entry i of sizes pairs with entry i of paths, so adding
 * or removing a file means editing both at the same position.
 */
package unnamed;

public interface ResourcePaths
{
	/**
	 * sizes[1], 5067, equals what TileMap.loadLayout reads: (246 + 580 + 1377) shorts × 2 + 661
	 * bytes; sizes[11], 783, equals loadSprites' 87 records × 9 bytes; sizes[6], 105, is 35
	 * palette entries of 3 bytes.
	 */
	int[] sizes =
	{
		200, 5067, 28881, 1161, 199433, 8234, 105, 30158, 58, 27774, 1041, 783,
		38749, 21552, 19274, 6372, 6474, 7405, 7315, 7050, 6621, 91, 16761, 16761,
		16761, 161, 11580, 10880, 13, 634, 13, 634, 438, 747, 760, 639, 916, 614,
		358, 2342, 2534, 5254, 5190, 710, 838, 114, 230, 678, 326, 6528, 1648, 2718,
		1533, 989, 2741, 1837, 1213, 37761, 3585, 1321, 1272, 2490, 1422, 6632,
		1328, 1353, 1106, 2589, 1071, 741, 866, 864, 855, 912, 878, 955, 976
	};
	/**
	 * The numbers 1, 6 and 11 that TileMap passes to openStream fall here on the three .dat files;
	 * entries 37 to 48 are the .amr sounds, and 49 to 67 a run of .png images, the range
	 * IdTable.codes covers.
	 */
	String[] paths =
	{
		"/modelanims.bin", "/animdata.dat", "/canyon.m3g", "/cars.bin", "/cars.m3g",
		"/carshadow.m3g", "/color.dat", "/country.m3g", "/events.bin", "/fx.m3g",
		"/icon.png", "/image.dat", "/professional.m3g", "/showdome.m3g", "/skydomes.m3g",
		"/strings_cz.bin", "/strings_en.bin", "/strings_pl.bin", "/strings_pt.bin",
		"/strings_ru.bin", "/strings_tr.bin", "/tracks.bin", "/tracktexture_canyon.m3g",
		"/tracktexture_country.m3g", "/tracktexture_professional.m3g", "/tunershop.bin",
		"/type01.m3g",	"/type02.m3g", "/fixedblackfont.mxf", "/fixedblackfont.png",
		"/fixedwhitefont.mxf", "/fixedwhitefont.png", "/font.png", "/font_title.mxf",
		"/font_title.png", "/smallwhitefont.mxf", "/smallwhitefont.png", "/back.amr",
		"/car_bump.amr", "/car_crash.amr", "/car_drift.amr", "/car_falling.amr",
		"/car_rising.amr", "/lights_high.amr", "/lights_low.amr", "/menu_select.amr",
		"/navi.amr", "/select.amr", "/toggle.amr", "/hubselect.png", "/hud_combo_counter.png",
		"/hud_elements.png", "/hud_frame.png", "/hud_speedo_numbers.png",
		"/hud_startinglights.png", "/hud_tacho.png", "/indicator.png", "/menus.png",
		"/menu_title_banner_magenta.png", "/menu_track_select_arrow.png",
		"/menu_trophy_icon.png", "/menu_tuner_upgrade_icons.png", "/padlock.png",
		"/title.png", "/ui_arrows.png", "/ui_lvl.png", "/ui_lvl_bars.png", "/ui_upgrades.png",
		"/battlemachine_grip_01_export_184.bin", "/battlemachine_grip_02_export_184.bin",
		"/battlemachine_grip_03_export_184.bin", "/react_grip_01_export_184.bin",
		"/react_grip_02_export_184.bin", "/react_grip_03_export_184.bin",
		"/superpromotion_grip_01_export_184.bin", "/superpromotion_grip_02_export_184.bin",
		"/superpromotion_grip_03_export_184.bin"
	};
}
