/*
 * Tests the ISO 15693, iClass and HID Prox tags against the recording TestTagInterface. For
 * writes, the test checks the bytes each tag stages in data and startBlock. For reads, it feeds
 * blocks to appendUserData and checks what reaches onTagData. A capacity error shows up as a
 * message sent to the parent.
 */
package com.garrobex.sionfclib;

import static com.garrobex.sionfclib.TestTagInterface.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherTagsTest {
	@Test
	public void iso15693NdefAndUserDataPrepared() {
		TestTagInterface in = new TestTagInterface();
		TagISO15693 t = (TagISO15693) BasicChip.createTag(4, in);
		byte[] msg = ndef(6);
		t.writeNdefMessage(0, tlv(msg));
		// A 6-byte message makes a 9-byte TLV, so 4 + 9 = 13 bytes, which rounds up to 16 bytes,
		// or four blocks.
		byte[] expected = new byte[16]; // CC, TLV, padded to 4-byte blocks
		System.arraycopy(hex("E1 40 0E 01"), 0, expected, 0, 4);
		System.arraycopy(tlv(msg), 0, expected, 4, 9);
		assertArrayEquals(expected, t.data);
		assertEquals(0, t.startBlock);

		// Gives the tag 28 blocks of 4 bytes, which the capacity check below relies on.
		t.setPageNumber(28);
		// The text's getBytes() output is zero-padded up to whole 4-byte blocks, which is 8 bytes
		// here.
		t.writeUserData(1, "h\u00e9llo");
		assertArrayEquals(Arrays.copyOf("h\u00e9llo".getBytes(), 8), t.data); // every byte of the text
		assertEquals(1, t.startBlock);
		assertTrue(in.messages.isEmpty());
		// Starting at block 27 of 28 leaves 4 bytes, and the 5-byte "hello" does not fit, so the
		// write is refused with this message.
		t.writeUserData(27, "hello"); // one block left
		assertEquals(Arrays.asList("Error. Data to write is bigger than tag capacity of 4 bytes"), in.messages);
	}

	@Test
	public void iso15693NdefReadBackHandsTheMessageUpOnce() {
		TestTagInterface in = new TestTagInterface();
		// A 20-byte message gives a 23-byte TLV, and a 90-byte message gives 93 bytes. Each fits
		// after the 4-byte CC.
		for (int n : new int[]{20, 90}) {   // a 28-block ICODE SLIX holds 112 bytes
			TagISO15693 w = new TagISO15693(in);
			w.writeNdefMessage(0, tlv(ndef(n)));
			// Zero-pads the staged image to the full 112-byte memory, so the reader sees what
			// follows the terminator.
			byte[] mem = Arrays.copyOf(w.data, 112);
			TagISO15693 r = new TagISO15693(in);
			r.setPageNumber(28);
			r.setReadNdefWithoutTagInfoParameters();
			// The tag hands data up only while the task reads 2, so this is set before blocks are
			// fed.
			in.task = 2; // reading
			for (int b = 0; b < 28; b++) r.appendUserData(b, Arrays.copyOfRange(mem, 4 * b, 4 * b + 4));
		}
		// Each image yields exactly one onTagData call, carrying the bare message without its TLV
		// framing.
		assertEquals(2, in.data.size());
		assertArrayEquals(ndef(20), in.data.get(0));
		assertArrayEquals(ndef(90), in.data.get(1));
	}

	@Test
	public void iclassAndHidProxIdsHighBitLast() {
		TestTagInterface in = new TestTagInterface();
		// createTag maps types 5 and 6 to tags whose tagType echoes the number asked for.
		for (int type : new int[]{5, 6}) {
			BasicTag tag = BasicChip.createTag(type, in);
			assertEquals(type, tag.tagType);
			tag.sendIdData(0, hex("12 34 C0"));
		}
		// The 24-bit ID is bit-reversed as a whole. For example, 0x12 reversed is 0x48, 0x34 is
		// 0x2C and 0xC0 is 0x03, and the byte order flips too.
		assertArrayEquals(hex("03 2C 48"), in.data.get(0));
		assertArrayEquals(hex("03 2C 48"), in.data.get(1));
	}
}
