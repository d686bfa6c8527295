package com.garrobex.sionfclib;

import static com.garrobex.sionfclib.TestTagInterface.hex;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UARTFrameTest {
	@Test
	public void framesOutAndIn() {
		// 7E and 7D inside the frame are escaped; FCS high byte first
		assertArrayEquals(hex("7E 01 6F 03000000 00 07 00 0000 7D5E 7D5D 30 9550 7E"),
				UARTFrame.buildFrame(1, 0x6F, 0, 7, 0, hex("7E 7D 30")));

		byte[] reply = hex("7E 01 80 02000000 00 07 00 3412 7D5E D2 420D 7E");
		ByteArrayBuffer in = new ByteArrayBuffer(0);
		in.append(reply, 0, 9); // first read: half a frame
		assertNull(UARTFrame.getUartFrame(in));
		in.append(reply, 9, reply.length - 9);
		in.append(reply, 0, 4); // second read ends with the start of the next frame
		UARTFrame f = UARTFrame.getUartFrame(in);
		assertEquals(1, f.address);
		assertEquals((byte) 0x80, f.command.instruction);
		assertEquals(7, f.command.p2);
		assertEquals(0x1234, f.command.index);
		assertArrayEquals(hex("7E D2"), f.command.data);
		assertArrayEquals(hex("7E 01 80 02"), in.toByteArray());

		reply[reply.length - 2] ^= 1; // bad FCS: the frame is dropped
		in.append(reply, 4, reply.length - 4);
		assertNull(UARTFrame.getUartFrame(in));
		assertEquals(0, in.length());

		byte[] stray = hex("7E 7E 01 80 02000000 00 07 00 3412 7D5E D2 420D 7E"); // a stray closing flag, then a whole frame
		in.append(stray, 0, stray.length);
		assertNull(UARTFrame.getUartFrame(in));
		assertArrayEquals(hex("7E D2"), UARTFrame.getUartFrame(in).command.data);
	}

	@Test
	public void fcsIsCrc16X25() {
		assertEquals((short) 0x906E, UARTFrame.crc16("123456789".getBytes(), 0, 9));
		assertEquals((short) 0x906E, UARTFrame.crc16("x123456789".getBytes(), 1, 9));
	}
}
