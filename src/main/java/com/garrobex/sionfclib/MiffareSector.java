package com.garrobex.sionfclib;

import java.util.ArrayList;
import java.util.List;

/** One MIFARE Classic sector as read: its data blocks and its trailer. */
class MiffareSector {
	final int sectorNumber;
	List<byte[]> blocks = new ArrayList<byte[]>();
	private byte[] trailer;

	MiffareSector(int sectorNumber) {
		this.sectorNumber = sectorNumber;
	}

	void setTrailer(byte[] data) {
		trailer = data;
	}

	byte[] getTrailer() {
		return trailer;
	}

	void addBlock(byte[] data) {
		blocks.add(data);
	}

	byte[] getBlock(int i) {
		return blocks.get(i);
	}
}
