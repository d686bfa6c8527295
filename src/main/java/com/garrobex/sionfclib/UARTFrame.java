package com.garrobex.sionfclib;

import java.util.Arrays;

public class UARTFrame {
  byte address;
  public PCSCCommand command;
  public short fcs;
  
  public UARTFrame() {
    command = new PCSCCommand();
  }

  //===========================
  // serialization and parsing
  //===========================
  
  // serialize command, calc FCS and return byte array, containing whole UART packet
  // return null if it is not possible to generate data
  public byte[] toBytes() {
    if (command == null) {return null;}
    
    byte[] commandBytes = command.serialize();
    byte[] result = new byte[commandBytes.length + 5];
    result[0] = 0x7E;
    result[1] = address;
    System.arraycopy(commandBytes, 0, result, 2, commandBytes.length);
    short fcs = UARTFrame.crc16(result,1,commandBytes.length + 1);
    result[commandBytes.length + 2] = (byte) ((fcs >> 8) & 0xFF);
    result[commandBytes.length + 3] = (byte) ((fcs        ) & 0xFF);
    result[commandBytes.length + 4] = 0x7E;
    
    return escape(result);
  }
  
  protected byte[] escape(byte[] data) {
    ByteArrayBuffer result = new ByteArrayBuffer(0);
    result.appendByte(data[0]);
    for (int i=1; i<data.length-1; i++) {
      if (data[i] == 0x7D) {
        result.appendByte(0x7D);
        result.appendByte(0x5D);
        BasicChip.logger.putt("updated 0x7D\n");
      } else if (data[i] == 0x7E) {
        result.appendByte(0x7D);
        result.appendByte(0x5E);
        BasicChip.logger.putt("updated 0x7E\n");
      } else {
        result.appendByte(data[i]);
      }
    }
    result.appendByte(data[data.length-1]);
    return result.toByteArray();
  }
    
  // Populate internal vars from the byte representation of uart response packet
  // return false if pecket is not correct (false FCS, for example)
  public boolean parse(byte[] uartResponseRaw) {
    
    byte[] uartResponse = unescape(uartResponseRaw);

    // the 2 bytes before the closing flag are the FCS
    int fcsReceived = ((uartResponse[uartResponse.length - 3] & 0xFF)<<8)
                      |(uartResponse[uartResponse.length - 2] & 0xFF);
    
    // calc FCS and compare
    int fcsCalc = UARTFrame.crc16(uartResponse, 1, uartResponse.length - 4) & 0xFFFF;
    
    BasicChip.logger.putt("parseUartPacket\n");
    BasicChip.logger.putt("calcFCS: %04X\n", fcsCalc);
    BasicChip.logger.putt("FCS: %04X\n", fcsReceived);
    
    if (fcsCalc != fcsReceived) {
      BasicChip.logger.putt("FCS is wrong, stop processing packet\n");
      return false;
    }
    address = (byte) (uartResponse[1] & 0xFF);
    fcs = (short) fcsReceived;
    this.processResponse(uartResponse);
    return true;
  }
  
  protected byte[] unescape(byte[] data) {
    ByteArrayBuffer result = new ByteArrayBuffer(0);
    result.appendByte(data[0]);

    for (int i=1; i<data.length-1; i++) {
      if ((data[i] == 0x7D) && (data[i+1] == 0x5E)) {
        BasicChip.logger.putt("updated 7D 5E\n");
        result.appendByte(0x7E);
        i++;
      } else if ((data[i] == 0x7D) && (data[i+1] == 0x5D)) {
        BasicChip.logger.putt("updated 7D 5D\n");
        result.appendByte(0x7D);
        i++;
      } else {
        result.appendByte(data[i]);
      }
    }
    result.appendByte(data[data.length-1]);
    return result.toByteArray();
  }
  
  public UARTFrame(
      int uartAddress,
      int instruction,
      int p1,
      int p2,
      int p3,
      byte[] data) {
    command = new PCSCCommand();

    address = (byte) uartAddress;
    command.instruction = (byte) instruction;
    command.p1 = (byte) p1;
    command.p2 = (byte) p2;
    command.p3 = (byte) p3;
    command.setData(data);
  } 
  
  /** Calculates the FCS over length bytes from start:
   * CRC-16 with reflected polynomial 0x8408,
   * initial value FFFFh and final XOR FFFFh.
   */
  public static short crc16(byte[] byteArray, int start, int length) {
    int crc = 0xffff;
    int polynome = 0x8408;

    for (int i = start; i < start + length; i++) {
      int temp = (byteArray[i] & 0x000000FF);
      for (int j = 0; j < 8; j++) {
        int dataBit = temp % 2;
        int crcBit = crc % 2;
        crc = crc >> 1;
        if (dataBit != crcBit) {
          crc = crc ^ polynome;
        }
        temp = temp >> 1; 
      }
    }
    return (short) (crc ^ 0xffff);
  }
  
