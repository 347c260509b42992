package ru.daltano.rreader.loader.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Разбиение русского слова на слоги для переноса.
 * Буквы делятся на гласные (g), согласные (s) и й, ь, ъ (x); перенос ставится по правилам
 * x|aa, g|ga, gs|sg, sg|sg, gs|ssg и gss|ssg, и ни одна часть не остаётся из одной буквы.
 */
public class Hyphenator {

	private static final String VOWELS = "аеёиоуыэюя";
	private static final String CONSONANTS = "бвгджзклмнпрстфхцчшщ";
	private static final String SIGNS = "йьъ";

	/**
	 * The parts joined give the word back; a word with no break point is one part.
	 */
	public List<String> hyphenateWord(String word) {
		List<String> parts = new ArrayList<String>();
		String kinds = kinds(word);
		int begin = 0;
		for (int i = 2; i <= word.length() - 2; i++) {
			if (i - begin >= 2 && isBreak(kinds, i)) {
				parts.add(word.substring(begin, i));
				begin = i;
			}
		}
		parts.add(word.substring(begin));
		return parts;
	}

	/**
	 * One letter per char: g, s, x, or '.' for anything that is not a Russian letter.
	 */
	private String kinds(String word) {
		StringBuilder sb = new StringBuilder(word.length());
		for (char c : word.toLowerCase().toCharArray()) {
			if (VOWELS.indexOf(c) != -1) sb.append('g');
			else if (CONSONANTS.indexOf(c) != -1) sb.append('s');
			else if (SIGNS.indexOf(c) != -1) sb.append('x');
			else sb.append('.');
		}
		return sb.toString();
	}

	/**
	 * Whether a break may stand before the char at i.
	 */
	private boolean isBreak(String k, int i) {
		return matches(k, i, "x", "aa") || matches(k, i, "g", "ga") || matches(k, i, "gs", "sg")
				|| matches(k, i, "sg", "sg") || matches(k, i, "gs", "ssg") || matches(k, i, "gss", "ssg");
	}

	/**
	 * The kinds before i end with left and those from i start with right; 'a' is any letter.
	 */
	private boolean matches(String k, int i, String left, String right) {
		if (i < left.length() || i + right.length() > k.length()) return false;
		return fits(k.substring(i - left.length(), i), left) && fits(k.substring(i, i + right.length()), right);
	}

	private boolean fits(String kinds, String pattern) {
		for (int i = 0; i < pattern.length(); i++) {
			char p = pattern.charAt(i);
			char c = kinds.charAt(i);
			if (c == '.' || (p != 'a' && p != c)) return false;
		}
		return true;
	}
}
