package com.garrobex.sionfclib.jmy600;

/** JCP04 command or reply: length (counts itself, command and data), command code, data. */
class JCP04PCSCCommand {
	byte commandCode;
	byte[] data = new byte[0];
	private int length;

	void setLength(int length) {
		this.length = length;
	}

	int getLength() {
		return length;
	}

	byte[] serialize() {
		byte[] out = new byte[2 + data.length];
		out[0] = (byte) out.length;
		out[1] = commandCode;
		System.arraycopy(data, 0, out, 2, data.length);
		return out;
	}
}
