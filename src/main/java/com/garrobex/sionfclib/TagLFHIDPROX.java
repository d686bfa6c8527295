/*
 * Tag type 6, which passes its ID data through toHighBitLast to the tag interface and ignores
 * startPage.
 */
package com.garrobex.sionfclib;

class TagLFHIDPROX extends BasicTag {	

	TagLFHIDPROX(BasicTagInterface parent) {
		super(parent);
		tagType = 6;
	}
	

    @Override
    public void sendIdData(int startPage, byte[] data) { // Send ID data to callback layer
        byte[] dataWithHighBitLast = toHighBitLast(data);
        tagInterface.onTagData(dataWithHighBitLast, 0, dataWithHighBitLast.length);
    }
	
	
}
