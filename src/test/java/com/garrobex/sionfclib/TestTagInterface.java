package com.garrobex.sionfclib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** The reader side in the tests: it records what the tags hand up. */
public class TestTagInterface implements BasicTagInterface {
	public final List<byte[]> data = new ArrayList<>();
	public final List<String> messages = new ArrayList<>();
	public final TreeMap<Integer, Integer> keyMap = new TreeMap<>();
	public int task;

	@Override public void onTagData(byte[] d, int offset, int length) { data.add(Arrays.copyOfRange(d, offset, offset + length)); }
	@Override public void clearMifareKeyMap() { keyMap.clear(); }
	@Override public void loadMifareKeyAForSector(int sector, int keyIndex) { keyMap.put(sector, keyIndex); }
	@Override public void sendMsgToParent(String msg) { messages.add(msg); }
	@Override public int getCurrentTask() { return task; }
	@Override public void startTask(int t) { task = t; }

	public static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** An NDEF text record of n bytes (n < 256). */
	public static byte[] ndef(int n) {
		byte[] m = new byte[n];
		m[0] = (byte) 0xD1; m[1] = 0x01; m[2] = (byte) (n - 4); m[3] = 'T';
		for (int i = 4; i < n; i++) m[i] = (byte) ('a' + i % 26);
		return m;
	}

	/** The message in its NDEF TLV, with the terminator TLV. */
	public static byte[] tlv(byte[] m) {
		byte[] t = new byte[m.length + 3];
		t[0] = 0x03; t[1] = (byte) m.length; t[t.length - 1] = (byte) 0xFE;
		System.arraycopy(m, 0, t, 2, m.length);
		return t;
	}
}
