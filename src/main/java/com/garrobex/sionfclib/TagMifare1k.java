/*
 * Adapts the shared BasicTag read/write flow to a Mifare 1K tag of 64 blocks of 16 bytes, grouped
 * four blocks per sector. readUserData, writeUserData and setNdefToWriteParameters each reset
 * mad1Found and request the tag's info blocks. parseTagDataInfoBlocks then decides from 48 of
 * those bytes whether a MAD1 is present and, if so, loads a key index for each of the 16 sectors
 * into the parent. writeDataAfterGetTagInfo uses that flag to pick an aligned start block and the
 * data layout, then checks the result against the tag's capacity. On reads, getNextBlock walks
 * block numbers, appendUserData stores each block in the sectors list, and getUserData rebuilds
 * one byte array from that list.
 */
package com.garrobex.sionfclib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagMifare1k extends BasicTag {
	/**
	 * Read blocks grouped by sector; appendUserData keeps the list position equal to the sector
	 * number.
	 */
	List<MiffareSector> sectors;
	/**
	 * Set only by parseTagDataInfoBlocks and reset to false before each info-block request; it
	 * selects the write branch and whether the read setters clear the sectors.
	 */
	boolean mad1Found;
	/**
	 * Data bytes per sector: three 16-byte data blocks, excluding the trailer.
	 */
	public static int sectorDataSize = 3 * 16;
	public TagMifare1k(BasicTagInterface parent){
		super(parent);

		tagType = 1;
		blockSize = 16;  //block size
		blockNumber = 64;  //for Mifare 1K
		
		// Block 0 is skipped, so reads and writes begin at block 1 of sector 0.
		dataStartBlock = 1;
		writeOffset =1;
		sectors = new ArrayList<MiffareSector>();
		parent.clearMifareKeyMap();
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}
	
	@Override
	public boolean hasSectorTrailers() {
		return true;
	}
	@Override
	public void clearUserData()
	{
		sectors.clear();
	}

	/**
	 * Appends three zeroed data blocks plus the default trailer, 64 bytes in all, for a sector
	 * that holds no message bytes.
	 */
	private void appendEmptyNdefSector(ByteArrayBuffer buffer) {
		BasicChip.log.putt("TagMifare1k.appendEmptyNDEFSectorData\n");
	    byte[] blockZero = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
								0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x00, 0x00};
		byte[] blockOne = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
							0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x00, 0x00};
		byte[] blockTwo = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
							0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x00, 0x00};
		buffer.append(blockZero, 0, blockZero.length);
		buffer.append(blockOne, 0, blockOne.length);
		buffer.append(blockTwo, 0, blockTwo.length);
		appendTrailerBlock(buffer);
	}
	
	/**
	 * Appends one 16-byte trailer block. layoutNdefData calls it after every sector except sector
	 * 0, whose trailer comes from appendNullBlocks.
	 */
	private void appendTrailerBlock(ByteArrayBuffer buffer){
		BasicChip.log.putt("TagMifare1k.appendTrailerBlockForNFCSector\n");
		
		byte[] sectorTailer = {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, // NFC Forum key A
				0x7F, 0x07, (byte) 0x88, 0x40, // access bits, GPB: NDEF 1.0 read/write
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}; // key B
		buffer.append(sectorTailer, 0, 16);
		
	}
	/**
	 * Supplies sector 0's blocks 1 to 3, 48 bytes in all. The last of them is that sector's
	 * trailer, so layoutNdefData adds no separate trailer here.
	 */
	private void appendNullBlocks(ByteArrayBuffer buffer) {
		BasicChip.log.putt("");
	    byte[] block0 = {0x14, 0x01, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1, // MAD1: CRC, info, NDEF AIDs
				0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1};
		byte[] block1 = {0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1,
				0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1, 0x03, (byte) 0xE1};
		byte[] block2 = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, // MAD key A
				0x78, 0x77, (byte) 0x88, (byte) 0xC1, // access bits, GPB: MAD1 present
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		
		buffer.append(block0, 0, 16);
		buffer.append(block1, 0, 16);
		buffer.append(block2, 0, 16);
	}
	/**
	 * Zero-fills the buffer up to the next multiple of 48. Example: 20 bytes gives 20 % 48 = 20,
	 * so 28 zeros are appended. A length of 0 or 48 is left unchanged.
	 */
	private void padNdefToSectorSize(ByteArrayBuffer Message){
		BasicChip.log.putt("TagMifare1k.updateNDEFDataWithTrailingBytes\n");
		if ((Message.length() % sectorDataSize) != 0) {
			int pad_bytes = sectorDataSize - (Message.length() % sectorDataSize);
			for (int i = 0; i < pad_bytes; i++) {
				Message.append((byte) 0x00); // add is same as append
			}
			BasicChip.log.putt("updateNDEFDataWithTrailingBytes Added %d zero bytes to end of ndef data\n",pad_bytes);
		}
	
	}
	
	/**
	 * Builds a full 16-sector image that starts at block 1: 48 bytes for sector 0, then 64 bytes
	 * for each of sectors 1 to 15, 1008 bytes in all. Example: a 100-byte message fills sector 1
	 * with 48 bytes, leaving 52, and sector 2 with 48, leaving 4. Sector 3 takes the 4 bytes
	 * padded with 44 zeros. Sectors 4 to 15 become empty sectors.
	 */
	private byte[] layoutNdefData(byte[] message){
		int sectorNumber = 0;
		ByteArrayBuffer ndefLayoutOut = new ByteArrayBuffer(0);
		ByteArrayBuffer Message = new ByteArrayBuffer(0);
		Message.append(message,0,message.length);
		while (sectorNumber < 16) {
			if (sectorNumber == 0) { // Manufacture Block with zero bytes
				appendNullBlocks(ndefLayoutOut);
			} else {
				if ((Message.length() != 0)
						& (Message.length() <= sectorDataSize)) {
					
					// Padding only happens here, on the final chunk, so every data sector is
					// exactly 48 bytes before its trailer.
					padNdefToSectorSize(Message);
					ndefLayoutOut.append(Message.toByteArray(), 0,Message.length());
					appendTrailerBlock(ndefLayoutOut);
					Message.clear();
				} else if ((Message.length() != 0)
						& (Message.length() > sectorDataSize)) { 
					//here we get message data vithout bytes that need to be saved to next sector
					int DataSize = sectorDataSize;
					ndefLayoutOut.append(Message.toByteArray(), 0, DataSize);
					//so we start to parse trailing bytes to next sector data
					ByteArrayBuffer nextMessage = new ByteArrayBuffer(0);
					nextMessage.append(Message.toByteArray(),DataSize,Message.length()-DataSize);
					// The remainder replaces the buffer, and the loop handles it in the next
					// sector.
					Message=nextMessage;
					appendTrailerBlock(ndefLayoutOut);
					
				} else {
					appendEmptyNdefSector(ndefLayoutOut);
				}
			}
			sectorNumber++;
		}
		return ndefLayoutOut.toByteArray();
	}
	@Override
	public void setNdefToWriteParameters(int offset, byte[] message) {
		BasicChip.log.putt("TagMifare1k.setNDEFToWriteParameters\n");
		BasicChip.log.putt("TagMifare1k.setNDEFToWriteParameters offset =%d \n", offset);
		BasicChip.log.putHex(message);
		this.isWriteNdef = true;
		writeData = message;
		this.originalWriteData = writeData.clone();
		writeOffset = offset;
		mad1Found = false;
		readWholeMemory = false;
		
		readTagInfoBlocks(1, 3);
	}
	
	////////////////////////
	public static class MAD1{
		byte crc;
		byte layoutVersion;
		final static byte[] AID_FREE = {0x00,0x00};
		final static byte[] AID_1 = {0x01,0x00};
		final static byte[] AID_2 = {0x02,0x00};
		final static byte[] AID_4 = {0x04,0x00};
		final static byte[] AID_5 = {0x05,0x00};
		final static byte[] NDEF_AID = {0x03,(byte) 0xE1};
		byte[] applicationEntries;
		byte[] ndefAid;
		byte infoByte;
			
		private static Boolean testBit (byte b, int pos){
			return (b & (1 << pos)) != 0;
		}

		boolean isMad1(){//check if we found MAD1 sector in memory dump
			return testBit(infoByte, 7);
		}

		/**
		 * Expects at least 42 bytes, read as blocks 1 to 3 of sector 0. Index 41 is byte 9 of
		 * block 3, and bit 7 of it is what isMad1 tests.
		 */
		MAD1(byte[] secData)
		{
			//split input sector data to parts
			crc = secData[0];
			layoutVersion = secData[1];
			applicationEntries = Arrays.copyOfRange(secData, 2, 32);
			ndefAid = Arrays.copyOfRange(secData, 38, 41);
			infoByte = secData[41];
		}

	}
	/////////////////

	@Override
	public void parseTagDataInfoBlocks(byte[] secData) //parse MAD1 tag info block and prepare data for detect tag type
	{
		BasicChip.log.putt("TagMifare1k.parseTagDataInfoBlocks\n");
		BasicChip.log.putHex(secData);
		
		
		// The map is cleared even when the length check fails, so a short read leaves no stale
		// keys.
		parent.clearMifareKeyMap(); // must be called before parse sector 0 to fill corect mapping
		
		if (secData.length == (3 * 16)) {
			BasicChip.log.putt("TagMifare1k.parseTagDataInfoBlocks length correct\n");
			
			byte[] userData = secData.clone(); // copy the data
			
			MAD1 mad=new MAD1(userData);
			mad1Found=mad.isMad1();
			BasicChip.log.putt("TagMifare1k.parseTagDataInfoBlocks isMAD1 found %b\n", mad1Found);
			
			if(mad1Found)//fill key map for MAD1 sectors
			{
				BasicChip.log.putt("TagMifare1k.parseTagDataInfoBlocks as sector -key map\n");
				// Sector 0 gets the index of madSectorKey in sectorKeys, and sectors 1 to 15 get
				// the index of ndefSectorKey.
				for(int i=0; i<16; i++){
					if (i==0){
						parent.loadMifareKeyAForSector(i, Arrays.asList(BasicTag.sectorKeys).indexOf(BasicTag.madSectorKey));
					}else{
						parent.loadMifareKeyAForSector(i, Arrays.asList(BasicTag.sectorKeys).indexOf(BasicTag.ndefSectorKey));
					}
				}
			}
			
			// Set whenever 48 bytes arrive, whether or not a MAD1 was found.
			tagDataValid = true;

			} else {
			tagDataValid = false;
			BasicChip.log.putt("TagMifare1k parseTagDataInfoBlocks MAD1 sector not received so we don't know info about tag and can't write\n");
		}
		
	}
	
	@Override
	public void setReadNdefWithoutTagInfoParameters()
	{
		// Sectors are cleared only when a MAD1 was found; otherwise data already in the list is
		// kept.
		if(mad1Found)
			clearUserData(); //clean sector data
		isReadNdef = true;
		// Block 4 is the first block of sector 1, past sector 0.
		dataStartBlock = 4;
		lastReadBlock = blockNumber;

		BasicChip.log.putt(
				"TagMifareUltralight.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", 4,
				blockNumber);
	
	}
	@Override
	public void setReadUserDataWithoutTagInfoParameters()
	{
			isReadUserData = false;
			if(mad1Found)
				clearUserData(); //clean sector data
			dataStartBlock = 4;
			lastReadBlock = blockNumber;

			BasicChip.log.putt("TagMifareUltralight.setReadUserDataParameter set offset =%d, page numbers =\n", 4, blockNumber);
		
	}
	@Override
	public void writeDataAfterGetTagInfo() {
		lastReadBlock = blockNumber;
		if (writeData != null) {
			byte[] data = writeData.clone();
			BasicChip.log.putt("TagMifare1k.writeDataAfterGetTagInfo\n");
			if (mad1Found) {
				BasicChip.log.putt("TagMifare1k.writeDataAfterGetTagInfo card have MAD1 so we want to write UserData or NDEF from sector 1\n");
				if (writeOffset < 4)
					writeOffset = 4;
				writeOffset = writeOffset - writeOffset % 4; //align to sector start
				BasicChip.log.putt("TagMifare1k.writeNDEFMessage2 from block %d\n", writeOffset);
				writeData = formatWriteData(data);
			} else if (isWriteUserData) {
				BasicChip.log.putt("TagMifare1k.writeDataAfterGetTagInfo write User Data\n");
				if (writeOffset < 4)
					writeOffset = 1;
				writeOffset = writeOffset - writeOffset % 4; //align to sector start
				// Rounding 1 down yields 0, so this restores block 1 and keeps block 0 out of the
				// write.
				if (writeOffset == 0)
					writeOffset = 1;
				BasicChip.log.putt("TagMifare1k.writeDataAfterGetTagInfo from block %d\n", writeOffset);
				writeData = formatWriteData(data);
			} else {
				BasicChip.log.putt("TagMifare1k.writeDataAfterGetTagInfo write NDEF  ALL DATA!!!\n");
				writeOffset = 1;
				// Makes getNextBlock visit trailer blocks as well, since the image includes them.
				readWholeMemory = true;
				writeData = layoutNdefData(data);
				BasicChip.log.putHex(writeData);
			}
			BasicChip.log.putt("TagMifare1k.writeDataAfterGetTagInfo data size is %d\n", writeData.length);
			
			//check if data to write is fit in tag capacity
			if (writeData.length > (blockNumber * blockSize - writeOffset * blockSize)) {
				int more = writeData.length - (blockNumber * blockSize - writeOffset * blockSize);
				BasicChip.log.putt("!!!!TagMifare1k.Error. Data to write is bigger than tag capacity !!!!!!!%d\n", more);
				parent.sendMsgToParent("Error. Data to write is bigger than tag capacity of " + more + " bytes");
			} else {
				BasicChip.log.putt("TagMifare1k.write Message = %s\n", Arrays.toString(writeData));
			}
		} else {
			BasicChip.log.putt("TagMifareUltralight.m_WriteUserData IS NULL!!!\n");
		}
		// Both flags are cleared on every path, including after a capacity error.
		isWriteNdef = false;
		isWriteUserData = false;
	}
	@Override
	public int getNextBlock(int iOffset) {
		iOffset++;
		if(!readWholeMemory) //skip sector trailers
		{
			if((iOffset + 1)%4==0)
				iOffset++;
		}
		// A lastReadBlock of 0 or less disables this limit, leaving only the tag-size check below.
		if (lastReadBlock > 0) { // we get some max read page address (from NDEF get message)
			if (iOffset >= lastReadBlock)
				return -1;
		}
		if (iOffset >= blockNumber)
		{
			// Reaching the end of the tag turns whole-memory reading back off for later passes.
			readWholeMemory = false; //set read whole memory to false
			return -1;
		}
		return iOffset;
	}

	@Override
	public int getBlocksPerSector() {
			return 4;
	}

	@Override
	public void readUserData(int iSize) {
			// Rounds the byte count up to whole blocks. Example: 100 bytes gives (100 + 15) / 16 =
			// 7 blocks, so lastReadBlock becomes 7. A size of 0 gives 0, which leaves getNextBlock
			// limited only by the tag size.
			int iBlockNumber = (iSize + blockSize - 1) / blockSize;
			lastReadBlock = blockNumber; // the read's end; blockNumber stays the tag's size
		
			if (blockNumber < iBlockNumber) {
				BasicChip.log.putt(
						"TagMifare1k.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", iBlockNumber);
			} else if (blockNumber > iBlockNumber) {
				BasicChip.log.putt(
						"TagMifare1k.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", iBlockNumber);
				lastReadBlock = iBlockNumber;
			} else if (blockNumber == -1) {
				BasicChip.log.putt("TagMifare1k.readUserData m_iBlockNumber == -1\n");
				blockNumber = iBlockNumber;
			} else {
				BasicChip.log.putt("TagMifare1k.readUserData m_iBlockNumber = %d\n", blockNumber);
			}
			BasicChip.log.putt("TagMifare1k.readUserData from %d size %d\n", 1, iSize);
			BasicChip.log.putt("TagMifare1k.readUserData to block %d\n", lastReadBlock);
			clearUserData();
			if (1 > dataStartBlock) {
				dataStartBlock = 1;
			}
			BasicChip.log.putt("TagMifare1k.readUserData before read UD we need to know tag data layout\n");
			isReadUserData = true;
			mad1Found = false;
			// Stores nothing yet; the read proceeds once the info blocks arrive and are parsed.
			readTagInfoBlocks(1, 3);
	}

	@Override
	public void writeUserData(int iOffset,String szNdef_data){
		BasicChip.log.putt("TagMifare1k.writeUserData\n");
		writeOffset = iOffset;
		
		// The string's bytes go through formatWriteData here, and again in
		// writeDataAfterGetTagInfo on the MAD1 and user-data branches.
		writeData = new byte[szNdef_data.getBytes().length];
		System.arraycopy(szNdef_data.getBytes(), 0, writeData, 0, writeData.length);
		originalWriteData = writeData.clone();
		writeData=formatWriteData(writeData);
		
		BasicChip.log.putt("TagMifare1k.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
		isWriteUserData = true;
		mad1Found = false;
		readTagInfoBlocks(1, 3);
		}


	
	@Override
	public void appendUserData(int iBlock, byte[] data) {
		
		// Example: block 13 is in sector 3 and block 7 is sector 1's trailer, because (7 % 4) + 1
		// == 4.
		int Sec = iBlock / 4;
		BasicChip.log.putt("TagMifare1k.appendUserData to block %d (sector %d) length %d\n",iBlock,Sec,data.length);
		while (sectors.size() < Sec) sectors.add(new MiffareSector(sectors.size())); // list position is the sector number

		
		if (((iBlock % 4) + 1) == 4) { //append trailed to block
			if (sectors.size()<=Sec) {
				MiffareSector newsector = new MiffareSector(Sec);
				newsector.setTrailer(data);
				sectors.add(newsector);
			} else {
				MiffareSector sector = sectors.get(Sec);
				sector.setTrailer(data);
			}
			BasicChip.log.putt("set trailer\n");
		}else {
			if (sectors.size()<=Sec) {
				BasicChip.log.putt("add new sector\n");
				MiffareSector newsector = new MiffareSector(Sec);
				newsector.addBlock(data);
				sectors.add(newsector);
			} else {
				BasicChip.log.putt("add new block to sector\n");
				MiffareSector sector = sectors.get(Sec);
				sector.addBlock(data);
			}
		}
		
		// Rebuilding the full user data after each block lets a complete NDEF message be sent as
		// soon as its last block arrives.
		byte[] curData=getUserData();
		if(parent.getCurrentTask()!=0&&parent.getCurrentTask()!=9&&isReadNdef) //if not stop reading and it a read NDEF task
			if(isNdefParsed(curData)) //and we already parsed NDEF message
				if(isNdefComplete(curData)) //read NDEF to the end
					sendNdefToParent(); //send message to UI
	}
	@Override
	public byte[] getUserData(){
		ByteArrayBuffer RetData = new ByteArrayBuffer(0); 
		BasicChip.log.putt("TagMifare1k.getUserData\n");
		BasicChip.log.putt("memory has %d sectors\n",sectors.size());
		int ndeflength=0; //count number of ndef data bytes
		for (int sec_id = 0; sec_id < sectors.size(); sec_id++) {
			MiffareSector sec = sectors.get(sec_id);
			BasicChip.log.putt("sector %d has %d blocks\n", sec_id, sec.blocks.size());
			
			for (int block=0; block<sec.blocks.size(); block++){
				byte[] data = sec.getBlock(block);
				if(data!=null){
					BasicChip.log.putt("block %d has length %d\n",block, data.length);
					ndeflength+=data.length;
					RetData.append(data, 0, data.length);
				}
			}
			
			
			if(isWriteOperation()||isTagDataValid()) //its a write op and tag is valid and we need to append security data
			{
				BasicChip.log.putt("TagMifare1k.getUserData try to append trailer\n");
				byte[] TrailerData=sec.getTrailer();
				if(TrailerData!=null){
					BasicChip.log.putt("TagMifare1k.getUserData trailer appended\n");
					ndeflength+=TrailerData.length;
					RetData.append(TrailerData, 0, TrailerData.length);
				}
			}
		}
		BasicChip.log.putt("total bytes read from memory: %d\n",ndeflength);
		return RetData.toByteArray();
	}
	
	@Override
	public String getUserDataString(){
		return BasicTag.dataToString(getUserData(), -1);
	}
}
