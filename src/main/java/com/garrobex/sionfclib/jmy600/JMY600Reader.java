package com.garrobex.sionfclib.jmy600;

import com.garrobex.sionfclib.BasicChip;
import com.garrobex.sionfclib.BasicTagInterface;
import com.garrobex.sionfclib.ByteArrayBuffer;

/** JMY600 reader: JCP04 or JCP05 command frames out, reply frames in, and read data to its DESFire tag. */
public class JMY600Reader extends BasicChip {
	private final BasicTagInterface parent;
	private final boolean jcp05;
	private final int address;
	private final ByteArrayBuffer received = new ByteArrayBuffer(0);
	private TagDESFireJMY600 tag;
	/** Command code of the last reply taken. */
	public byte replyCode;

	/** jcp05 picks the JCP05 frames (with the reader's address), else JCP04. */
	public JMY600Reader(BasicTagInterface parent, boolean jcp05, int address) {
		this.parent = parent;
		this.jcp05 = jcp05;
		this.address = address;
	}

	public TagDESFireJMY600 newDESFireTag() {
		tag = new TagDESFireJMY600(parent);
		return tag;
	}

	public byte[] buildCommand(int commandCode, byte[] data) {
		if (jcp05) {
			return JCP05UARTFrame.buildFrame(commandCode, address, data);
		}
		JCP04UARTFrame frame = new JCP04UARTFrame();
		frame.command.commandCode = (byte) commandCode;
		frame.command.data = data;
		return frame.toBytes();
	}

	public void receive(byte[] bytes) {
		received.appendBytes(bytes, 0, bytes.length);
	}

	/** Data of the next whole reply in the received bytes (the rest is kept), or null. */
	public byte[] nextReply() {
		if (jcp05) {
			JCP05UARTFrame frame = JCP05UARTFrame.getUartFrame(received);
			if (frame == null) {
				return null;
			}
			replyCode = frame.command.commandCode;
			return frame.command.data;
		}
		JCP04UARTFrame frame = JCP04UARTFrame.getUartFrame(received);
		if (frame == null) {
			return null;
		}
		replyCode = frame.command.commandCode;
		return frame.command.data;
	}

	/** Hands data read from the tag's NDEF file at pos to the tag. */
	public void readData(int pos, byte[] data) {
		tag.appendUserData(pos, data);
	}
}
