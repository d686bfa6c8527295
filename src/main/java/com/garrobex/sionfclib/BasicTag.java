/*
 * Holds the state shared by the NFC tag types and the default behaviour each tag type overrides;
 * most defaults do nothing or give a neutral answer. Bytes read from the tag are appended to
 * readBuffer. The NDEF helpers walk those bytes as TLVs to tell when an NDEF message has its
 * header and all its bytes, and then hand it to the parent through onTagData. The parent given to
 * the constructor fills all three interface fields, so ids, NDEF and user data all reach the same
 * object.
 */
package com.garrobex.sionfclib;

import java.util.Arrays;

/** Base of the NFC tags: their layout state, the read buffer and the defaults the tags override. */
public abstract class BasicTag {
	// MIFARE Classic key A values (public MAD and NFC Forum keys); sectorKeys is the reader key-slot table
	public static final byte[] madSectorKey = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
	public static final byte[] ndefSectorKey = {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7};
	public static final byte[][] sectorKeys = {madSectorKey, ndefSectorKey};

	protected BasicTagInterface parent;
	protected BasicTagInterface tagInterface;
	protected BasicTagInterface taskProvider;

	public int tagType;
	public int blockSize = 4;
	public int blockNumber;
	public int dataStartBlock;
	public int writeOffset;
	public int lastReadBlock;
	public int startBlock;
	public int offset;
	public int pageCount;
	public int blocksPerRead;
	public int userDataOffset;
	public int keyNumber;
	public int keyType;
	public int status;
	public int tagInfoBlock; // blocks the reader reads for parseTagDataInfoBlocks
	public int tagInfoBlockCount;
	public byte[] writeData;
	public byte[] data;
	protected byte[] originalWriteData;
	protected byte[] originalData;

	protected boolean isWriteNdef;
	protected boolean isWriteUserData;
	protected boolean isReadNdef;
	protected boolean isReadUserData;
	protected boolean readNdef;
	protected boolean ndefWritten;
	protected boolean ndefEnabled;
	protected boolean readWholeMemory;
	protected boolean tagDataValid;

	protected ByteArrayBuffer readBuffer = new ByteArrayBuffer(0);
	protected ByteArrayBuffer userData = new ByteArrayBuffer(0);

	protected BasicTag(BasicTagInterface parent) {
		this.parent = parent;
		this.tagInterface = parent;
		this.taskProvider = parent;
	}

	public static String dataToString(byte[] data, int len) {
		// A negative len means the whole array; the bytes are decoded with the platform default
		// charset.
		return new String(data, 0, len < 0 ? data.length : len);
	}

	// the whole id bit-reversed: its highest bit comes last
	protected byte[] toHighBitLast(byte[] id) {
		byte[] out = new byte[id.length];
		for (int i = 0; i < id.length; i++) {
			// Integer.reverse acts on the sign-extended int, so the byte's reversed bits land in
			// the top 8 bits and >>>24 keeps only them. Because the byte order is reversed too,
			// {0x01, 0x02} becomes {0x40, 0x80}.
			out[i] = (byte) (Integer.reverse(id[id.length - 1 - i]) >>> 24);
		}
		return out;
	}

	// zero-pads to whole blocks
	protected byte[] formatWriteData(byte[] d) {
		// Rounds the length up to a multiple of blockSize and fills the added bytes with zeros:
		// with blockSize 4, 5 bytes become 8, and 0 bytes stay 0.
		return Arrays.copyOf(d, (d.length + blockSize - 1) / blockSize * blockSize);
	}

	protected byte[] prepareDataToWrite(byte[] d) {
		return formatWriteData(d);
	}

	protected void readTagInfoBlocks(int firstBlock, int count) {
		tagInfoBlock = firstBlock;
		tagInfoBlockCount = count;
	}

