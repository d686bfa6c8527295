/*
 * Builds the byte commands of a secure session; every builder goes through one helper that lays
 * out the header and copies the data behind it.
 */
package com.garrobex.sionfclib;

/**
 * Secure-session commands to the reader, each FF 72 step keyRef Lc data 00
 * (step 1 authentication 1, 2 authentication 2, 3 wrapped APDU). The reader answers
 * step length value 90 00.
 */
final class SecureSessionCommands {
	private SecureSessionCommands() {
	}

	static byte[] buildAuthentication1Command(byte keyRef, byte[] rndA) {
		return command(1, keyRef, rndA);
	}

	static byte[] buildAuthentication2Command(byte[] clientCryptogram, byte[] cMac) {
		byte[] data = new byte[clientCryptogram.length + cMac.length];
		System.arraycopy(clientCryptogram, 0, data, 0, clientCryptogram.length);
		System.arraycopy(cMac, 0, data, clientCryptogram.length, cMac.length);
		return command(2, 0, data);
	}

	static byte[] buildGetPacsCommand(byte[] wrapped) {
		return command(3, 0, wrapped);
	}

	static byte[] buildTerminationCommand(byte[] wrapped) {
		// Produces the same bytes as buildGetPacsCommand; only the wrapped content differs.
		return command(3, 0, wrapped);
	}

	private static byte[] command(int step, int keyRef, byte[] data) {
		// The command is six bytes plus the data: an 8-byte input gives 14 bytes with cmd[4] = 8.
		// The last byte is never written, so it stays 0 as the trailing 00.
		byte[] cmd = new byte[6 + data.length];
		cmd[0] = (byte) 0xFF;
		cmd[1] = 0x72;
		cmd[2] = (byte) step;
		cmd[3] = (byte) keyRef;
		cmd[4] = (byte) data.length;
		System.arraycopy(data, 0, cmd, 5, data.length);
		return cmd;
	}
}
