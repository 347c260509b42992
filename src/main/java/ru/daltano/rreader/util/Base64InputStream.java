/*
 * Decodes a Base64 character stream into bytes on the fly: each refill pulls four non-whitespace
 * characters from the source, decodes them into one to three bytes and serves those before
 * fetching the next group.
 */
package ru.daltano.rreader.util;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {

	private InputStream src;
	/**
	 * One row per position in a group, indexed by character code up to 'z' (122), holding the
	 * 6-bit value already shifted into place.
	 */
	private int[][] matrix = new int[4][123];
	private byte[] decoded;
	/**
	 * 4 marks that no group is buffered; triplet() resets it to 0 once a full group is decoded.
	 */
	private int decodedPosition = 4;
	
	public Base64InputStream(InputStream src) {
		this.src=src;
		String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

		for (int i=0;i<4;i++){
			int j=0;
			for (char c : base.toCharArray()){
				// Position 0 shifts by 18 and position 3 by 0, so four entries sum to a 24-bit
				// value; "AAAB" gives 1, decoded to bytes 0, 0, 1.
				matrix[i][c]= j++<<((3-i)*6);
			}
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		if (b!=null){
			for (int i=off;i<off+len;i++){
				if (decoded==null || decodedPosition>=decoded.length) {
					triplet();
					// A nonzero position after refilling means the source ran out, so the bytes
					// copied so far are returned.
					if (decodedPosition!=0)
						break;
				}

				if (decodedPosition<decoded.length) {
					b[i] = decoded[decodedPosition++];
					count++;
				}
			}
		}
		// Nothing copied, including the case of a null buffer, is reported as end of stream.
		if (count==0)
			count=-1;
		return count;
	}
	@Override
	public int read() throws IOException {
		if (decoded==null || decodedPosition>=decoded.length)
			triplet();

		return (decoded!=null && decodedPosition<decoded.length)?(decoded[decodedPosition++] & 0xff):-1;
	}

	private void triplet() throws IOException {

		decodedPosition=4;
		byte[] triplet = new byte[4];
		// Whitespace between groups, such as line breaks, is skipped. A source that ends before a
		// full group leaves decodedPosition at 4, which both read methods treat as end of stream.
		int rb = 0;
		int c;
		while (rb < 4 && (c = src.read()) != -1) {
			if (!Character.isWhitespace(c)) triplet[rb++] = (byte) c;
		}
		if (rb==4){
			decoded = decodeTriplet(triplet);
			decodedPosition=0;
		}
	}

	public byte[] decodeTriplet(byte[] triplet) throws IOException{
		int val=0;
		// Starts at -1 so that four data characters give 3 bytes, and two characters followed by
		// two '=' give 1.
		int symbols = -1;
		for (int i=0;i<4;i++){
			byte t = triplet[i];
			if (t=='='){
				continue;
			}
			else if (t<=122 && t>=0)
			{
				val+=matrix[i][t];
				symbols++;
			}
			else{
				throw new IOException("It's not Base64 encoded stream");
			}
		}

		byte[] buf = new byte[symbols];
		buf[0] = (byte) ((val&0xff0000)>>16); 
		if (symbols>1) buf[1] = (byte) ((val&0x00ff00)>>8);
		if (symbols>2) buf[2] = (byte) (val&0x0000ff);

		return buf;
	}
}
