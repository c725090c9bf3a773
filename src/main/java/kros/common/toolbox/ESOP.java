/*
 * Maps integer codes to one or more result codes through a static table that is filled once when
 * the class loads, and looks codes up in both directions. fromEsop uses a status number to pick
 * one value from a key's array. It falls back to the first value when the status is out of range,
 * or to 0x2843 when the key is unknown. toEsop scans every entry for a value and returns its key
 * together with the status that fromEsop needs to select that value again. The two methods share
 * only the table. Status numbering depends on array length: two-value arrays count from 1, all
 * others from 0.
 */
package kros.common.toolbox;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс эквивалентного преобразования Error-кодов и Status-кодов ошибок,
 * используемых в оборудовании и различных протоколах, в ESOP коды
 */
public class ESOP {

	/**
	 * Keys are the incoming codes. Each array holds one, two or, for key 1285 only, three result
	 * codes, and the order matters because status indexes into it. Only the static block below
	 * writes the map; both methods only read it.
	 */
	private static final Map<Integer, Integer[]> ESOP = new HashMap<>();

    static {
        // Keys run from 0 to 3892 with gaps, and any key that is absent here is treated by
        // fromEsop as unknown.
        ESOP.put(0, new Integer[]{20130});
        ESOP.put(1, new Integer[]{10806});
        ESOP.put(2, new Integer[]{10123});
        ESOP.put(17, new Integer[]{10805});
        ESOP.put(18, new Integer[]{10139});
        ESOP.put(19, new Integer[]{20823});
        ESOP.put(20, new Integer[]{10144});
        ESOP.put(21, new Integer[]{10806});
        ESOP.put(22, new Integer[]{10805});
        ESOP.put(23, new Integer[]{10805});
        ESOP.put(24, new Integer[]{10140});
        // Two-value entry: fromEsop(25, 0) and fromEsop(25, 1) both give 10823, and fromEsop(25,
        // 2) gives 20823. A status of 3 or more is shifted to 2, which is past the end, so it
        // falls back to 10823.
        ESOP.put(25, new Integer[]{10823, 20823});
        ESOP.put(44, new Integer[]{10806});
        ESOP.put(45, new Integer[]{10806});
        ESOP.put(46, new Integer[]{10805});
        ESOP.put(47, new Integer[]{10806});
        ESOP.put(49, new Integer[]{10120, 20120});
        ESOP.put(50, new Integer[]{10122});
        ESOP.put(51, new Integer[]{10121});
        ESOP.put(52, new Integer[]{10804});
        ESOP.put(53, new Integer[]{10120});
        ESOP.put(81, new Integer[]{10110, 20110});
        ESOP.put(82, new Integer[]{10111, 20111});
        ESOP.put(83, new Integer[]{10112});
        ESOP.put(84, new Integer[]{20118});
        ESOP.put(113, new Integer[]{10151, 20151});
        ESOP.put(114, new Integer[]{10154, 20154});
        ESOP.put(115, new Integer[]{10158, 20158});
        ESOP.put(116, new Integer[]{10159, 20159});
        ESOP.put(117, new Integer[]{10801});
        ESOP.put(118, new Integer[]{10802});
        ESOP.put(119, new Integer[]{10803});
        ESOP.put(145, new Integer[]{20134});
        ESOP.put(146, new Integer[]{10456});
        ESOP.put(147, new Integer[]{10458});
        ESOP.put(148, new Integer[]{20821});
        ESOP.put(149, new Integer[]{10820});
        ESOP.put(150, new Integer[]{20820});
        ESOP.put(151, new Integer[]{20820});
        ESOP.put(152, new Integer[]{10820});
        ESOP.put(153, new Integer[]{10458});
        ESOP.put(154, new Integer[]{10457});
        ESOP.put(177, new Integer[]{10806});
        ESOP.put(193, new Integer[]{10139, 20139});
        ESOP.put(194, new Integer[]{20450});
        ESOP.put(255, new Integer[]{10806});
        ESOP.put(256, new Integer[]{20131});
        ESOP.put(257, new Integer[]{10310});
        ESOP.put(288, new Integer[]{20137});
        ESOP.put(289, new Integer[]{10137, 20137});
        ESOP.put(290, new Integer[]{10811});
        ESOP.put(291, new Integer[]{10811});
        ESOP.put(292, new Integer[]{10810});
        ESOP.put(320, new Integer[]{20131});
        ESOP.put(321, new Integer[]{10808});
        ESOP.put(322, new Integer[]{10310});
        ESOP.put(323, new Integer[]{10310});
        ESOP.put(352, new Integer[]{20131});
        ESOP.put(353, new Integer[]{10809});
        ESOP.put(354, new Integer[]{10461});
        ESOP.put(355, new Integer[]{10812});
        ESOP.put(385, new Integer[]{10310});
        ESOP.put(386, new Integer[]{10631});
        ESOP.put(511, new Integer[]{10310});
        ESOP.put(512, new Integer[]{20131});
        ESOP.put(513, new Integer[]{10380});
        ESOP.put(514, new Integer[]{10815});
        ESOP.put(515, new Integer[]{10816});
        ESOP.put(516, new Integer[]{10817});
        ESOP.put(517, new Integer[]{10802});
        ESOP.put(518, new Integer[]{10803});
        ESOP.put(519, new Integer[]{10817});
        ESOP.put(520, new Integer[]{10657});
        ESOP.put(521, new Integer[]{10385});
        ESOP.put(522, new Integer[]{10817});
        ESOP.put(523, new Integer[]{10657});
        ESOP.put(524, new Integer[]{10385});
        ESOP.put(544, new Integer[]{20131});
        ESOP.put(545, new Integer[]{10343});
        ESOP.put(546, new Integer[]{10385});
        ESOP.put(547, new Integer[]{10657});
        ESOP.put(548, new Integer[]{10330});
        ESOP.put(549, new Integer[]{10330});
        ESOP.put(550, new Integer[]{10330});
        ESOP.put(575, new Integer[]{10343});
        ESOP.put(576, new Integer[]{10828});
        ESOP.put(577, new Integer[]{10658, 10828});
        ESOP.put(578, new Integer[]{10663});
        ESOP.put(579, new Integer[]{10824});
        ESOP.put(580, new Integer[]{10825});
        ESOP.put(581, new Integer[]{10663});
        ESOP.put(582, new Integer[]{10824});
        ESOP.put(583, new Integer[]{10825});
        ESOP.put(584, new Integer[]{10663});
        ESOP.put(585, new Integer[]{10824});
        ESOP.put(586, new Integer[]{10825});
        ESOP.put(587, new Integer[]{10824, 10828});
        ESOP.put(588, new Integer[]{10825, 10828});
        ESOP.put(589, new Integer[]{10839, 10841});
        ESOP.put(590, new Integer[]{10876, 20311});
        ESOP.put(608, new Integer[]{20866});
        ESOP.put(609, new Integer[]{10866, 20866});
        ESOP.put(610, new Integer[]{10814});
        ESOP.put(611, new Integer[]{10353});
        ESOP.put(612, new Integer[]{10350});
        ESOP.put(613, new Integer[]{10378});
        ESOP.put(614, new Integer[]{10378});
        ESOP.put(638, new Integer[]{10852});
        ESOP.put(639, new Integer[]{10851});
        ESOP.put(640, new Integer[]{20131});
        ESOP.put(641, new Integer[]{10303});
        ESOP.put(642, new Integer[]{10308});
        ESOP.put(643, new Integer[]{10304});
        ESOP.put(644, new Integer[]{10626});
        ESOP.put(645, new Integer[]{10304});
        ESOP.put(646, new Integer[]{10815});
        ESOP.put(672, new Integer[]{20131});
        ESOP.put(673, new Integer[]{10380, 20380});
        ESOP.put(674, new Integer[]{10656});
        ESOP.put(675, new Integer[]{10142, 20142});
        ESOP.put(676, new Integer[]{10141, 20141});
        ESOP.put(677, new Integer[]{10330});
        ESOP.put(678, new Integer[]{10324});
        ESOP.put(679, new Integer[]{10324});
        ESOP.put(680, new Integer[]{10333, 20333});
        ESOP.put(681, new Integer[]{10334});
        ESOP.put(703, new Integer[]{10385});
        ESOP.put(752, new Integer[]{10371, 20371});
        ESOP.put(753, new Integer[]{10372, 20372});
        ESOP.put(754, new Integer[]{10309, 20309});
        ESOP.put(767, new Integer[]{10380});
        // Keys 785 to 852 repeat the mappings of keys 17 to 84 at an offset of 768, for example 17
        // and 785 both give 10805. A reverse lookup of these values can therefore land on either
        // key.
        ESOP.put(785, new Integer[]{10805});
        ESOP.put(786, new Integer[]{10139});
        ESOP.put(787, new Integer[]{20823});
        ESOP.put(788, new Integer[]{10144});
        ESOP.put(789, new Integer[]{10806});
        ESOP.put(790, new Integer[]{10805});
        ESOP.put(791, new Integer[]{10805});
        ESOP.put(792, new Integer[]{10140});
        ESOP.put(793, new Integer[]{10823, 20823});
        ESOP.put(812, new Integer[]{10806});
        ESOP.put(813, new Integer[]{10806});
        ESOP.put(814, new Integer[]{10805});
        ESOP.put(815, new Integer[]{10806});
        ESOP.put(849, new Integer[]{10110, 20110});
        ESOP.put(850, new Integer[]{10111, 20111});
        ESOP.put(851, new Integer[]{10112});
        ESOP.put(852, new Integer[]{20118});
        ESOP.put(1024, new Integer[]{10403});
        ESOP.put(1025, new Integer[]{20403});
        ESOP.put(1026, new Integer[]{20664});
        ESOP.put(1027, new Integer[]{20463});
        ESOP.put(1054, new Integer[]{10728});
        ESOP.put(1055, new Integer[]{20407});
        ESOP.put(1056, new Integer[]{10407});
        ESOP.put(1057, new Integer[]{20407});
        ESOP.put(1059, new Integer[]{20664});
        ESOP.put(1060, new Integer[]{20463});
        ESOP.put(1061, new Integer[]{20403});
        ESOP.put(1062, new Integer[]{10403});
        ESOP.put(1063, new Integer[]{20818});
        ESOP.put(1064, new Integer[]{20463});
        ESOP.put(1088, new Integer[]{10401});
        ESOP.put(1089, new Integer[]{20401});
        ESOP.put(1091, new Integer[]{20664});
        ESOP.put(1092, new Integer[]{20463});
        ESOP.put(1093, new Integer[]{10819});
        ESOP.put(1094, new Integer[]{20818});
        ESOP.put(1280, new Integer[]{10307});
        ESOP.put(1281, new Integer[]{20305});
        ESOP.put(1283, new Integer[]{10305});
        ESOP.put(1284, new Integer[]{10624});
        // The only three-value entry, so status is not shifted: status 0, 1 and 2 give 20421,
        // 20422 and 20421, and any higher status gives the first value. Because 20421 sits first,
        // toEsop(20421) reports status 0.
        ESOP.put(1285, new Integer[]{20421, 20422, 20421});
        ESOP.put(1286, new Integer[]{10821, 10654});
        ESOP.put(1287, new Integer[]{10662});
        ESOP.put(1288, new Integer[]{10822});
        ESOP.put(1289, new Integer[]{10429, 20462});
        ESOP.put(1290, new Integer[]{10393, 20393});
        ESOP.put(1291, new Integer[]{10710, 20710});
        ESOP.put(1292, new Integer[]{10616});
        ESOP.put(1293, new Integer[]{20407});
        ESOP.put(1294, new Integer[]{10520, 20520});
        ESOP.put(1295, new Integer[]{10307});
        ESOP.put(1296, new Integer[]{10307});
        ESOP.put(1297, new Integer[]{10307});
        ESOP.put(1298, new Integer[]{10307});
        ESOP.put(1300, new Integer[]{10728});
        ESOP.put(1301, new Integer[]{10428});
        ESOP.put(1312, new Integer[]{10728});
        ESOP.put(1314, new Integer[]{20422});
        ESOP.put(1328, new Integer[]{10822});
        ESOP.put(1329, new Integer[]{10662});
        ESOP.put(1330, new Integer[]{10662});
        ESOP.put(1331, new Integer[]{10662});
        ESOP.put(1332, new Integer[]{10662});
        ESOP.put(1333, new Integer[]{10625});
        ESOP.put(1334, new Integer[]{10868});
        ESOP.put(1335, new Integer[]{10845, 10846});
        ESOP.put(1336, new Integer[]{10844});
        ESOP.put(1337, new Integer[]{20423});
        ESOP.put(1338, new Integer[]{10625});
        ESOP.put(1339, new Integer[]{10428, 20462});
        ESOP.put(1341, new Integer[]{20628});
        ESOP.put(1361, new Integer[]{10860});
        ESOP.put(1362, new Integer[]{10859});
        ESOP.put(1363, new Integer[]{10868});
        ESOP.put(1364, new Integer[]{10660});
        // These keys, like several others, map to 10307, which equals 0x2843. toEsop never
        // searches for that value, so none of these keys can be recovered from it.
        ESOP.put(1392, new Integer[]{10307});
        ESOP.put(1393, new Integer[]{10307});
        ESOP.put(1394, new Integer[]{10307});
        ESOP.put(1395, new Integer[]{10307});
        ESOP.put(1396, new Integer[]{10307});
        ESOP.put(1424, new Integer[]{10307});
        ESOP.put(1425, new Integer[]{10307});
        ESOP.put(1426, new Integer[]{10307});
        ESOP.put(1427, new Integer[]{10307});
        ESOP.put(1428, new Integer[]{10307});
        ESOP.put(1535, new Integer[]{10307});
        ESOP.put(1536, new Integer[]{20301});
        ESOP.put(1537, new Integer[]{10663});
        ESOP.put(1538, new Integer[]{10658, 10828});
        ESOP.put(1539, new Integer[]{10301});
        ESOP.put(1540, new Integer[]{10825});
        ESOP.put(1541, new Integer[]{10663});
        ESOP.put(1542, new Integer[]{10829, 20301});
        ESOP.put(1543, new Integer[]{10302, 20311});
        ESOP.put(1544, new Integer[]{10301});
        ESOP.put(1545, new Integer[]{20311});
        ESOP.put(1546, new Integer[]{10827});
        ESOP.put(1547, new Integer[]{10826});
        ESOP.put(1548, new Integer[]{10824});
        ESOP.put(1792, new Integer[]{20350});
        ESOP.put(1793, new Integer[]{10350});
        ESOP.put(1794, new Integer[]{10831});
        ESOP.put(1795, new Integer[]{10832});
        ESOP.put(1796, new Integer[]{10833});
        ESOP.put(1797, new Integer[]{10854});
        ESOP.put(1798, new Integer[]{10878});
        ESOP.put(1799, new Integer[]{10350});
        ESOP.put(1800, new Integer[]{10845, 10846});
        ESOP.put(1801, new Integer[]{10844});
        ESOP.put(2049, new Integer[]{20602});
        ESOP.put(2050, new Integer[]{10601});
        ESOP.put(2051, new Integer[]{20602});
        ESOP.put(2054, new Integer[]{20818});
        ESOP.put(2055, new Integer[]{10630});
        ESOP.put(2056, new Integer[]{20631});
        ESOP.put(2057, new Integer[]{20632});
        ESOP.put(3622, new Integer[]{10726});
        ESOP.put(3633, new Integer[]{10471});
        ESOP.put(3847, new Integer[]{10345, 20345});
        ESOP.put(3888, new Integer[]{10871});
        ESOP.put(3889, new Integer[]{10854});
        ESOP.put(3890, new Integer[]{10881});
        ESOP.put(3891, new Integer[]{10726});
        ESOP.put(3892, new Integer[]{10608});
    }

