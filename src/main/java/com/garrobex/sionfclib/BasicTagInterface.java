package com.garrobex.sionfclib;

/** The reader side a tag talks to: it runs tasks, keeps the MIFARE key map and receives ids, NDEF and messages. */
public interface BasicTagInterface {
	// task codes used by the tags: 0 none, 4 write writeData from writeOffset, 9 stop reading

	void onTagData(byte[] data, int offset, int length);

	void clearMifareKeyMap();

	void loadMifareKeyAForSector(int sector, int keyIndex);

	void sendMsgToParent(String msg);

	int getCurrentTask();

	void startTask(int task);
}
