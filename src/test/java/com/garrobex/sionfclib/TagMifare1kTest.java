/*
 * Tests TagMifare1k on a 1K card image held as a 1024-byte array, 64 bytes per sector. The tag
 * parses the MAD blocks 1–3, then stages writeData and writeOffset. The test walks getNextBlock,
 * which skips sector trailers, to copy the staged data into the image or feed blocks back for
 * reading. Key assignments land in the interface's keyMap, and capacity errors land in messages.
 */
package com.garrobex.sionfclib;

import static com.garrobex.sionfclib.TestTagInterface.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagMifare1kTest {
	/**
	 * Blocks 1–3: CRC byte 14, info byte 01, and fifteen 03E1 entries for sectors 1 to 15. The
	 * last 16 bytes are sector 0's trailer.
	 */
	static final String MAD = "14 01 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1 03E1"
			+ "A0A1A2A3A4A5 787788 C1 FFFFFFFFFFFF";
	/**
	 * The trailer each NDEF sector is expected to carry after the write.
	 */
	static final String NDEF_TRAILER = "D3F7D3F7D3F7 7F0788 40 FFFFFFFFFFFF";

	static byte[] blocks(byte[] card, int first, int count) {
		// Block n starts at byte 16 × n of the image.
		return Arrays.copyOfRange(card, first * 16, (first + count) * 16);
	}

	static byte[] blankCard() {
		byte[] card = new byte[1024];
		// Each sector trailer sits at byte 64s + 48, which is block 4s + 3. All data blocks stay
		// zero.
		for (int s = 0; s < 16; s++) System.arraycopy(hex("FFFFFFFFFFFF FF0780 69 FFFFFFFFFFFF"), 0, card, s * 64 + 48, 16);
		return card;
	}

	// MIFARE MAD CRC-8: polynomial 1D, preset C7
	static int madCrc(byte[] b, int from, int to) {
		int c = 0xC7;
		for (int i = from; i < to; i++) {
			c ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) c = (c & 0x80) != 0 ? ((c << 1) ^ 0x1D) & 0xFF : (c << 1) & 0xFF;
		}
		return c;
	}

	@Test
	public void ndefOnBlankCardThenReadBack() {
		TestTagInterface in = new TestTagInterface();
		byte[] card = blankCard();
		// ndef(60) makes a 63-byte TLV. Sector 1's blocks 4–6 take 48 bytes, and the last 15 go to
		// block 8.
		byte[] msg = ndef(60); // its TLV fills sector 1 and goes on in sector 2
		TagMifare1k t = new TagMifare1k(in);
		t.setNdefToWriteParameters(4, tlv(msg));
		t.parseTagDataInfoBlocks(blocks(card, t.tagInfoBlock, t.tagInfoBlockCount));
		// With no MAD found, no sector keys are loaded.
		assertTrue(in.keyMap.isEmpty()); // no MAD1
		t.writeDataAfterGetTagInfo();
		// On a blank card the write starts at block 1, so the new MAD is written ahead of the NDEF
		// data.
		assertEquals(1, t.writeOffset);
		// Copies 16 bytes of writeData into each block in getNextBlock order until it returns -1.
		for (int b = t.writeOffset, i = 0; b != -1; b = t.getNextBlock(b), i += 16) System.arraycopy(t.writeData, i, card, b * 16, 16);

		assertArrayEquals(hex(MAD), blocks(card, 1, 3));
		assertEquals(0x99, madCrc("123456789".getBytes(), 0, 9));
		// The first MAD byte is the CRC over bytes 17 to 47, which is the rest of blocks 1–2.
		assertEquals(card[16] & 0xFF, madCrc(card, 17, 48));
		byte[] sector1 = Arrays.copyOf(tlv(msg), 64);
		System.arraycopy(hex(NDEF_TRAILER), 0, sector1, 48, 16);
		byte[] sector2 = new byte[64];
		System.arraycopy(tlv(msg), 48, sector2, 0, 15);
		System.arraycopy(hex(NDEF_TRAILER), 0, sector2, 48, 16);
		assertArrayEquals(sector1, blocks(card, 4, 4));
		assertArrayEquals(sector2, blocks(card, 8, 4));
		// Sectors 3 to 15 hold no data but still get the NDEF trailer.
		for (int s = 3; s < 16; s++) assertArrayEquals(Arrays.copyOfRange(sector2, 48, 64), blocks(card, s * 4 + 3, 1));
		assertTrue(in.messages.isEmpty());

		TagMifare1k r = new TagMifare1k(in);
		r.parseTagDataInfoBlocks(blocks(card, 1, 3));
		// The parsed MAD gives sector 0 key index 0 and each of sectors 1 to 15 key index 1.
		assertEquals("{0=0, 1=1, 2=1, 3=1, 4=1, 5=1, 6=1, 7=1, 8=1, 9=1, 10=1, 11=1, 12=1, 13=1, 14=1, 15=1}", in.keyMap.toString());
		r.setReadNdefWithoutTagInfoParameters();
		in.task = 2; // reading
		List<Integer> read = new ArrayList<>();
		for (int b = r.dataStartBlock; b != -1; b = r.getNextBlock(b)) {
			read.add(b);
			r.appendUserData(b, blocks(card, b, 1));
		}
		// Sectors 1 to 15 hold three data blocks each, which is 45 blocks.
		assertEquals(45, read.size()); // sector trailers skipped
		assertFalse(read.contains(7));
		assertEquals(1, in.data.size());
		assertArrayEquals(msg, in.data.get(0));
	}

	@Test
	public void writesWithMad1AndCapacity() {
		TestTagInterface in = new TestTagInterface();
		byte[] sector0 = hex(MAD);
		TagMifare1k t = new TagMifare1k(in);
		byte[] data = tlv(ndef(60));
		t.setNdefToWriteParameters(1, data);
		t.parseTagDataInfoBlocks(sector0);
		t.writeDataAfterGetTagInfo();
		// With a MAD already present, writing starts at block 4. The 63-byte TLV is padded to 64,
		// so it fills blocks 4, 5, 6 and 8, stepping over trailer 7.
		assertEquals(4, t.writeOffset);
		assertArrayEquals(Arrays.copyOf(data, 64), t.writeData);
		List<Integer> blocks = new ArrayList<>();
		for (int b = t.writeOffset, i = 0; i < t.writeData.length; b = t.getNextBlock(b), i += 16) blocks.add(b);
		assertEquals("[4, 5, 6, 8]", blocks.toString());

		assertTrue(in.messages.isEmpty());

		// 1009 ASCII bytes is one more than the 63 × 16 = 1008 bytes in blocks 1 to 63.
		char[] text = new char[1009]; // one byte over blocks 1..63
		Arrays.fill(text, 'x');
		t.writeUserData(0, new String(text));
		t.parseTagDataInfoBlocks(blocks(blankCard(), 1, 3));
		t.writeDataAfterGetTagInfo();
		assertEquals(Arrays.asList("Error. Data to write is bigger than tag capacity of 16 bytes"), in.messages);
	}

	@Test
	public void partReadKeepsCapacityForAWriteOfMultiByteText() {
		TestTagInterface in = new TestTagInterface();
		TagMifare1k t = new TagMifare1k(in);
		// A 128-byte read limit stops the walk before block 8. The MAD then makes it skip trailers
		// 3 and 7.
		t.readUserData(128); // blocks below 8
		t.parseTagDataInfoBlocks(hex(MAD));
		List<Integer> read = new ArrayList<>();
		for (int b = t.dataStartBlock; b != -1; b = t.getNextBlock(b)) read.add(b);
		assertEquals("[1, 2, 4, 5, 6]", read.toString());

		// Forty two-byte characters make 80 bytes, which is five whole blocks, so writeData gets
		// no padding.
		String text = new String(new char[40]).replace('\0', '\u00e9'); // 80 bytes from block 4
		t.writeUserData(4, text);
		t.parseTagDataInfoBlocks(hex(MAD));
		t.writeDataAfterGetTagInfo();
		assertTrue(in.messages.isEmpty());
		assertArrayEquals(text.getBytes(), t.writeData);
	}
}
