/*
 * Detects a byte buffer's code page and converts between bytes and strings. getCharsetName runs
 * def_code, a chain of byte-order-mark checks, a UTF-8 sequence scan, a zero-byte parity test and
 * pair-frequency scoring against bit tables, then maps the winning index to a name in codePages.
 * createCharset turns such a name into a Charset and keeps it in the static charsets cache. decode
 * remaps high bytes through decmap, which is built the first time decode runs.
 */
package ru.daltano.rreader.loader.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.daltano.rreader.util.cp866.DosCharset;

public class CharsetUtil {

	public static final String CHARSET_DOS = "cp866";
	public static final String CHARSET_WINDOWS = "cp1251";
	public static final String CHARSET_UTF8 = "utf-8";
	
	private static final int CP_866    = 0;
	private static final int CP_1251   = 1;
	private static final int CP_KOI8   = 2;
	private static final int CP_UTF8   = 3;
	private static final int CP_UTF16BE= 4;
	private static final int CP_UTF16LE= 5;
	private static final int CP_ISO    = 6;
	private static final int CP_UNK    =-1;
	
	/**
	 * Positions here must match the CP_ constants, because def_code returns an index that
	 * getCharsetName uses directly on this array.
	 */
	public static String[] codePages = { 
		CHARSET_DOS, CHARSET_WINDOWS, "koi8-r", CHARSET_UTF8, 
		"utf-16be", "utf-16le", "ISO-8859-1"};

	static Map<Integer, Integer> decmap = null;

	/**
	 * Has 32 entries, read by koi2num with the low five bits of a byte.
	 */
	static int[] tKoiNum = new int[] {30,0,1,22,4,5,20,3,21,8,9,10,11,12,13,14,15,31,16,
		17,18,19,6,2,28,27,7,24,29,25,23,26};

	static Map<String, Charset> charsets = new HashMap<>();

