/*
 * Runs one reader session and then one barcode session against scripted lines, printing what each
 * call returns. Each reader reply is queued before the call whose written frame releases it, while
 * the scanned code is pushed onto the line directly.
 */
package com.lorreVan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorreVan.Scan.BarcodeControll;

import iData95.serial.SerialPort;

/**
 * What an app does with the library: reads the reader's version and a Mifare card's serial
 * number, then one scanned code. The modules' replies are given through the stand-in in stubs/.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() {
		RfidControll rfid = new RfidControll();
		rfid.API_OpenComm();

		SerialPort.reply("/dev/ttyMT0", RfidControllTest.hex("AA 00 0E 00 52 45 41 44 45 52 20 56 31 2E 30 2E 33 4F BB"));
		byte[] version = new byte[13];
		int status = rfid.API_GetVersionNum(0, version);
		System.out.println("reader version: " + new String(version) + " (status " + status + ")");

		// Replies wait in a queue, so Request's frame releases the first and Anticoll's frame the
		// second; queue them in the same order as the calls.
		SerialPort.reply("/dev/ttyMT0", RfidControllTest.hex("AA 00 03 00 04 00 07 BB"));
		SerialPort.reply("/dev/ttyMT0", RfidControllTest.hex("AA 00 06 00 00 DE AD BE EF 24 BB"));
		byte[] atqa = new byte[2];
		byte[] flag = new byte[1];
		byte[] snr = new byte[4];
		if (rfid.API_MF_Request(0, 0x52, atqa) == 0 && rfid.API_MF_Anticoll(0, flag, snr) == 0) {
			System.out.printf("card serial number: %02X%02X%02X%02X%n", snr[0], snr[1], snr[2], snr[3]);
		}
		rfid.API_CloseComm();

		BarcodeControll barcode = new BarcodeControll();
		barcode.Barcode_open();
		barcode.Barcode_StarScan();
		// send needs no frame, so the code is already on the line before Barcode_Read is called.
		SerialPort.send("/dev/ttyMT3", "6901234567892".getBytes());
		System.out.println("scanned code: " + new String(barcode.Barcode_Read()));
		barcode.Barcode_StopScan();
		barcode.Barcode_Close();
	}
}
