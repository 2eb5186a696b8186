package cn.melneria.search.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text: "中国" gives "zhongguo", its first letters "zg". Other characters are kept
 * as they are; a character of several readings takes its first one.
 */
public class Cn2Spell {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String getFullSpell(String cn) {
		return spell(cn, false);
	}

	public static String getFirstAlphaOfSpell(String cn) {
		return spell(cn, true);
	}

	private static String spell(String cn, boolean firstAlpha) {
		if (cn == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(cn.length() * 2);
		for (char c : cn.toCharArray()) {
			String[] spells = null;
			try {
				spells = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// the format above is a valid combination
			}
			if (spells == null || spells.length == 0) {
				sb.append(c);
			} else {
				sb.append(firstAlpha ? spells[0].substring(0, 1) : spells[0]);
			}
		}
		return sb.toString();
	}
}
