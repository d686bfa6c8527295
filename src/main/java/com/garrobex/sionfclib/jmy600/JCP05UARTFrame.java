/*
 * Builds and parses serial packets whose responses are laid out as [length high][length
 * low][address][command code][data][XOR checksum], where the length counts every byte before the
 * checksum. buildFrame fills a command from a code, an address and data, and toBytes serializes it
 * and appends the checksum. When receiving, getUartFrame has extractPacket take one packet off the
 * front of a shared buffer, leaving later bytes in place and dropping one byte at a time when the
 * length is impossible. It then has parse verify the checksum and processResponse copy the fields
 * into command.
 */
package com.garrobex.sionfclib.jmy600;

import android.util.Log;

import com.garrobex.sionfclib.BasicChip;
import com.garrobex.sionfclib.ByteArrayBuffer;

class JCP05UARTFrame {
	  public JCP05PCSCCommand command;
	  
	  public JCP05UARTFrame() {
	    command = new JCP05PCSCCommand();
	  }

	  //===========================
	  // serialization and parsing
	  //===========================
	  
	  // serialize command, calc checksum and return byte array, containing whole UART packet
	  // return null if it is not possible to generate data
	  public byte[] toBytes() {
	    if (command == null) {return null;}
	    
	    byte[] commandBytes = command.serialize();
	    byte[] result = new byte[commandBytes.length + 1];
	    System.arraycopy(commandBytes, 0, result, 0, commandBytes.length);
	    
	    result[commandBytes.length] = JCP05UARTFrame.calcChecksum(commandBytes);
	    
	    return result;
	  }
	   
	    
	  // Populate internal vars from the byte representation of uart response packet
	  // return false if pecket is not correct (false checksum, for example)
	  public boolean parse(byte[] uartResponse) {
	    // The input must hold at least one byte: the last byte is the received checksum and the
	    // rest is the body it covers.
	    byte[] cmdBodyResponse = new byte[uartResponse.length - 1];
	    System.arraycopy(uartResponse, 0, cmdBodyResponse, 0, uartResponse.length-1);
	    
	    int fcsCalc = JCP05UARTFrame.calcChecksum(cmdBodyResponse) & 0xFF;
	    
	    Log.d("NF2","parseUartPacket");
	    BasicChip.logger.putt("parseUartPacket\n");
	    
	    int fcsReceived = (uartResponse[uartResponse.length-1] & 0xFF);
	    
	    BasicChip.logger.putt("calcChecksum: %02X\n", fcsCalc);
	    
	    if (fcsCalc != fcsReceived) {
	      BasicChip.logger.putt("calcChecksum and received CHEck is wrong, stop processing packet\n");
	      Log.d("NF2","calcChecksum and received CHEck is wrong, stop processing packet!");
	      return false;
	    }
	    // This check follows the compare because a lone zero byte passes it: XOR over an empty
	    // body is 0.
	    if((uartResponse.length == 1)&&(fcsReceived==0)) {
	    	BasicChip.logger.putt("received CHEck is 00 stop!\n");
	    	Log.d("NF2"," received CHEck is 00 stop!");
		      return false;
	    }
	    this.processResponse(uartResponse);
	    return true;
	  }
	  
	  /**
	   * The address and code are cast to single bytes, so only their low 8 bits survive; for
	   * example 0x1FF becomes 0xFF.
	   */
	  public JCP05UARTFrame(
		      int commandCode,
		      int address,
		      byte[] data) {
		    command = new JCP05PCSCCommand();
		    command.commandCode = (byte) commandCode;
		    command.address = (byte) address;
		    command.setData(data);
		  } 
	  
	  /** XOR checksum over all bytes */    
	  public static final byte calcChecksum(byte[] bytes) {
		  byte Check=0; 
		  
		  // XOR of every byte, for example 00 ^ 04 ^ 01 ^ 20 = 25; a whole valid packet, checksum
		  // included, therefore XORs to 0.
		  for (int i = 0; i < bytes.length; i++){
			  Check = (byte) (Check ^ (bytes[i] & 0xFF)); 
		  }
		  return Check;

	  }
	  
	  /**
	   * The null check in toBytes can't trigger here, because the constructor always sets command.
	   */
	  public static final byte[] buildFrame (
		      int commandCode,
		      int address,
		      byte[] data) {
		    JCP05UARTFrame uartframe =
		        new JCP05UARTFrame(
		            commandCode,
		            address,
		            data
		        );
		    return uartframe.toBytes();
		  }
	  
