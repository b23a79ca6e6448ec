/*
 * Packs integers bit by bit into a growing byte array, least significant bit first within each
 * byte, and reads them back along with length-prefixed UTF-8 strings. startWriting switches to
 * write mode with a fresh zeroed buffer, and setBuffer switches to read mode at bit 0; the integer
 * read and write methods check that mode first. In the default signed mode each value is a sign
 * bit followed by its magnitude, so writeBits(-5, 4) emits 1 and then 1,0,1,0, and readBits(4)
 * returns -5. toByteArray copies out the bytes written so far.
 */
package com.alveza.util;

import com.alveza.StringTranslator;

import java.io.IOException;

public final class BitStream
{
	private int bitPos;
	private byte[] buffer;
	private boolean signed = true;
	private boolean writing;

	public BitStream(){
		
	}
	
	private void ensureCapacity(int capacity) {
		// capacity is counted in bits and rounded up to whole bytes, so 17 bits need 3 bytes. A
		// new buffer gets at least 100 bytes, and each growth step adds at least 100 more.
		int size = capacity/8+(capacity%8==0?0:1);
		if (this.buffer == null) {
			size = size <= 100 ? 100 : size;
			this.buffer = new byte[size];
		} else if(buffer.length < size){
			int newSize = buffer.length+100;
			newSize = size<=newSize?newSize:size;
			byte[] newBuffer = new byte[newSize];
			System.arraycopy(buffer, 0, newBuffer, 0,this.buffer.length);
			buffer = newBuffer;
		}
	}

	private void writeBit(boolean value){
		this.ensureCapacity(bitPos + 1);
		int index = this.bitPos / 8;
		byte scale = (byte)((byte) (value?1:0) << (bitPos % 8));
		// ORing sets the bit but never clears it, so writing relies on the buffer starting zeroed,
		// which startWriting provides.
		this.buffer[index] = (byte)(scale | this.buffer[index]);
		++this.bitPos;
	}

	private boolean readBit(){
		int offset = bitPos / 8 ;
		int bit = bitPos %8;
		++bitPos;
		return (this.buffer[offset] & (1 << bit)) != 0;
	}

	private void assertReading(){
		if(writing==true) {
			throw new IllegalStateException("不能在写入数据的时候读取BitData");
		}
	}

	private void assertWriting(){
		if (writing==false) {
			throw new IllegalStateException("不能在读取数据的时候写入到BitData");
		}
	}

	public int readBits(int bits){
		assertReading();
		int s = 0;
		if (bits > 32){
			throw new IllegalArgumentException("操作位的数量不能大于32");
		}
		// The sign bit is read before the magnitude, in the same order writeBits writes them. The
		// result is negated at the end rather than read as two's complement.
		boolean sign = this.signed ? this.readBit() : false;
		for (int i = 0; i<bits; i++){
			int index = this.bitPos/8;
			int p = this.bitPos%8;
			byte b = (byte)(this.buffer[index]>>>p&1);
			s = s | (b<<i);
			++this.bitPos;
		}
		return sign ? (-s) : s;
	}

	public long readLong(){
		assertReading();
		long result = 0;
		boolean sign = this.signed ? this.readBit() : false;
		// Unlike readBits, the number of magnitude bits is fixed at 64.
		for (int i = 0; i< 64; i++){
			int index = this.bitPos / 8;
			int p = this.bitPos % 8;
			byte b = (byte)(this.buffer[index]>>>p&1);
			result =result  | ((long)b<<i);
			++this.bitPos;
		}
		return sign ? (-result) : result;
	}

	public String readString() throws IOException {
		return readString(true);
	}
	
