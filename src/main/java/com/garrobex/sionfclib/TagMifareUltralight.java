package com.garrobex.sionfclib;

import java.util.Arrays;

public class TagMifareUltralight extends BasicTag{
	private byte[] emptyData = {0x00, 0x00, (byte) 0xFF, (byte) 0xFF}; // page 2 with the static lock bytes set

	public TagMifareUltralight(BasicTagInterface parent){
		super(parent);
		
		tagType = 3;
		
		blockSize = 4; //block size
		blockNumber = 15; //for Mifare ultralight
		dataStartBlock = 4; //first data page for Ultralight (pages 0,1,2,3 is service data)
		writeOffset = 4; //we start write in this page 
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}
	
	@Override
	public void writeUserData(int iOffset,String szNdef_data){
		BasicChip.log.putt("TagMifareUltralight.writeUserData\n");
		if(iOffset > writeOffset) { //update (set offset) in case user not call getTagInfo before write
			writeOffset = iOffset;
		}
		writeData = new byte[szNdef_data.getBytes().length];
		System.arraycopy(szNdef_data.getBytes(), 0, writeData, 0, writeData.length);
		originalWriteData = writeData.clone();
		writeData=formatWriteData(writeData);
		
		BasicChip.log.putt("TagMifareUltralight.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
		isWriteUserData = true;
		readTagInfoBlocks(2, 4); //get first 16 byte as 4 block by 4 bytes to check is tag is write protected
	}
	
	@Override
	public void setNdefToWriteParameters(int offset, byte[] message) {
		
		BasicChip.log.putt("TagMifareUltralight.writeNDEFMessage offset =%d , data =%s\n",offset,Arrays.toString(message));
		BasicChip.log.putt("TagMifareUltralight.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
		this.isWriteNdef = true;
		writeData = message;
		this.originalWriteData = writeData.clone();
		writeOffset = offset;
		readTagInfoBlocks(2, 4); //get first 16 byte as 4 block by 4 bytes to check is tag is write protected
	}
	
	@Override
	public void readUserData(int iSize){
		
		super.readUserData(iSize);
		BasicChip.log.putt("TagMifareUltralight.readUserData size =%d bytes\n", iSize);
		
		BasicChip.log.putt("TagMifareUltralight.readUserData before reading user data we need to know tag data layout\n");
		isReadUserData = true;
		clearUserData();
		readTagInfoBlocks(2, 4); //get first 16 byte as 4 block by 4 bytes to check is tag is write protected
	}
	
	@Override
	public void parseTagDataInfoBlocks(byte[] secData){
		if (secData.length == 16) {
			byte[] userData = secData.clone(); // copy the data
			
			boolean lock_ok_for_write = false;
			if ((userData[2] == 0) && (userData[3] == 0))
				lock_ok_for_write = true;

			if (lock_ok_for_write == true) {
				BasicChip.log.putt(
						"TagMifareUltralight parseTagDataInfoBlocks LOCK0 & LOCK1 is 00h so we can write\n");
				tagDataValid = true;
			} else {
				BasicChip.log.putt(
						"TagMifareUltralight parseTagDataInfoBlocks LOCK0 & LOCK1 is NOT 00h so we can only read\n");
				tagDataValid = false;
			}

			boolean is_blank_mifare = true;
			boolean is_ndef_formated = false;

			if ((userData[4] == (byte) 0x00) && (userData[5] == (byte) 0x00)
					&& (userData[6] == (byte) 0x00)
					&& (userData[7] == (byte) 0x00)) {
				is_ndef_formated = false;
				BasicChip.log.putt(
						"TagMifareUltralight parseTagDataInfoBlocks Page3 is BLANK\n");
			} else {
				is_blank_mifare = false;

				if ((userData[4] == (byte) 0xE1)
						&& (userData[5] == (byte) 0x10)) {
					is_ndef_formated = true;
						BasicChip.log.putt(
								"TagMifareUltralight parseTagDataInfoBlocks TAG is NDEF formatted: %02X\n",
								userData[6]);

					switch (userData[6]) {
					case 0x12:
						BasicChip.log.putt(
								"TagMifareUltralight parseTagDataInfoBlocks TAG is Ultralight C\n");
						blockNumber = 39;
						break;
					case 0x6D:
						BasicChip.log.putt(
								"TagMifareUltralight parseTagDataInfoBlocks TAG is NTAG216\n");
						blockNumber = 0x00DD;
						tagType = 8;
						break;
					case 0x6:
						BasicChip.log.putt("TagMifareUltralight parseTagDataInfoBlocks TAG is Ultralight\n");
						blockNumber = 15;
						break;
					default:
						BasicChip.log.putt(
								"TagMifareUltralight parseTagDataInfoBlocks TAG is Ultralight Family\n");
						blockNumber = 15;
						break;
					} // end case
				} else {
					is_ndef_formated = false;
				}
			}

			if (is_ndef_formated == false) {
				if (is_blank_mifare == true) {

					if ((userData[8] == (byte) 0xff)
							&& (userData[9] == (byte) 0xff)
							&& (userData[10] == (byte) 0xff)
							&& (userData[11] == (byte) 0xff)) {
						BasicChip.log.putt(
								"TagMifareUltralight parseTagDataInfoBlocks TAG is BLANK Ultralight\n");
						blockNumber = 15;
					}
				}
			}// end if is ndef_formated==false
		} else {
			BasicChip.log.putt(
					"TagMifareUltralight parseTagDataInfoBlocks we don't get 4 pages (16 bytes)\n");
		}
	}

	@Override
	public void lockTag(){ //lock tag
			BasicChip.log.putt("TagMifareUltralight.lockTag\n");
			writeData = emptyData;
			writeOffset = 2;
	}
	
	@Override
	public void setReadNdefWithoutTagInfoParameters()
	{
		clearUserData(); //clean sector data
		isReadNdef = true;
		dataStartBlock = 4;
		lastReadBlock = blockNumber;

		BasicChip.log.putt(
				"TagMifareUltralight.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", 4,
				blockNumber);
	}
	
	
	@Override
	public void setReadUserDataWithoutTagInfoParameters()
	{
		clearUserData(); //clean sector data
		
		dataStartBlock = 4;
		lastReadBlock = blockNumber;
		
		BasicChip.log.putt("TagMifareUltralight.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =\n", 4, blockNumber);
	}
	@Override
	public void writeDataAfterGetTagInfo(){
		if (writeData != null) {
			
			BasicChip.log.putt("TagMifareUltralight.writeDataAfterGetTagInfo set offset = 3\n");
			
			if (isWriteNdef) writeOffset = 3; // set offset to capability byte
			if(blockNumber == 39) {

				BasicChip.log.putt("TagMifareUltralight.writeDataAfterGetTagInfo UltralightC\n");
				ByteArrayBuffer Message = new ByteArrayBuffer(0);
				if (isWriteNdef) {
					appendOtpPage(Message);
				}
				Message.append(writeData, 0, writeData.length);
				writeData= formatWriteData(Message.toByteArray());
			} else {
				BasicChip.log.putt("TagMifareUltralight.writeDataAfterGetTagInfo Ultralight\n");
				ByteArrayBuffer Message = new ByteArrayBuffer(0);
				if (isWriteNdef) {
					appendMad1Sector(Message);
				}
				Message.append(writeData, 0, writeData.length);
				writeData= formatWriteData(Message.toByteArray());
			}
			BasicChip.log.putt("TagMifareUltralight.writeDataAfterGetTagInfo data size is %d\n",writeData.length);
			
			//check if data to write is fit in tag capacity
			if (writeData.length > (blockNumber * blockSize-writeOffset * blockSize)) { 
				int more = writeData.length - (blockNumber * blockSize-writeOffset * blockSize);
				BasicChip.log.putt("!!!!1TagMifareUltralight.Error. Data to write is bigger than tag capacity !!!!!!!%d\n",more);
				parent.sendMsgToParent("Error. Data to write is bigger than tag capacity of " + more + " bytes");
			} else {
				BasicChip.log.putt("TagMifareUltralight.writeData = %s\n",Arrays.toString(writeData));
				parent.startTask(4);
			}
		} else {
			BasicChip.log.putt("TagMifareUltralight.m_WriteUserData IS NULL!!!\n");
		}
		isWriteNdef = false; //reset write NDEF flag to avoid mixing it with write Message
		isWriteUserData = false; //reset write UserData flag to avoid mixing it with write Message
	}
	
	private void appendOtpPage(ByteArrayBuffer Message) {
		BasicChip.log.putt("TagMifareUltralight.appendOTPNFCPageUltarlightC\n");
	    byte[] otpPage = {(byte) 0xE1, 0x10, 0x12, 0x00}; // capability container: 144 bytes
		
		Message.append(otpPage, 0, 4);	
	}
	
	private void appendMad1Sector(ByteArrayBuffer Message) {
		BasicChip.log.putt("TagMifareUltralight.appendMAD1SectorOData\n");
	    byte[] mad1Sector = {(byte) 0xE1, 0x10, (byte) (blockNumber == 0xDD ? 0x6D : 0x06), 0x00}; // capability container: 872 or 48 bytes
		
		Message.append(mad1Sector, 0, 4);	
	}
	
	@Override
	public int getNextBlock(int iOffset) {
		iOffset++;
		if (iOffset >= blockNumber)
			return -1;
		return iOffset;
	}
	
	@Override
	public void appendUserData(int iBlock, byte[] data) {
		
		byte newData[] = data.clone();
		this.readBuffer.append(newData, 0, newData.length);

		byte curData[] = readBuffer.toByteArray().clone();
		if(parent.getCurrentTask()!=0&&parent.getCurrentTask()!=9&&isReadNdef) //if not stop reading and it a read NDEF task
			if(isNdefParsed(curData)) //and we already parsed NDEF message
				if(isNdefComplete(curData)) //read NDEF to the end
					sendNdefToParent(); //send message to UI

	}

	
	@Override
	public int getNextUserMemoryBlock(int iCurBlock) {

		BasicChip.log.putt("TagMifareUltralight.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d\n",iCurBlock,lastReadBlock);
		iCurBlock++;
		if (lastReadBlock > 0) { // we get some max read page address (from NDEF get message)
			if (iCurBlock >= lastReadBlock)
				return -1;
		}
		if (iCurBlock >= blockNumber)
			return -1;
		return iCurBlock;
	}
	
}
