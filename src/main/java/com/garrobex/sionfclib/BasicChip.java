package com.garrobex.sionfclib;

import com.garrobex.loggerlib.Logger;

/** Base of the reader chips: the library's log and the tags it creates by tag-type code. */
public abstract class BasicChip {
	public static final Logger log = new Logger();
	public static final Logger logger = log; // the same log under its other name

	/** Creates the tag for a tag-type code (1 Mifare 1K, 3 Ultralight, 4 ISO 15693, 5 iCLASS, 6 HID Prox), else null. */
	public static BasicTag createTag(int tagType, BasicTagInterface parent) {
		switch (tagType) {
		case 1:
			return new TagMifare1k(parent);
		case 3:
			return new TagMifareUltralight(parent);
		case 4:
			return new TagISO15693(parent);
		case 5:
			return new TagICLASSH10301(parent);
		case 6:
			return new TagLFHIDPROX(parent);
		default:
			return null;
		}
	}
}