	/**
	 * Counts the bytes that the first position characters take in charset; a position past the end
	 * is clamped to the string length, so "abc" with position 10 measures all three characters.
	 */
	public static int bytePos(String string, int position, String charset) {
		int result = 0;
		try {
			result = string.substring(0, position > string.length() ? string.length() : position)
				.getBytes(charset).length;
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name is reported here, and the method then returns 0.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Creates a new stream and only reads inbos; bytes 0–127 are copied as they are.
	 */
	public static ByteArrayOutputStream decode(ByteArrayOutputStream inbos) {
		if (decmap == null)
			initdec();

		ByteArrayOutputStream outbos = new ByteArrayOutputStream();
		byte[] buf = inbos.toByteArray();
		
		for (byte b : buf) {
			int bb = b & 0xFF;
			if (bb > 127)
				outbos.write(decmap.get(bb));
			else
				outbos.write(bb);
		}
		return outbos;
	}

	public static void initdec() {
		decmap = new HashMap<>();
	    decmap.put(128, -64); decmap.put(129, -63); decmap.put(130, -62); decmap.put(131, -61); 
	    decmap.put(132, -60); decmap.put(133, -59); decmap.put(134, -58); decmap.put(135, -57); 
	    decmap.put(136, -56); decmap.put(137, -55); decmap.put(138, -54); decmap.put(139, -53); 
	    decmap.put(140, -52); decmap.put(141, -51); decmap.put(142, -50); decmap.put(143, -49); 
	    decmap.put(144, -48); decmap.put(145, -47); decmap.put(146, -46); decmap.put(147, -45); 
	    decmap.put(148, -44); decmap.put(149, -43); decmap.put(150, -42); decmap.put(151, -41); 
	    decmap.put(152, -40); decmap.put(153, -39); decmap.put(154, -38); decmap.put(155, -37); 
	    decmap.put(156, -36); decmap.put(157, -35); decmap.put(158, -34); decmap.put(159, -33); 
	    decmap.put(160, -32); decmap.put(161, -31); decmap.put(162, -30); decmap.put(163, -29); 
	    decmap.put(164, -28); decmap.put(165, -27); decmap.put(166, -26); decmap.put(167, -25); 
	    decmap.put(168, -24); decmap.put(169, -23); decmap.put(170, -22); decmap.put(171, -21); 
	    decmap.put(172, -20); decmap.put(173, -19); decmap.put(174, -18); decmap.put(175, -17); 
	    decmap.put(176, 32); decmap.put(177, 32); decmap.put(178, 32); decmap.put(179, 32); 
	    decmap.put(180, 32); decmap.put(181, 32); decmap.put(182, 32); decmap.put(183, 32); 
	    decmap.put(184, 32); decmap.put(185, 32); decmap.put(186, 32); decmap.put(187, 32); 
	    decmap.put(188, 32); decmap.put(189, 32); decmap.put(190, 32); decmap.put(191, 32); 
	    decmap.put(192, 32); decmap.put(193, 32); decmap.put(194, 32); decmap.put(195, 32); 
	    decmap.put(196, 32); decmap.put(197, 32); decmap.put(198, 32); decmap.put(199, 32); 
	    decmap.put(200, 32); decmap.put(201, 32); decmap.put(202, 32); decmap.put(203, 32); 
	    decmap.put(204, 32); decmap.put(205, 32); decmap.put(206, 32); decmap.put(207, 32); 
	    decmap.put(208, 32); decmap.put(209, 32); decmap.put(210, 32); decmap.put(211, 32); 
	    decmap.put(212, 32); decmap.put(213, 32); decmap.put(214, 32); decmap.put(215, 32); 
	    decmap.put(216, 32); decmap.put(217, 32); decmap.put(218, 32); decmap.put(219, 32); 
	    decmap.put(220, 32); decmap.put(221, 32); decmap.put(222, 32); decmap.put(223, 32); 
	    decmap.put(224, -16); decmap.put(225, -15); decmap.put(226, -14); decmap.put(227, -13); 
	    decmap.put(228, -12); decmap.put(229, -11); decmap.put(230, -10); decmap.put(231, -9); 
	    decmap.put(232, -8); decmap.put(233, -7); decmap.put(234, -6); decmap.put(235, -5); 
	    decmap.put(236, -4); decmap.put(237, -3); decmap.put(238, -2); decmap.put(239, -1); 
	    decmap.put(240, -88); decmap.put(241, -72); decmap.put(242, -86); decmap.put(243, -70); 
	    decmap.put(244, -81); decmap.put(245, -65); decmap.put(246, -95); decmap.put(247, -94); 
	    decmap.put(248, 32); decmap.put(249, 32); decmap.put(250, 32); decmap.put(251, 32); decmap.put(252, -71); 
	    decmap.put(253, 32); decmap.put(254, 32); decmap.put(255, 32);
  }

	/**
	 * The cache key is the exact string, so "CP866" and "cp866" get separate entries, although
	 * both produce a DosCharset; other names go to Charset.forName, which throws for unknown or
	 * unsupported names.
	 */
	public static Charset createCharset(String code) {
		Charset result = charsets.get(code);
		if (result == null) {
			if (CHARSET_DOS.equalsIgnoreCase(code))
				result = new DosCharset();
			else result = Charset.forName(code);
			charsets.put(code, result);
		}
		return result;
	}
	
	/**
	 * Holds one bit for each pair of 5-bit codes: 32 × 32 = 1024 bits in 128 ints of eight used
	 * bits each, addressed the way work_2s addresses them.
	 */
	private static int[] table_2s = new int[] {
	0x00FF, 0x00FF, 0x00FF, 0x00C7, 0x00FE, 0x00BE, 0x00F7, 0x00FB, 
	0x00FD, 0x00BF, 0x00F7, 0x00F9, 0x00FC, 0x00BE, 0x00F1, 0x0080,
    0x00FF, 0x00FF, 0x00F7, 0x00BB, 0x00FF, 0x00FF, 0x00FF, 0x00CF, 
    0x00DE, 0x00BF, 0x00D1, 0x0008, 0x00FF, 0x00BF, 0x00F1, 0x00BF, 
    0x00FF, 0x00FF, 0x00FF, 0x00C7, 0x001D, 0x003F, 0x007F, 0x0081, 
    0x00A7, 0x00B6, 0x00F2, 0x0082, 0x00FF, 0x00FF, 0x0075, 0x00DB, 
    0x00FC, 0x00BF, 0x00D7, 0x009D, 0x00FF, 0x00AE, 0x00FB, 0x00DF, 
    0x00FF, 0x00FF, 0x00FF, 0x00C7, 0x0084, 0x00B7, 0x00F3, 0x009F, 
    0x00FF, 0x00FF, 0x00FF, 0x00DB, 0x00FF, 0x00BF, 0x00FF, 0x00FF, 
    0x00FD, 0x00BF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00E7, 0x00C7,
    0x0084, 0x009E, 0x00F0, 0x0012, 0x00BC, 0x00BF, 0x00F0, 0x0084, 
    0x00A4, 0x00BA, 0x0010, 0x0010, 0x00A4, 0x00BE, 0x00B8, 0x0088, 
    0x00AC, 0x00BF, 0x00F7, 0x000A, 0x0084, 0x0086, 0x0090, 0x0008, 
    0x0004, 0x0000, 0x0000, 0x0003, 0x007F, 0x00FD, 0x00F7, 0x00C1, 
    0x007D, 0x00AE, 0x006F, 0x00CB, 0x0015, 0x003D, 0x00FC, 0x0000, 
    0x007F, 0x007D, 0x00E7, 0x00C2, 0x007F, 0x00FD, 0x00F7, 0x00C3  };

	/**
	 * Maps bytes from 0xE0 up by subtracting 0x30 before keeping five bits, so 0xE5 gives 0x15 and
	 * 0x85 gives 0x05.
	 */
	private static int alt2num(int numBh) {
		return (numBh >= 0x00E0) ? (numBh - 0x0030) & 0x001F : numBh & 0x001F;
	}
	
	private static int koi2num(int numBh) {
		return tKoiNum[numBh & 0x001F];
	}

	/**
	 * Finds the bit for the pair c1,c2 as index c1*4 + c2/8, bit 0x80 >> (c2 % 8); for c1=3, c2=10
	 * that is index 13, mask 0x20. With add 1 the bit is cleared in buf, and a pair that was
	 * already cleared returns 0, so each distinct pair counts once. Otherwise it returns 2 when
	 * table_2s lacks the bit and 1 when it has it.
	 */
	private static int work_2s(int c1, int c2, int add, int[] buf){
		int result = 1;
		int num	 = (c1 << 2) + (c2 >> 3);
		int mask	 = 0x0080 >> (c2 & 7);
		if (add == 1){
			if ((buf[num] & mask) == 0) 
				return 0;
			buf[num] &= ~mask;
		}
		if ((table_2s[num] & mask) == 0) 
			result = 2;
		return result;
	}

	private static int getChar(byte bt) {
		return (int) bt & 0xFF;
	}

	// Guesses the code page of the buffer; returns an index into codePages or -1 for empty input.
	private static int def_code(byte[] p_inBuf, int p_limit) {
		int result;
		if (p_inBuf == null || p_inBuf.length == 0)
			result = CP_UNK;
		else
		if (p_inBuf.length > 3 && getChar(p_inBuf[0]) == 0xef
			&& getChar(p_inBuf[1]) == 0xbb && getChar(p_inBuf[2]) == 0xbf)
			result = CP_UTF8;
		else
		if (p_inBuf.length > 3 && getChar(p_inBuf[0]) == 0xef
				&& getChar(p_inBuf[2]) == 0xbb && getChar(p_inBuf[1]) == 0xbf)
			result = CP_UTF8;
		else
		if (p_inBuf.length > 2 && getChar(p_inBuf[0]) == 0xff && getChar(p_inBuf[1]) == 0xfe)
			result = CP_UTF16LE;
		else
		if (p_inBuf.length > 2 && getChar(p_inBuf[0]) == 0xfe && getChar(p_inBuf[1]) == 0xff)
			result = CP_UTF16BE;
		else {
			int b1;
			int utf8=0;
			int j1 = p_inBuf.length-1;
			// Caps the scan at the first 0xFFF pairs of a long buffer.
			if (j1>0x00001000) j1=0x00000FFF;
			for (int i1=0; i1 < j1; i1++){
				b1 = getChar(p_inBuf[i1]);
				int b2 = getChar(p_inBuf[i1+1]);
				// For a lead byte such as 0xE2 followed by 0x82 0xAC, the first loop counts the
				// leading one bits (k1 = 3) and the second loop consumes the continuation bytes
				// (k2 = 3). Because k1 equals k2, the scan goes on; a mismatch stops it but keeps
				// the count so far.
				if ((b1 & 0x00000000c0) == 0x00000000c0 && (b2 & 0x000000c0) == 0x00000080) {
					utf8++;
					int k = 0x000000c0;
					int k1 = 1;
					while (k != 0x000000ff && ((b1 & k) == k)) { k = ((k >> 1) + 0x00000080); k1++; }
					int k2 = 1; 
					while ((i1 < p_inBuf.length-1) && ((p_inBuf[i1+1] & 0x000000c0) == 0x00000080)) { i1++; k2++; }
					if (k1 != k2) break;
				}
				// A continuation byte followed by a 110xxxxx lead byte zeroes the count and ends
				// the UTF-8 scan.
				if ((b2 & 0x000000e0) == 0x000000c0 && (b1 & 0x000000c0) == 0x00000080) { 
					utf8 = 0; break; 
				}
				if (utf8 > p_limit) return CP_UTF8;
			}
			if (utf8 > 32) return CP_UTF8;

			// h1 counts the bytes at even offsets and h2 the bytes at odd offsets, over at most
			// 0x1000 pairs.
			Map<Integer, Integer> h1 = new HashMap<>();
			Map<Integer, Integer> h2 = new HashMap<>();
			j1 = p_inBuf.length/2;
			if (j1 > 0x00001000) j1 = 0x00001000;
			for (int i1=0; i1<j1; i1++) {
				b1 		= getChar(p_inBuf[i1 * 2]);
				int b2 	= getChar(p_inBuf[i1 * 2 + 1]);
				Integer i2 = h1.get(b1); if (i2 == null) i2=0;
				h1.put(b1, i2 + 1);

				i2 = h2.get(b2); if (i2 == null) i2=0;
				h2.put(b2, i2 + 1);
			}

			// More than one zero byte at even offsets means big-endian UTF-16 (CP_UTF16BE), at odd
			// offsets little-endian (CP_UTF16LE). The even offsets are tested first.
			Integer i2 = h1.get(0);
			if (i2 != null && i2 > 1) return CP_UTF16BE;
			
			i2 = h2.get(0);
			if (i2 != null && i2 > 1) return CP_UTF16LE;

			// Both seen-pair bitmaps start with every bit set, so that work_2s can clear a bit for
			// each new pair.
			int[] buf_1 = new int[128];
			int[] buf_2 = new int[128];
			int iso = 0; 
			int i1 = 0;
			int key_1 = 0;
			int key_2 = 0;
			int key_3 = 0;
			int sum_1 = 0;
			int sum_3 = 0;
			int w1 = 0;
			int w3 = 0;
			int w2 = 0;

			for (i1=0; i1<128; i1++) buf_1[i1]=255;
			for (i1=0; i1<128; i1++) buf_2[i1]=255;

			int j2=0;
			// Stops at the end of the buffer or once either pair count reaches p_limit; each pass
			// adds at most one to each sum, so neither sum exceeds p_limit.
			while (j2 < p_inBuf.length && sum_1 < p_limit && sum_3 < p_limit) {
				// w2 holds the previous byte and w1 the current one, so the first pair starts from
				// w2 = 0.
				w2 = w1; w1 = getChar(p_inBuf[j2++]);
				if (w1 < 0x00000080) iso++;

				// The first model takes only pairs whose two bytes both lie in 0x80–0xAF or
				// 0xE0–0xEF. A repeated pair returns 0, which no case matches, so it adds nothing.
				if ( ((w2 >= 0x00000080) && (w2 < 0x000000b0)) || ((w2 >= 0x000000e0) && (w2 < 0x000000f0)) )
				  if ( ((w1 >= 0x00000080) && (w1 < 0x000000b0)) || ((w1 >= 0x000000e0) && (w1 < 0x000000f0)) )
					switch (work_2s(alt2num(w2), alt2num(w1), 1, buf_1)) {
						case 1:
							sum_1++;
							break;
						case 2:
							sum_1++;
							key_1++;
							break;
					}

				// The AND is at least 0xC0 only when both bytes are 0xC0 or above.
				if ((w1 & w2) >= 0x000000c0) {
					switch (work_2s(w2&0x0000001f, w1&0x0000001f, 1, buf_2)) {
						// A pair already counted skips the second model too, so sum_3 counts only
						// distinct pairs.
						case 0: continue;
						case 2: key_2++; break; 
					}
					// With add 0 and a null buffer, work_2s only reads table_2s.
					switch (work_2s(koi2num(w2), koi2num(w1), 0, null)) {
						case 1: 
							sum_3++; 
							break;
						case 2: 
							sum_3++;
							key_3++;
							break; 
					}
				}
			}
			// A key count of at most 1/32 of its sum is treated as noise; with sum 100 the
			// threshold is 3, so a key of 3 becomes 0.
			if (key_1 <= sum_1 >> 5) key_1 = 0;
			if (key_2 <= sum_3 >> 5) key_2 = 0;
			if (key_3 <= sum_3 >> 5) key_3 = 0;
			// Each score puts fewer key hits in the high byte and the sum in the low byte; with
			// sums of at most 255, as getCharsetName gives, the lowest key count always wins and
			// the sum only breaks ties.
			w1 = ((0x000000ff - key_1) << 8) + sum_1;
			w2 = ((0x000000ff - key_2) << 8) + sum_3;
			w3 = ((0x000000ff - key_3) << 8) + sum_3;
			if (w1 >= w2 && w1 >= w3) {
				// The first model wins ties; its result becomes ISO-8859-1 when all but at most
				// ten bytes are below 0x80, for example at least 990 of 1000.
				return iso >= (p_inBuf.length-10) ? CP_ISO : CP_866;
			}
			return w2 >= w3 ? CP_1251 : CP_KOI8;
		}

		// Reached only for empty or null input and for the byte-order-mark cases.
		return result;
	}

	public static String getCharsetName(byte[] buffer) {
		int codePage = def_code(buffer, 255);
   	// Empty or null input (CP_UNK) falls back to "cp1251".
   	if ((codePage < 0) || (codePage >= codePages.length)) codePage = CP_1251;
   	return codePages[codePage];
	}

	public static String string(byte[] bytes, Charset charset) {
	    return charset.decode(ByteBuffer.wrap(bytes)).toString();
	}

	public static String string(byte[] bytes, int index, int length, Charset charset) {
	    return charset.decode(ByteBuffer.wrap(bytes, index, length)).toString();
	}

	public static byte[] bytes(String string, Charset charset) {
		ByteBuffer buffer = charset.encode(string);
		// The encoder's backing array can be larger than its content, so only bytes up to the
		// limit are kept.
		return Arrays.copyOf(buffer.array(), buffer.limit());
	}

}
