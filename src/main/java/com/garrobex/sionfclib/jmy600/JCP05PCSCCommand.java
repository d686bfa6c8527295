package com.garrobex.sionfclib.jmy600;

/** JCP05 command or reply: 2-byte length (counts itself, address, command and data), address, command code, data. */
class JCP05PCSCCommand {
	byte commandCode;
	byte address; // the communication address
	byte[] data = new byte[0];
	private int length;

	void setData(byte[] d) {
		data = d == null ? new byte[0] : d;
		length = 4 + data.length;
	}

	void setLength(int length) {
		this.length = length;
	}

	int getLength() {
		return length;
	}

	byte[] serialize() {
		byte[] out = new byte[4 + data.length];
		out[0] = (byte) (out.length >> 8);
		out[1] = (byte) out.length;
		out[2] = address;
		out[3] = commandCode;
		System.arraycopy(data, 0, out, 4, data.length);
		return out;
	}
}
