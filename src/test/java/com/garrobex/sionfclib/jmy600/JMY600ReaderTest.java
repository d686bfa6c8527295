package com.garrobex.sionfclib.jmy600;

import static com.garrobex.sionfclib.TestTagInterface.hex;
import static org.junit.Assert.*;

import java.util.Arrays;

import com.garrobex.sionfclib.TestTagInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JMY600ReaderTest {
	@Test
	public void jcp04AndJcp05Frames() {
		JMY600Reader r4 = new JMY600Reader(new TestTagInterface(), false, 0);
		assertArrayEquals(hex("04 10 0102 17"), r4.buildCommand(0x10, hex("01 02")));
		r4.receive(hex("04 10 AA")); // half a reply
		assertNull(r4.nextReply());
		r4.receive(hex("BB 05 02 11")); // its end and the start of the next
		assertArrayEquals(hex("AA BB"), r4.nextReply());
		assertEquals(0x10, r4.replyCode);
		assertNull(r4.nextReply());
		r4.receive(hex("00 02 11 13")); // bad checksum, then a reply without data
		assertNull(r4.nextReply());
		assertArrayEquals(new byte[0], r4.nextReply());
		assertEquals(0x11, r4.replyCode);
		r4.receive(hex("00 02 11 13")); // a bad length byte is dropped, then the reply is found
		assertNull(r4.nextReply());
		assertArrayEquals(new byte[0], r4.nextReply());

		JMY600Reader r5 = new JMY600Reader(new TestTagInterface(), true, 1);
		assertArrayEquals(hex("0006 01 20 0102 24"), r5.buildCommand(0x20, hex("01 02")));
		r5.receive(hex("0006 01 DF"));
		assertNull(r5.nextReply());
		r5.receive(hex("90 00 48 0004"));
		assertArrayEquals(hex("90 00"), r5.nextReply());
		assertEquals((byte) 0xDF, r5.replyCode); // failure: the command inverted
		r5.receive(hex("01 21 24"));
		assertArrayEquals(new byte[0], r5.nextReply());
		r5.receive(hex("0004 01 21 00"));
		assertNull(r5.nextReply());
		r5.receive(hex("00 02 02 0004 01 21 24")); // lengths 2, 514 and 512 are dropped a byte at a time
		for (int i = 0; i < 3; i++) assertNull(r5.nextReply());
		assertArrayEquals(new byte[0], r5.nextReply());
	}

	@Test
	public void desfireNdefReadToTlv() {
		TestTagInterface in = new TestTagInterface();
		in.task = 2; // reading
		JMY600Reader r = new JMY600Reader(in, true, 1);
		byte[] file = hex("000A D1 01 06 54 02 65 6E 68 69 21 000000"); // NLEN, message, free space
		TagDESFireJMY600 tag = r.newDESFireTag();
		tag.setReadNdefWithoutTagInfoParameters();
		for (int pos = 0; pos < file.length; pos += 5) { // replies of 5 bytes
			r.receive(JCP05UARTFrame.buildFrame(0x30, 1, Arrays.copyOfRange(file, pos, pos + 5)));
			r.readData(pos, r.nextReply());
		}
		assertEquals(1, in.data.size());
		assertArrayEquals(hex("03 0A D1 01 06 54 02 65 6E 68 69 21 FE"), in.data.get(0));

		byte[] big = new byte[2 + 300]; // a message of 300 bytes takes the 3-byte length
		big[0] = 0x01;
		big[1] = 0x2C;
		Arrays.fill(big, 2, big.length, (byte) 0x55);
		r.newDESFireTag().setReadNdefWithoutTagInfoParameters();
		r.readData(0, big);
		byte[] tlv = in.data.get(1);
		assertArrayEquals(hex("03 FF 01 2C"), Arrays.copyOf(tlv, 4));
		assertEquals(305, tlv.length);
		assertEquals((byte) 0xFE, tlv[304]);

		r.newDESFireTag().setReadNdefWithoutTagInfoParameters();
		r.readData(0, hex("0005 D1 01 01 54 00 0000")); // the message ends with 00
		assertArrayEquals(hex("03 05 D1 01 01 54 00 FE"), in.data.get(2));
	}
}