	  /**
	   * Returns null when no whole packet is buffered and also when one fails parse; in the second
	   * case its bytes have already been taken out of the buffer.
	   */
	  public static JCP05UARTFrame getUartFrame(ByteArrayBuffer buffer) {
	    BasicChip.logger.putt("UARTFrame.getUartFrame\n");
	    Log.d("NF2","getUartFrame");
	    byte[] uartpacket = extractPacket(buffer);
	    if (uartpacket != null) {
	    	Log.d("NF2", "UART packet detected!");
	      BasicChip.logger.putt("UART packet detected!\n");
	      JCP05UARTFrame packet = new JCP05UARTFrame();
	      if (packet.parse(uartpacket)) {
	        Log.d("NF2", "UART packet detected!");
	        BasicChip.logger.putt("UART packet OK!\n");
	        return packet;
	      }
	    }
	    return null;
	  }

	  void processResponse(byte[] uartResponse) {
	    BasicChip.logger.putt("processStandardUARTResponse\n");       
	    Log.d("NF2","processStandardUARTResponse");
	    // The length is read big-endian from bytes 0 and 1; the data count L-4 removes the two
	    // length bytes, the address and the code. For example, L=6 copies bytes 4 and 5.
	    command.setLength(combineBytes(uartResponse[0],uartResponse[1]));
	    this.command.address = uartResponse[2];
		this.command.commandCode = (byte) (uartResponse[3]&0xFF);
	    
	    if (command.getLength()>4) {      
	      BasicChip.logger.putt("instructions detected, length = %d\n", command.getLength()-4);
	      Log.d("NF2","instructions detected, length = " + (command.getLength()-4));
	      command.data = new byte[command.getLength()-4];
	      System.arraycopy(uartResponse, 4, command.data, 0, command.getLength()-4);
	      BasicChip.logger.putHex(command.data);
	    }
	   
	    BasicChip.logger.putt("processStandardUARTResponse - OK\n");
	    Log.d("NF2","processStandardUARTResponse - OK");
	  }
	  
	  
	  private static byte[] extractPacket(ByteArrayBuffer buffer) {
	    BasicChip.logger.putt("createUARTPacket: %d\n", buffer.length());
	    Log.d("NF2","createUARTPacket");
	    
	    byte[] rawData = buffer.toByteArray();
	    byte[] nextFrame = null;
	    // With fewer than 5 bytes nothing is consumed, because the smallest accepted packet (L=4)
	    // is 5 bytes long.
	    if (rawData.length < 5) {
	      return null;
	    }
	    
	    // Example: buffer 00 04 01 20 25 gives L=4 and a 5-byte packet with address 01, code 20
	    // and no data.
	    int responseLengthShouldBe=combineBytes(rawData[0], rawData[1]);
	    if(responseLengthShouldBe>510 || responseLengthShouldBe<4) { // a bad length: drop its first byte, the next call looks from the byte after
	    	buffer.clear();
	    	buffer.appendBytes(rawData, 1, rawData.length - 1);
	    	return null;
	    }
	    
     	//all conditions are OK!
        if(rawData.length >= responseLengthShouldBe+1) {
        	  BasicChip.logger.putt("UART packet received. Length =%d\n", rawData.length);
        	  Log.d("NF2","UART packet responseLengthShouldBe =" + responseLengthShouldBe);
        	  // Bytes after the L+1 packet are copied out and pushed back after the clear, so a
        	  // following frame is not lost.
        	  if (rawData.length > responseLengthShouldBe+1) {
        	        //create buffer for length nexydata
        	        nextFrame = new byte[rawData.length - responseLengthShouldBe-1];
        	        System.arraycopy(rawData, responseLengthShouldBe+1, nextFrame, 0, rawData.length - (responseLengthShouldBe + 1) );
        	        BasicChip.logger.putt("rest of UART packet for next iteration (%d)\n", nextFrame.length);
        	        Log.d("NF2","est of UART packet for next iteration =" + nextFrame.length);
        	      }
        	  byte[] uartpacket = new byte[responseLengthShouldBe+1];
              System.arraycopy(rawData, 0, uartpacket, 0, uartpacket.length);
        	  buffer.clear();
        	  if (nextFrame != null) {
        	    	  buffer.appendBytes(nextFrame, 0, nextFrame.length);
        	      }
        	  return uartpacket;
              
              }
        
	    
	    // Reached when fewer than L+1 bytes are buffered; the buffer is left untouched to wait for
	    // the rest.
	    return null;
	  }
	  
	  /**
	   * Big-endian: (0x01, 0x02) gives 258. Masking each byte stops sign extension for bytes above
	   * 0x7F.
	   */
	  public static int combineBytes(byte firstByte,byte secondByte) {
		  return (firstByte&0xFF)<<8 | (secondByte&0xFF); 
	  }
	  
	}
