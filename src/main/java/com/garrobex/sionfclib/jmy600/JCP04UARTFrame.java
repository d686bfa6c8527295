/*
 * Builds and parses serial packets for a protocol where the first byte gives the length and the
 * last byte is an XOR checksum. When sending, toBytes serializes command and appends the checksum.
 * When receiving, getUartFrame has extractPacket take one packet off the front of a shared receive
 * buffer, leaving any later bytes in the buffer for the next call. It then has parse check the
 * checksum and processResponse copy the length, command code and data into command. The length
 * byte counts every byte before the checksum, itself included, so a packet is that value plus one
 * bytes long.
 */
package com.garrobex.sionfclib.jmy600;

import android.util.Log;

import com.garrobex.sionfclib.BasicChip;
import com.garrobex.sionfclib.ByteArrayBuffer;

class JCP04UARTFrame {
	  public JCP04PCSCCommand command;
	  
	  public JCP04UARTFrame() {
	    command = new JCP04PCSCCommand();
	  }

	  //===========================
	  // serialization and parsing
	  //===========================
	  
	  // serialize command, calc checksum and return byte array, containing whole UART packet
	  // return null if it is not possible to generate data
	  public byte[] toBytes() {
	    if (command == null) {return null;}
	    
	    byte[] commandBytes = command.serialize();
	    // One extra slot holds the checksum, which covers only the serialized command bytes.
	    byte[] result = new byte[commandBytes.length + 1];
	    System.arraycopy(commandBytes, 0, result, 0, commandBytes.length);
	    
	    result[commandBytes.length] = JCP04UARTFrame.calcChecksum(commandBytes);
	    
	    return result;
	  }
	   
	    
	  // Populate internal vars from the byte representation of uart response packet
	  // return false if pecket is not correct (false checksum, for example)
	  public boolean parse(byte[] uartResponse) {
	    // The input must hold at least one byte: the last byte is the received checksum and the
	    // rest is the body it covers.
	    byte[] cmdBodyResponse = new byte[uartResponse.length - 1];
	    System.arraycopy(uartResponse, 0, cmdBodyResponse, 0, uartResponse.length-1);
	    
	    int fcsCalc = JCP04UARTFrame.calcChecksum(cmdBodyResponse) & 0xFF;
	    
	    Log.d("NF2","parseUartPacket");
	    BasicChip.logger.putt("parseUartPacket\n");
	    
	    int fcsReceived = (uartResponse[uartResponse.length-1] & 0xFF);
	    
	    BasicChip.logger.putt("calcChecksum: %02X\n", fcsCalc);
	    
	    if (fcsCalc != fcsReceived) {
	      BasicChip.logger.putt("calcChecksum and received CHEck is wrong, stop processing packet\n");
	      Log.d("NF2","calcChecksum and received CHEck is wrong, stop processing packet!");
	      return false;
	    }
	    // This check follows the compare because a lone zero byte passes the compare: its body is
	    // empty, and XOR over no bytes is 0.
	    if((uartResponse.length == 1)&&(fcsReceived==0)) {
	    	BasicChip.logger.putt("received CHEck is 00 stop!\n");
	    	Log.d("NF2"," received CHEck is 00 stop!");
		      return false;
	    }
	    this.processResponse(uartResponse);
	    return true;
	  }

	  /** XOR checksum over all bytes */    
	  public static final byte calcChecksum(byte[] bytes) {
		  byte Check=0; 
		  
		  // XOR of every byte, for example 03 ^ 10 ^ AA = B9; so a whole valid packet, checksum
		  // included, XORs to 0.
		  for (int i = 0; i < bytes.length; i++){
			  Check = (byte) (Check ^ (bytes[i] & 0xFF)); 
		  }
		  return Check;

	  }
	  
	  /**
	   * Returns null when no whole packet is buffered and also when one fails parse; in the second
	   * case its bytes have already been taken out of the buffer.
	   */
	  public static JCP04UARTFrame getUartFrame(ByteArrayBuffer buffer) {
	    BasicChip.logger.putt("UARTFrame.getUartFrame\n");
	    Log.d("NF2","getUartFrame");
	    byte[] uartpacket = extractPacket(buffer);
	    if (uartpacket != null) {
	    	Log.d("NF2", "UART packet detected!");
	      BasicChip.logger.putt("UART packet detected!\n");
	      JCP04UARTFrame packet = new JCP04UARTFrame();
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
	    // The response layout is [L][code][L-2 data bytes][checksum], so subtracting 2 removes the
	    // length byte and the code from the data count.
	    command.setLength(uartResponse[0] & 0xFF);
	    command.commandCode = (byte) (uartResponse[1] & 0xFF);
	    
	    if (command.getLength()>2) {      
	      BasicChip.logger.putt("instructions detected, length = %d\n", command.getLength()-2);
	      Log.d("NF2","instructions detected, length = " + (command.getLength()-2));
	      command.data = new byte[command.getLength()-2];
	      System.arraycopy(uartResponse, 2, command.data, 0, command.getLength()-2);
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
	    // With fewer than 3 bytes the method returns without changing the buffer, so more input
	    // can be appended and tried again.
	    if (rawData.length < 3) {
	      return null;
	    }
	    
	    int responseLengthShouldBe=(rawData[0] & 0xFF);
	    // A length of 0 or above 252 can't start a packet, so the else branch drops that byte to
	    // resync.
	    if((responseLengthShouldBe<=252)&&(responseLengthShouldBe!=0)) {
	    	//all conditions are OK!
	        if(rawData.length >= responseLengthShouldBe+1) {
	        	  BasicChip.logger.putt("UART packet received. Length =%d\n", rawData.length);
	        	  Log.d("NF2","UART packet responseLengthShouldBe =" + responseLengthShouldBe);
	        	  // Bytes after the L+1 packet belong to the next frame and are pushed back after
	        	  // the clear. Example: buffer 03 10 AA B9 07 gives L=3, packet 03 10 AA B9, and
	        	  // 07 is left for the next call.
	        	  if (rawData.length > responseLengthShouldBe+1) {
	        	        //create buffer for length nexydata
	        	        nextFrame = new byte[rawData.length - responseLengthShouldBe-1];
	        	        System.arraycopy(rawData, responseLengthShouldBe+1, nextFrame, 0, rawData.length - (responseLengthShouldBe + 1) );
	        	        BasicChip.logger.putt("rest of UART packet for next iteration (%d)\n", nextFrame.length);
	        	        Log.d("NF2","est of UART packet for next iteration =" + nextFrame.length);
	        	      }
	        	  byte[] uartpacket = new byte[responseLengthShouldBe+1];
	              System.arraycopy(rawData, 0, uartpacket, 0, uartpacket.length);
	              BasicChip.logger.putHex(uartpacket);
	        	  buffer.clear();
	        	  if (nextFrame != null) {
	        	    	  buffer.appendBytes(nextFrame, 0, nextFrame.length);
	        	      }
	        	  return uartpacket;
	              
	              }
	        
	    } else { // a bad length byte: drop it, the next call looks from the byte after
	    	buffer.clear();
	    	buffer.appendBytes(rawData, 1, rawData.length - 1);
	    }
	    // Also reached when fewer than L+1 bytes are buffered; the buffer then stays as it is
	    // until the rest arrives.
	    return null;
	  }
	}
