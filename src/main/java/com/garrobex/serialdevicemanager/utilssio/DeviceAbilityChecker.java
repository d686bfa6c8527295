/*
 * Answers, from a model name, which tag operations a reader supports, by OR-ing model tests from
 * ScannerHandler, so a method returns true as soon as one test matches. Adding a model to a
 * capability means adding one more test to that chain. The lists differ per capability: DX1 is the
 * only model for NDX writing, while the UHF and HF Scanfob tests each appear in four of the six
 * lists.
 */
package com.garrobex.serialdevicemanager.utilssio;

import com.garrobex.scanners.ScannerHandler;

public class DeviceAbilityChecker {
	public static boolean isDeviceCanReadUD(String modelName)
	{
		return ScannerHandler.isDeviceScanfobUHF(modelName)||ScannerHandler.isDeviceScanfobHF(modelName)
				||ScannerHandler.isDeviceDX1(modelName)
		;
	}
	public static boolean isDeviceCanWriteUD(String modelName)
	{
		return ScannerHandler.isDeviceScanfobUHF(modelName)||ScannerHandler.isDeviceScanfobHF(modelName)||
				ScannerHandler.isDeviceU1862(modelName)
				||ScannerHandler.isDeviceRS4(modelName)
				||ScannerHandler.isDeviceDX1(modelName)
				||ScannerHandler.isDeviceNF2(modelName)
				||ScannerHandler.isDeviceNF4(modelName)
		;
	}
	public static boolean isDeviceCanWritEPC(String modelName)
	{
		return ScannerHandler.isDeviceScanfobUHF(modelName)||ScannerHandler.isDeviceU1862(modelName)
				||ScannerHandler.isDeviceScanfobQID(modelName)
				||ScannerHandler.isDeviceEUA(modelName)
				;
	}
	public static boolean isDeviceCanWritAFI(String modelName)
	{
		return ScannerHandler.isDeviceScanfobHF(modelName)||
				ScannerHandler.isDeviceNF4(modelName)
		;
	}
	public static boolean isDeviceCanWriteNDEF(String modelName)
	{
		return ScannerHandler.isDeviceScanfobUHF(modelName)||ScannerHandler.isDeviceScanfobHF(modelName)
				||ScannerHandler.isDeviceRS4(modelName)
				||ScannerHandler.isDeviceNF2(modelName)
				||ScannerHandler.isDeviceNF4(modelName)
		;
	}
	public static boolean isDeviceCanWriteNDX(String modelName)
	{
		return (ScannerHandler.isDeviceDX1(modelName));
	}

}