	public String readString(boolean translate) throws IOException
	{
		// Strings start on a byte boundary, so the position is rounded up to the next multiple of
		// 8; bit 13 becomes 16.
		if(this.bitPos%8 != 0){
			this.bitPos += (8-this.bitPos%8);
		}
		int start = this.bitPos/8;
		// These two big-endian bytes give the encoded byte count, not the character count. The
		// position then skips those two bytes plus len before decoding begins.
		int len = ((this.buffer[start] & 0xFF) << 8) + ((this.buffer[start+1] & 0xFF) << 0);
		int offset = start + 2;
		this.bitPos += (len+2)*8;
		char[] res = new char[len];
		int c;
		int char2;
	    int char3;
		int count = 0;
		int i;
		// Bytes up to the first one above 127 are copied directly, and the switch loop resumes at
		// that same index to handle multi-byte sequences.
		for (i = 0; i < len; i++) {
		    c = this.buffer[offset+i] & 0xff;
		    if (c > 127) break;
		    res[count++] = (char) c;
		}

		while (i<len){
		    c = this.buffer[offset+i] & 0xff;
		    switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			    /* 0xxxxxxx*/
			    i++;
			    res[count++] = (char)c;
			    break;
			case 12: case 13:
			    /* 110x xxxx   10xx xxxx*/
			    i += 2;
			    if (i > len)
				throw new IOException(
				    "malformed input: partial character at end");
			    char2 = this.buffer[offset+i-1] & 0xFF;
			    if ((char2&0xc0) != 0x80)
				throw new IOException(
				    "malformed input around byte "+i);
			    res[count++] = (char) (((c & 0x1F) << 6) |
					    (char2 & 0x3F));
			    break;
			case 14:
			    /* 1110 xxxx  10xx xxxx  10xx xxxx */
			    i += 3;
			    if (i > len)
				throw new IOException(
				    "malformed input: partial character at end");
			    char2 = this.buffer[offset+i-2] & 0xFF;
			    char3 = this.buffer[offset+i-1] & 0xFF;
			    if (((char2&0xc0) != 0x80) || ((char3&0xc0) != 0x80))
				throw new IOException(
				    "malformed input around byte "+(i-1));
			    res[count++] = (char) (((c     & 0x0F) << 12) |
					((char2 & 0x3F) << 6)  |
					((char3 & 0x3F) << 0));
			    break;
			default:
			    /* 10xx xxxx, 1111 xxxx */
			    throw new IOException(
				"malformed input around byte "+i);
		    }
		}
		StringBuffer buff = new StringBuffer();
		buff.append(res, 0, count);
		StreamUtil.expandVariables(buff);
		return translate?StringTranslator.translate(buff.toString()):buff.toString();
	}

	public void writeBits(int value, int bits)
	{
		assertWriting();
		int sv = value;
		if (bits > 32)
		{
			throw new IllegalArgumentException(
					"操作位的数量不能大于32");
		}
		if (this.signed)
		{
			// Zero gets a false sign bit. Only the low bits of the magnitude are kept, so a value
			// too large for bits loses its high bits.
			this.writeBit(sv < 0);
			if (sv < 0)
			{
				value = -sv;
			}
		}
		// Room for the whole value is reserved once, so the loop can index buffer directly.
		this.ensureCapacity(this.bitPos + bits);
		for (int i = 0; i < bits; i++)
		{
			int index = this.bitPos / 8;
			byte scale = (byte)((byte) (value>>>i&1) << (bitPos % 8));
			this.buffer[index] = (byte)(this.buffer[index] | scale);
			++this.bitPos;
		}
	}

	public void writeShort(short val, int bits){
		assertWriting();
		int value = val;
		int sv = value;
		// Layout is the same as writeBits, but at most 16 magnitude bits are allowed.
		if (bits > 16){
			throw new IllegalArgumentException("操作位的数量不能大于32");
		}
		if (this.signed){
			this.writeBit(sv < 0);
			if (sv < 0){
				value = (short)(-sv);
			}
		}
		this.ensureCapacity(bitPos + bits);
		for (int i = 0; i < bits; i++){
			int index = bitPos / 8;
			byte scale = (byte)((byte) (value>>>i&1) << (bitPos % 8));
			buffer[index] = (byte) (buffer[index] | scale);
			++bitPos;
		}
	}

	public void setBuffer(byte[] b){
		this.buffer = b;
		this.bitPos = 0;
		this.writing = false;
	}

	public byte[] toByteArray(){
		// Rounds the bit position up to whole bytes, so a partly filled last byte is included with
		// its unwritten high bits zero.
		int len = bitPos/8 + (bitPos%8 ==0?0:1);
		byte[] data = new byte[len];
		System.arraycopy(this.buffer, 0, data, 0, data.length);
		return data;
	}

	public void startWriting(){
		this.bitPos = 0;
		this.writing = true;
		// A fresh zeroed array is needed because writeBit and writeBits only OR bits in.
		this.buffer = new byte[100];
	}
}
