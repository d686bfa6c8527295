/*
 * Tag type 5, which passes its ID data through toHighBitLast to the tag interface and ignores
 * startPage.
 */
package com.garrobex.sionfclib;

class TagICLASSH10301 extends BasicTag {
	
	TagICLASSH10301(BasicTagInterface parent){
		super(parent);
		tagType = 5;
	}
	
	@Override
	public void sendIdData(int startPage, byte[] data) { // Send ID data to callback layer
        byte[] dataWithHighBitLast = toHighBitLast(data);
        tagInterface.onTagData(dataWithHighBitLast, 0, dataWithHighBitLast.length);
    }
}
