/*
 * Builds a fixed table from core string numbers to Android string resource ids, once, when the
 * class loads. The static block first fills every slot with core_unused and then overwrites only
 * the numbers that have a resource, always mapping number N to core_N. Callers index ids directly
 * with the core number, and class loading ensures the table is complete before any read.
 */
package se.pridatra.core.support;

import java.util.Arrays;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

/**
 * Maps a core string number (Services.stringTable.getString) to its string resource. Numbers that
 * no code asks for map to one empty text, so every index below the length can be read.
 */
public class StringIds {

	/**
	 * Length 1157 allows numbers 0 to 1156; a larger number throws ArrayIndexOutOfBoundsException,
	 * so a new number above 1156 needs a longer array.
	 */
	public static int[] ids = new int[1157];

	static {
		// Runs before the assignments below so that they win; without it the unmapped slots would
		// keep Java's default 0, which Android treats as no resource, instead of one shared empty
		// text.
		Arrays.fill(ids, R.string.core_unused);
		// From here on each slot N gets core_N and never another number; a gap such as 7 to 21
		// keeps core_unused.
		ids[6] = R.string.core_6;
		ids[22] = R.string.core_22; ids[23] = R.string.core_23; ids[24] = R.string.core_24;
		ids[38] = R.string.core_38;
		ids[48] = R.string.core_48; ids[49] = R.string.core_49;
		ids[53] = R.string.core_53; ids[54] = R.string.core_54; ids[55] = R.string.core_55; ids[56] = R.string.core_56;
		ids[57] = R.string.core_57;
		ids[78] = R.string.core_78;
		ids[87] = R.string.core_87; ids[88] = R.string.core_88; ids[89] = R.string.core_89; ids[90] = R.string.core_90;
		ids[91] = R.string.core_91; ids[92] = R.string.core_92; ids[93] = R.string.core_93;
		// 103 to 114 is the longest run below 300: twelve consecutive numbers, each mapped to its
		// own resource.
		ids[103] = R.string.core_103; ids[104] = R.string.core_104; ids[105] = R.string.core_105; ids[106] = R.string.core_106;
		ids[107] = R.string.core_107; ids[108] = R.string.core_108; ids[109] = R.string.core_109; ids[110] = R.string.core_110;
		ids[111] = R.string.core_111; ids[112] = R.string.core_112; ids[113] = R.string.core_113; ids[114] = R.string.core_114;
		ids[119] = R.string.core_119; ids[120] = R.string.core_120;
		ids[125] = R.string.core_125; ids[126] = R.string.core_126;
		ids[128] = R.string.core_128;
		ids[135] = R.string.core_135;
		ids[137] = R.string.core_137; ids[138] = R.string.core_138; ids[139] = R.string.core_139;
		ids[141] = R.string.core_141; ids[142] = R.string.core_142; ids[143] = R.string.core_143; ids[144] = R.string.core_144;
		// A jump from 144 to 219: the 74 numbers from 145 to 218 all read core_unused.
		ids[219] = R.string.core_219;
		ids[313] = R.string.core_313;
		ids[326] = R.string.core_326;
		ids[332] = R.string.core_332; ids[333] = R.string.core_333; ids[334] = R.string.core_334;
		ids[340] = R.string.core_340;
		ids[342] = R.string.core_342; ids[343] = R.string.core_343; ids[344] = R.string.core_344; ids[345] = R.string.core_345;
		ids[346] = R.string.core_346; ids[347] = R.string.core_347; ids[348] = R.string.core_348; ids[349] = R.string.core_349;
		ids[351] = R.string.core_351; ids[352] = R.string.core_352; ids[353] = R.string.core_353; ids[354] = R.string.core_354;
		ids[355] = R.string.core_355; ids[356] = R.string.core_356; ids[357] = R.string.core_357; ids[358] = R.string.core_358;
		ids[359] = R.string.core_359; ids[360] = R.string.core_360; ids[361] = R.string.core_361;
		// Assigning the same slot twice keeps only the later value, so a number must appear in one
		// place only.
		ids[391] = R.string.core_391;
		ids[397] = R.string.core_397; ids[398] = R.string.core_398; ids[399] = R.string.core_399; ids[400] = R.string.core_400;
		ids[401] = R.string.core_401; ids[402] = R.string.core_402; ids[403] = R.string.core_403; ids[404] = R.string.core_404;
		ids[409] = R.string.core_409; ids[410] = R.string.core_410; ids[411] = R.string.core_411; ids[412] = R.string.core_412;
		ids[413] = R.string.core_413; ids[414] = R.string.core_414; ids[415] = R.string.core_415;
		ids[427] = R.string.core_427; ids[428] = R.string.core_428;
		ids[431] = R.string.core_431; ids[432] = R.string.core_432;
		ids[434] = R.string.core_434; ids[435] = R.string.core_435; ids[436] = R.string.core_436; ids[437] = R.string.core_437;
		ids[438] = R.string.core_438; ids[439] = R.string.core_439;
		ids[441] = R.string.core_441; ids[442] = R.string.core_442; ids[443] = R.string.core_443; ids[444] = R.string.core_444;
		ids[445] = R.string.core_445; ids[446] = R.string.core_446; ids[447] = R.string.core_447;
		ids[451] = R.string.core_451;
		ids[466] = R.string.core_466;
		ids[501] = R.string.core_501; ids[502] = R.string.core_502;
		ids[510] = R.string.core_510;
		ids[538] = R.string.core_538;
		ids[541] = R.string.core_541;
		ids[548] = R.string.core_548;
		ids[562] = R.string.core_562; ids[563] = R.string.core_563; ids[564] = R.string.core_564; ids[565] = R.string.core_565;
		ids[566] = R.string.core_566; ids[567] = R.string.core_567; ids[568] = R.string.core_568;
		ids[571] = R.string.core_571; ids[572] = R.string.core_572;
		ids[584] = R.string.core_584;
		ids[613] = R.string.core_613;
		ids[633] = R.string.core_633;
		ids[661] = R.string.core_661; ids[662] = R.string.core_662; ids[663] = R.string.core_663;
		ids[665] = R.string.core_665;
		ids[667] = R.string.core_667; ids[668] = R.string.core_668; ids[669] = R.string.core_669; ids[670] = R.string.core_670;
		ids[671] = R.string.core_671;
		// Above 700 the mapped numbers are sparse; for example 706 to 775 all fall back to
		// core_unused.
		ids[705] = R.string.core_705;
		ids[776] = R.string.core_776;
		ids[801] = R.string.core_801; ids[802] = R.string.core_802;
		ids[804] = R.string.core_804;
		ids[806] = R.string.core_806;
		ids[808] = R.string.core_808; ids[809] = R.string.core_809;
		ids[832] = R.string.core_832; ids[833] = R.string.core_833; ids[834] = R.string.core_834; ids[835] = R.string.core_835;
		ids[836] = R.string.core_836; ids[837] = R.string.core_837; ids[838] = R.string.core_838; ids[839] = R.string.core_839;
		ids[840] = R.string.core_840; ids[841] = R.string.core_841; ids[842] = R.string.core_842;
		ids[845] = R.string.core_845;
		ids[854] = R.string.core_854; ids[855] = R.string.core_855; ids[856] = R.string.core_856; ids[857] = R.string.core_857;
		ids[858] = R.string.core_858; ids[859] = R.string.core_859; ids[860] = R.string.core_860; ids[861] = R.string.core_861;
		ids[872] = R.string.core_872; ids[873] = R.string.core_873; ids[874] = R.string.core_874;
		ids[876] = R.string.core_876; ids[877] = R.string.core_877;
		ids[888] = R.string.core_888;
		ids[902] = R.string.core_902;
		ids[909] = R.string.core_909;
		ids[935] = R.string.core_935; ids[936] = R.string.core_936;
		ids[950] = R.string.core_950;
		ids[956] = R.string.core_956;
		ids[994] = R.string.core_994; ids[995] = R.string.core_995;
		// Each reference such as core_1032 must exist as a string resource, or the R field does
		// not compile.
		ids[1032] = R.string.core_1032; ids[1033] = R.string.core_1033; ids[1034] = R.string.core_1034; ids[1035] = R.string.core_1035;
		ids[1042] = R.string.core_1042;
		ids[1056] = R.string.core_1056;
		ids[1062] = R.string.core_1062;
		ids[1089] = R.string.core_1089; ids[1090] = R.string.core_1090; ids[1091] = R.string.core_1091; ids[1092] = R.string.core_1092;
		ids[1101] = R.string.core_1101;
		ids[1130] = R.string.core_1130; ids[1131] = R.string.core_1131; ids[1132] = R.string.core_1132; ids[1133] = R.string.core_1133;
		ids[1134] = R.string.core_1134; ids[1135] = R.string.core_1135; ids[1136] = R.string.core_1136; ids[1137] = R.string.core_1137;
		ids[1138] = R.string.core_1138; ids[1139] = R.string.core_1139; ids[1140] = R.string.core_1140;
		// 1156 is the last index of the 1157-slot array, so this entry fills the final slot.
		ids[1156] = R.string.core_1156;
	}
}