	// {value start, value length} of the NDEF TLV, or null while its header is not all read
	private static int[] findNdefTlv(byte[] d) {
		// Walks TLVs: a 0x00 byte is skipped on its own, 0xFE ends the search, a length byte of
		// 0xFF takes the next two bytes as a big-endian length, and any type other than 0x03 is
		// jumped over. For {0x00, 0x03, 0x05, ...} it returns {3, 5}.
		int i = 0;
		while (i < d.length) {
			int type = d[i] & 0xFF;
			if (type == 0x00) {
				i++;
				continue;
			}
			if (type == 0xFE || i + 1 >= d.length) {
				return null;
			}
			int len = d[i + 1] & 0xFF;
			int head = 2;
			if (len == 0xFF) {
				if (i + 3 >= d.length) {
					return null;
				}
				len = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
				head = 4;
			}
			if (type == 0x03) {
				return new int[]{i + head, len};
			}
			i += head + len;
		}
		return null;
	}

	protected boolean isNdefParsed(byte[] d) {
		return findNdefTlv(d) != null;
	}

	protected boolean isNdefComplete(byte[] d) {
		int[] tlv = findNdefTlv(d);
		// The message is complete once the bytes reach the value's end: for {3, 5} that needs at
		// least 8 bytes.
		return tlv != null && d.length >= tlv[0] + tlv[1];
	}

	// hands the NDEF message up once and ends the NDEF read
	protected void sendNdefToParent() {
		byte[] d = getUserData();
		// Call this only after isNdefParsed is true for the same data, since tlv is dereferenced
		// without a null check.
		int[] tlv = findNdefTlv(d);
		isReadNdef = false;
		parent.onTagData(d, tlv[0], tlv[1]);
	}

	protected void onUserDataComplete() {
		byte[] d = userData.toByteArray();
		ndefEnabled = false;
		taskProvider.onTagData(d, 0, d.length);
	}

	public boolean isWriteOperation() {
		return isWriteNdef || isWriteUserData;
	}

	public boolean isTagDataValid() {
		return tagDataValid;
	}

	public void sendIdData(int startPage, byte[] id) {
		tagInterface.onTagData(id, 0, id.length);
	}

	public void writeUserData(int offset, String text) {
	}

	public void writeNdefMessage(int numBytes, byte[] message) {
	}

	public void setNdefToWriteParameters(int offset, byte[] message) {
	}

	public void setPageNumber(int pageNumber) {
		blockNumber = pageNumber;
	}

	public void setReadNdefWithoutTagInfoParameters() {
		ndefEnabled = true;
	}

	public void setReadUserDataWithoutTagInfoParameters() {
	}

	public boolean isAuthenticationRequired() {
		return false;
	}

	public boolean hasSectorTrailers() {
		return false;
	}

	public void clearUserData() {
		readBuffer.clear();
		userData.clear();
	}

	public void parseTagDataInfoBlocks(byte[] blocks) {
	}

	public void writeDataAfterGetTagInfo() {
	}

	public int getNextBlock(int block) {
		// Answers -1 past the last block: with blockNumber 4, block 2 gives 3 and block 3 gives
		// -1.
		return block + 1 < blockNumber ? block + 1 : -1;
	}

	public int getNextUserMemoryBlock(int block) {
		return getNextBlock(block);
	}

	public int getBlocksPerSector() {
		return 1;
	}

	public void readUserData(int size) {
	}

	/**
	 * block is ignored here; the pieces are kept in call order.
	 */
	public void appendUserData(int block, byte[] d) {
		readBuffer.append(d, 0, d.length);
	}

	public byte[] getUserData() {
		return readBuffer.toByteArray();
	}

	public String getUserDataString() {
		return dataToString(getUserData(), -1);
	}

	public void lockTag() {
	}

	public int getMode() {
		return 0;
	}

	public boolean isWritable() {
		return true;
	}

	public boolean isNDEFDataFull(byte[] d) {
		return false;
	}

	public int getUserDataStart(int start) {
		return start;
	}
}