	/**
	 * For a single-value entry, only status 0 indexes the array directly, and any higher status
	 * falls back to the one value, so fromEsop(1, 7) gives 10806.
	 */
	public static int fromEsop(int code, int status) {
        if (ESOP.containsKey(code)) {
            // for two-code entries, status 1 and 2 select the first and second code
            if ((ESOP.get(code).length == 2) && (status > 0)) {
                status--;
            }
            
            // After the shift, an index past the end of the array falls back to the first value
            // rather than reading out of bounds.
            if (status < ESOP.get(code).length) {
                return ESOP.get(code)[status];
            } else {
                return (int) ESOP.get(code)[0];
            }
        } else {
            // Unknown keys get 0x2843 (10307), which is also the mapped result for keys such as
            // 1280 and 1295. The result alone therefore does not show whether the key was known.
            return 0x2843;
        }
    }

	/**
	 * Returns {key, status} for the first matching value found. For a code stored under a single
	 * key, passing the result back into fromEsop gives the code again: toEsop(10876) yields {590,
	 * 1}, and fromEsop(590, 1) returns 10876.
	 */
	public static Integer[] toEsop(int code) {
        // The fallback code of fromEsop is excluded from the search, so it always gets the
        // not-found result.
        if (code != 0x2843) {
            // HashMap iteration order is unspecified. For a code stored under several keys, such
            // as 10806 under keys 1, 21, 44 and others, this code does not fix which key is
            // returned.
            for (Map.Entry<Integer, Integer[]> e : ESOP.entrySet()) {
                for (int i = 0; i < e.getValue().length; i++) {
                    if (e.getValue()[i] == code) {
                        // Two-value entries report the index plus one, so 1 or 2, which undoes the
                        // decrement in fromEsop. Other lengths report the raw index, so 10305
                        // under the single-value key 1283 yields {1283, 0}.
                        return new Integer[]{e.getKey(), e.getValue().length == 2 ? ++i : i};
                    }
                }
            }
        }
        // Returned both for the excluded fallback code and for any code missing from the table.
        // 0xFFFF is not a key here, so passing this result back to fromEsop yields 0x2843.
        return new Integer[]{0xFFFF, 0};
    }
    
    
}
