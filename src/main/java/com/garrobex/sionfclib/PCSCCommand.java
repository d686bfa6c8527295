package com.garrobex.sionfclib;

/** CCID-style message carried in a UARTFrame: type, 4-byte length, p1..p3, 2-byte index, data. */
public class PCSCCommand {
	public byte instruction;
	public byte p1;
	public byte p2;
	public byte p3;
	public short index;
	public byte[] data = new byte[0];
	public byte[] rawResponse;
	private int dataLength;

	public void setData(byte[] d) {
		data = d == null ? new byte[0] : d;
		dataLength = data.length;
	}

	public void setDataLength(int length) {
		dataLength = length;
	}

	public int getDataLength() {
		return dataLength;
	}

	// instruction | length (LE) | p1 | p2 | p3 | index (LE) | data
	public byte[] serialize() {
		byte[] out = new byte[10 + data.length];
		out[0] = instruction;
		for (int i = 0; i < 4; i++) {
			out[1 + i] = (byte) (data.length >> (8 * i));
		}
		out[5] = p1;
		out[6] = p2;
		out[7] = p3;
		out[8] = (byte) index;
		out[9] = (byte) (index >> 8);
		System.arraycopy(data, 0, out, 10, data.length);
		return out;
	}
}
