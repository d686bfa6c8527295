package com.garrobex.sionfclib.jmy600;

import com.garrobex.sionfclib.BasicChip;
import com.garrobex.sionfclib.BasicTag;
import com.garrobex.sionfclib.BasicTagInterface;
import com.garrobex.sionfclib.ByteArrayBuffer;

import java.util.Arrays;

/**
 * Handles a read-only tag by collecting user data chunks and using a leading two-byte big-endian
 * length to decide when a whole NDEF message has arrived. Once it has, the handler trims zero
 * padding, rewraps the message as an NDEF TLV (0x03, length, message, 0xFE terminator) and signals
 * completion. Writes are refused and only logged. The static helpers build a 7-byte header made of
 * 0x02, a three-byte little-endian length and suffixBytes.
 */
public class TagDESFireJMY600 extends BasicTag {
  public static final byte[] prefixBytes = new byte[]{0x01, 0x00, 0x00};
  //Appended after the length bytes in the header
  public static final byte[] suffixBytes = new byte[]{0x08, 0x00, 0x00};

  TagDESFireJMY600(BasicTagInterface parent) {
    super(parent);
    blocksPerRead=7;
    userDataOffset=  8;
    keyNumber=  1;
    keyType=  1;
  }

  @Override
  public int getMode() {
    return 4;
  }

  @Override
  public boolean isWritable() {
    return false;
  }

  @Override
  public void writeUserData(int pos, String s) {
    BasicChip.logger.putt("TagDesfire.writeUserData\n");
  }

  /* Check the data and return true if we can stop reading */
  @Override
  public boolean isNDEFDataFull(byte[] arr) {
    //first two bytes are NFC data length
    int dataLength = ((arr[0]&0xFF)<<8)|(arr[1]&0xFF);

    // The data counts as full once NLEN+2 bytes are held; for example, 00 10 needs 18 bytes, and
    // any extra bytes past that also count as full.
    if (arr.length >= dataLength + 2) {
      BasicChip.logger.putt("TagDESFireJMY600 isNDEFDataFull NDEF msg size OK %d\n", dataLength);
      return true;
    }
    return false;
  }
  
  @Override
  public int getUserDataStart(int startBlock) {
    // A negative status is returned as-is instead of a block number.
    if (status < 0) {
      return status;
    }
    return startBlock + userDataOffset; //skip the header
  }
        
  @Override
  public void appendUserData(int pos, byte[] arr) {
    BasicChip.logger.putt("TagDESFireJMY600.appendUserData\n");
    byte[] copy = arr.clone();
    userData.appendBytes(copy, 0, copy.length);
    // Trimming must run before wrapping: it reads NLEN from the first two bytes and checks the
    // last byte, and the wrap replaces both.
    if(taskProvider.getCurrentTask() != 0 && ndefEnabled && isNDEFDataFull(userData.toByteArray())){
      removeTrailingNulls();
      appendTlvStructure();
      onUserDataComplete();
    }
  }

  /* Wraps the data as 0x03 [0xFF] data 0xFE */
  private void appendTlvStructure(){
    BasicChip.logger.putt("TagDESFireJMY600.appendTVLStrucure\n");
    byte[] ndefDataBytes = userData.toByteArray();

    // At 255 or more buffered bytes the three-byte TLV length form is used, meaning 0xFF followed
    // by the two NLEN bytes already at the front.
    if (ndefDataBytes.length >= 255){
      BasicChip.logger.putt("TagDESFireJMY600.appendTVLStrucure length >= 255\n");
      ByteArrayBuffer temp = new ByteArrayBuffer(0);
      temp.appendByte(0x03);
      temp.appendByte( (byte) 0xFF );
      temp.appendBytes(ndefDataBytes, 0, ndefDataBytes.length);
      temp.appendByte(0xFE);
      userData = temp;
    } else {
      BasicChip.logger.putt("TagDESFireJMY600.appendTVLStrucure < 255\n");
      ByteArrayBuffer temp = new ByteArrayBuffer(0);
      temp.appendByte(0x03);
      temp.appendBytes(ndefDataBytes, 1, ndefDataBytes.length - 1); // one length byte: NLEN's low byte
      temp.appendByte(0xFE);
      userData = temp;
    }
     BasicChip.logger.putHex(userData.toByteArray());
  }

  private void removeTrailingNulls() {
    BasicChip.logger.putt("TagDESFireJMY600.removeNullFromEnd\n");
    byte[] arr = userData.toByteArray();
    if (arr[arr.length-1] == 0){
      // find the start of the trailing run of zeros
      int lastValue = arr.length - 1;
      // Scans backward for the first zero whose predecessor is nonzero, which is the start of the
      // trailing zero run; if there is none, lastValue ends at -1 and nothing is cut.
      while (lastValue >= 0) {
        if (arr[lastValue] == 0 && lastValue - 1 >= 0 && arr[lastValue - 1] != 0) {
          BasicChip.logger.putt("TagDESFireJMY600.removeNullFromEnd not null value from the end\n");
          break;
        }
        lastValue--;
      }
      if (lastValue != -1){
        // Example: 00 03 D1 01 00 00 00 has its run start at index 4, but NLEN+2 = 5, so 00 03 D1
        // 01 00 is kept and the zero inside the message is spared.
        byte[] newarr = Arrays.copyOfRange(arr, 0, Math.max(lastValue, (((arr[0] & 0xFF) << 8) | (arr[1] & 0xFF)) + 2)); // NLEN and the whole message stay
        userData = new ByteArrayBuffer(0);
        userData.appendBytes(newarr, 0, newarr.length);
        BasicChip.logger.putHex(userData.toByteArray());
      }
    }
  }

  // 3 bytes, least significant first
  public static byte[] toLengthBytes(int x){
    // Example: 300 (0x12C) gives 2C 01 00; any bits above the low 24 are dropped.
    byte[] ret = new byte[3];
    ret[0] = (byte) x;
    ret[1] = (byte) (x >>> 8);
    ret[2] = (byte) (x >>> 16);
    return ret;
  }

  public static byte[] buildHeader(int dataLength) {
    byte[] dataLengthBytes = toLengthBytes(dataLength);

    ByteArrayBuffer header = new ByteArrayBuffer(0);
    header.appendByte(0x02);
    header.appendBytes(dataLengthBytes, 0, dataLengthBytes.length);
    header.appendBytes(suffixBytes, 0, suffixBytes.length);

    return header.toByteArray();
  }
  
}
