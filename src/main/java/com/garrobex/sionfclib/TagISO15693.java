/*
 * Adapts the generic tag handling to type-4 tags. NDEF writes put a four-byte header before the
 * message and size the block count to the result. Reads skip four bytes, either by starting at
 * offset 4 or by trimming them from the NDEF buffer. appendUserData accumulates read blocks and
 * hands a complete NDEF message up once, clearing readNdef afterwards.
 */
package com.garrobex.sionfclib;

import java.util.Arrays;

public class TagISO15693 extends BasicTag{

	public TagISO15693(BasicTagInterface _parent) {
		super(_parent);
		tagType = 4;
	}
	
	//Prepends the 4 header bytes E1 40 0E 01 to the data to write
	private byte[] prependHeader(byte []dataToWrite){		
		byte []bytesBeforeNDEFHeader = new byte[]{
				(byte)0xE1, (byte)0x40, 0x0E, 0x01 };
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		buffer.append(bytesBeforeNDEFHeader, 0, bytesBeforeNDEFHeader.length);
		buffer.append(dataToWrite, 0, dataToWrite.length);
		return buffer.toByteArray();
	}
	

	@Override
	public void writeUserData(int firstBlock, String text) {		
		BasicChip.log.putt("TagISO15693.writeUserData %s\n", text); 
		// The text bytes use the platform's default charset.
		data = new byte[text.getBytes().length];
	    System.arraycopy(text.getBytes(), 0, data, 0 , data.length);
    
	    originalData = data.clone();
		BasicChip.log.putt("TagISO15693.writeUserData m_iBlockNumber = %d\n",blockNumber); 
        startBlock = firstBlock;
        data = prepareDataToWrite(data);
        BasicChip.log.putt("TagISO15693.writeDataAfterGetTagInfo data size is %d\n", data.length);
        // Capacity counts the blocks from startBlock on: with blockNumber 28, blockSize 4 and
        // firstBlock 2 there are 104 bytes, so 110 bytes of prepared data reports 6 bytes over to
        // the parent.
        if (data.length > blockNumber * blockSize - startBlock * blockSize) {
        	int bytes_left = data.length - (blockNumber * blockSize - startBlock * blockSize); 
        	BasicChip.log.putt("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!!%d\n", bytes_left);
        	parent.sendMsgToParent("Error. Data to write is bigger than tag capacity of "+ bytes_left + " bytes" );
        }
	}
	
	@Override
	public void writeNdefMessage(int num_bytes, byte[] message) {
		BasicChip.log.putt("TagISO15693.writeNDEFMessage \n");
		if(message != null){
			ndefWritten = true;
			startBlock = 0;
			// originalData keeps the message without the header.
			originalData = message.clone();			
			message = prependHeader(message);
			data = message;
			data = prepareDataToWrite(message);
			// Rounds up to whole blocks: 13 bytes with blockSize 4 gives (13+3)/4 = 4 blocks.
			blockNumber = (data.length + blockSize - 1) / blockSize;
			BasicChip.log.putt("TagISO15693.writeNDEFMessage m_iBlockNumber = %d\n",blockNumber);
			BasicChip.log.putt("TagISO15693.writeNDEFMessage \n");
			BasicChip.log.putHex(data);
		}else{
			BasicChip.log.putt("TagISO15693.writeNDEFMessage ndef msg is NULL!!! \n");
		}
	}
	
	@Override
	public void setPageNumber(int iPageNumber) {	
		super.setPageNumber(iPageNumber);
		offset = 0;
	}
	
	@Override
	public void setReadNdefWithoutTagInfoParameters() {
		readNdef = true;	
		offset = 0;
		pageCount = blockNumber;
		BasicChip.log.putt("TagISO15693.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", offset, pageCount);
	}
	
	// An NDEF read hands the message up once it is complete, after the 4-byte capability container
	@Override
	public void appendUserData(int iBlock, byte[] data) {
		readBuffer.append(data, 0, data.length);
		if (readNdef && parent.getCurrentTask() != 0 && parent.getCurrentTask() != 9 && isNdefComplete(getUserData())) {
			sendNdefToParent();
			readNdef = false;
		}
	}

	@Override
	public byte[] getUserData() {
		byte[] d = readBuffer.toByteArray();
		// During an NDEF read the first four bytes are skipped; buffers shorter than four bytes
		// are returned whole.
		return readNdef && d.length >= 4 ? Arrays.copyOfRange(d, 4, d.length) : d;
	}

	@Override
	public void setReadUserDataWithoutTagInfoParameters() {		
		// Starts reading four bytes in, matching the four bytes that getUserData skips on NDEF
		// reads.
		offset = 4;
		pageCount = blockNumber;
		BasicChip.log.putt("TagISO15693.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =\n", offset, pageCount);
	}
}
