/*
 * Tests TagMifareUltralight on a page image of 4 bytes per page. The capability container in page
 * 3 sets blockNumber and tagType. The staged write starts at page 3 with the CC included, and
 * reading back by getNextUserMemoryBlock returns the message. Lock bytes that are set make the tag
 * data invalid, and an oversized write is refused without starting the write task.
 */
package com.garrobex.sionfclib;

import static com.garrobex.sionfclib.TestTagInterface.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagMifareUltralightTest {
	static byte[] pages(byte[] mem, int first, int count) {
		// Page n starts at byte 4 × n.
		return Arrays.copyOfRange(mem, first * 4, (first + count) * 4);
	}

	@Test
	public void ndefByCapabilityContainerThenReadBack() {
		// Each case gives a CC size byte, the expected blockNumber and the expected tagType. In
		// every case blockNumber equals twice the size byte plus 3, so 0x06 gives 15 and 0x6D
		// gives 221.
		String[][] cases = {{"06", "15", "3"}, {"12", "39", "3"}, {"6D", "221", "8"}}; // Ultralight, Ultralight C, NTAG216
		byte[] msg = ndef(30);
		for (String[] c : cases) {
			TestTagInterface in = new TestTagInterface();
			byte[] mem = new byte[1024];
			// Fills bytes 8–15: page 2's last two bytes (00 00) and then page 3's CC.
			System.arraycopy(hex("04 48 00 00 E1 10" + c[0] + "00"), 0, mem, 8, 8);
			TagMifareUltralight t = new TagMifareUltralight(in);
			t.setNdefToWriteParameters(4, tlv(msg));
			t.parseTagDataInfoBlocks(pages(mem, t.tagInfoBlock, t.tagInfoBlockCount));
			assertTrue(t.isTagDataValid());
			assertEquals(Integer.parseInt(c[1]), t.blockNumber);
			assertEquals(Integer.parseInt(c[2]), t.tagType);
			t.writeDataAfterGetTagInfo();
			assertEquals(4, in.task);
			// The write starts at the CC page. The 4-byte CC plus the 33-byte TLV is padded to 40
			// bytes, which is ten pages.
			assertEquals(3, t.writeOffset);
			byte[] expected = Arrays.copyOf(hex("E1 10" + c[0] + "00"), 40);
			System.arraycopy(tlv(msg), 0, expected, 4, 33);
			assertArrayEquals(expected, t.writeData);
			System.arraycopy(t.writeData, 0, mem, t.writeOffset * 4, t.writeData.length);

			TagMifareUltralight r = new TagMifareUltralight(in);
			r.parseTagDataInfoBlocks(pages(mem, 2, 4));
			r.setReadNdefWithoutTagInfoParameters();
			in.task = 2; // reading
			for (int p = r.dataStartBlock; p != -1; p = r.getNextUserMemoryBlock(p)) r.appendUserData(p, pages(mem, p, 1));
			assertEquals(1, in.data.size());
			assertArrayEquals(msg, in.data.get(0));
		}
	}

	@Test
	public void lockBytesUserDataAndCapacity() {
		TestTagInterface in = new TestTagInterface();
		TagMifareUltralight t = new TagMifareUltralight(in);
		t.parseTagDataInfoBlocks(hex("04 48 FF FF E1 10 06 00 00000000 00000000"));
		// Page 2's last two bytes set to FF FF make the data invalid.
		assertFalse(t.isTagDataValid()); // locked: read only

		byte[] info = hex("04 48 00 00 E1 10 06 00 00000000 00000000");
		t.writeUserData(5, "h\u00e9llo");
		t.parseTagDataInfoBlocks(info);
		t.writeDataAfterGetTagInfo();
		assertEquals(5, t.writeOffset); // user data stays off the capability container page
		assertArrayEquals(Arrays.copyOf("h\u00e9llo".getBytes(), 8), t.writeData); // every byte of the text
		// Task 4 is started only when a staged write passes the checks.
		assertEquals(4, in.task);

		in.task = 0;
		t.setNdefToWriteParameters(4, tlv(ndef(42))); // CC + 45-byte TLV: one page too many
		t.parseTagDataInfoBlocks(info);
		t.writeDataAfterGetTagInfo();
		assertEquals(Arrays.asList("Error. Data to write is bigger than tag capacity of 4 bytes"), in.messages);
		// A refused write leaves the task at 0, so nothing is written.
		assertEquals(0, in.task);
	}
}