  public static UARTFrame getUartFrame(ByteArrayBuffer buffer) {
    BasicChip.logger.putt("UARTFrame.getUartFrame\n");
    
    byte[] uartpacket = extractPacket(buffer);
    if (uartpacket != null) {
      BasicChip.logger.putt("UART packet detected!\n");
      UARTFrame packet = new UARTFrame();
      if (packet.parse(uartpacket)) {
        BasicChip.logger.putt("UART packet OK!\n");
        return packet;
      }
    }
    return null;
  }

  void processResponse(byte[] uartResponse) {
    BasicChip.logger.putt("processStandardUARTResponse\n");       
    
    // byte after the address is the command
    command.instruction = (byte) (uartResponse[2] & 0xFF);
    // short responses are kept raw
    if (uartResponse.length < 11) {
      command.rawResponse = uartResponse.clone();
      return;
    }
    int dataLength = ((uartResponse[6] & 0xFF)<<24)|((uartResponse[5] & 0xFF)<<16)|((uartResponse[4] & 0xFF)<<8)|(uartResponse[3] & 0xFF);
    // data sits between the 12 header bytes and the FCS with closing flag
    if (dataLength > uartResponse.length - 15) {
      BasicChip.logger.putt("data length %d exceeds packet, keep raw response\n", dataLength);
      command.rawResponse = uartResponse.clone();
      return;
    }
    command.setDataLength(dataLength);
    command.p1 = uartResponse[7]; 
    command.p2 = uartResponse[8]; 
    command.p3 = uartResponse[9];
    command.index = (short) (((uartResponse[11] & 0xFF)<<8)|(uartResponse[10] & 0xFF));
    
    // sometimes instructions will be sent
    if (command.getDataLength()>0) {
      BasicChip.logger.putt("instructions detected, length = %d\n", command.getDataLength());
      byte[] instructions = new byte[command.getDataLength()];
      System.arraycopy(uartResponse, 12, instructions, 0, command.getDataLength());
      command.setData(instructions);
      BasicChip.logger.putHex(instructions);
    }
    BasicChip.logger.putt("processStandardUARTResponse - OK\n");
  }
  
  public static final byte[] buildFrame (
      int uartAddress,
      int instruction,
      int p1,
      int p2,
      int p3,
      byte[] data) {
    UARTFrame uartframe =
        new UARTFrame(
            uartAddress,
            instruction,
            p1,
            p2,
            p3,
            data
        );
    return uartframe.toBytes();
  }
  
  private static int indexOfByte(byte character, byte[] buffer, int from) {
    for (int i=from; i < buffer.length; i++) {
      if (buffer[i] == character) {
        return i;
      }
    }
    return -1;
  }

  private static byte[] extractPacket(ByteArrayBuffer buffer) {
    BasicChip.logger.putt("createUARTPacket: %d\n", buffer.length());
    // frame is a byte array starting with 0x7E, ending at 0x7E
    byte[] uartpacket = null;
    
    int x7Eposition = indexOfByte((byte)0x7E, buffer.toByteArray(), 0);
    if (x7Eposition != -1) {
      BasicChip.logger.putt("start UART packet received at %d\n", x7Eposition);
      // we have the beginning
      
      // find the end
      int x7Eposition2 = indexOfByte((byte)0x7E, buffer.toByteArray(), x7Eposition + 1);
      if(x7Eposition2 != -1) {
        BasicChip.logger.putt("end UART packet received at %d\n", x7Eposition2);
        
        // keep data after this packet to push it back for the next iteration
        byte[] comxDataRest = null; 
        // if not at the very end
        if (x7Eposition2 < buffer.length() - 1) {
          int restLength = buffer.length() - x7Eposition2 - 1;
          comxDataRest = new byte[restLength];
          System.arraycopy(buffer.toByteArray(), x7Eposition2 + 1, comxDataRest, 0, buffer.length() - x7Eposition2 - 1);
          BasicChip.logger.putt("rest of UART packet for next iteration (%d)\n", restLength);
        }
        
        if (x7Eposition2 - x7Eposition > 1) { //something between
          BasicChip.logger.putt("seems correct UART packet received: %d\n", x7Eposition2 - x7Eposition + 1);
          //we have response
          uartpacket = new byte[x7Eposition2 - x7Eposition + 1];
          int i = x7Eposition;
          while (i <= x7Eposition2) {
            uartpacket[i-x7Eposition] = (byte)buffer.byteAt(i);
            i++;
          }
        } else {
          BasicChip.logger.putt("rest of previous UART packet found. skip it\n");
          comxDataRest = Arrays.copyOfRange(buffer.toByteArray(), x7Eposition2, buffer.length()); // its second flag may open the next frame
        }
        
        //clear buffer and push rest back
        buffer.clear();
        if (comxDataRest != null) {
        	buffer.appendBytes(comxDataRest, 0, comxDataRest.length);
        }
      } 
    }
    return uartpacket;
  }
  
}
