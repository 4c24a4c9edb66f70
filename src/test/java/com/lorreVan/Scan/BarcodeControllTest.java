/*
 * Checks the SetIoState values that open, close and the scan calls give, and the bytes written to
 * and read from /dev/ttyMT3. ioStates() and sent() are drained first because both keep values from
 * earlier calls.
 */
package com.lorreVan.Scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import iData95.serial.SerialPort;

public class BarcodeControllTest {
	private static final String SCAN = "/dev/ttyMT3";

	@Test
	public void openPowersTheEngineWithTriggerHighAndCloseTurnsItOff() {
		SerialPort.ioStates();
		BarcodeControll barcode = new BarcodeControll();
		barcode.Barcode_open();
		assertArrayEquals(new int[] {5, 17}, SerialPort.ioStates());
		barcode.Barcode_Close();
		assertArrayEquals(new int[] {6, 18}, SerialPort.ioStates());
		// read() on a closed port gives an empty array, so this code is not returned.
		SerialPort.send(SCAN, "6901234567892\r\n".getBytes());
		assertEquals(0, barcode.Barcode_Read().length);
	}

	@Test
	public void scanPullsTheTriggerAndReadsTheCode() {
		BarcodeControll barcode = new BarcodeControll();
		barcode.Barcode_open();
		SerialPort.ioStates();
		barcode.Barcode_StarScan();
		assertArrayEquals(new int[] {18}, SerialPort.ioStates());
		SerialPort.send(SCAN, "6901234567892\r\n".getBytes());
		assertEquals("6901234567892\r\n", new String(barcode.Barcode_Read()));
		barcode.Barcode_StopScan();
		// StopScan gives 17, the second value open gave, and StarScan gave 18, the second value
		// close gives.
		assertArrayEquals(new int[] {17}, SerialPort.ioStates());
		barcode.Barcode_Close();
	}

	@Test
	public void commandIsWrittenAndItsAnswerRead() {
		BarcodeControll barcode = new BarcodeControll();
		barcode.Barcode_open();
		SerialPort.sent(SCAN);
		// The command's write releases the queued 0x06, which comes back from Barcode_Read.
		SerialPort.reply(SCAN, new byte[] {0x06});
		byte[] command = {0x16, 0x4D, 0x0D, 0x2E};
		barcode.Barcode_Write(command);
		assertArrayEquals(command, SerialPort.sent(SCAN));
		assertArrayEquals(new byte[] {0x06}, barcode.Barcode_Read());
		barcode.Barcode_Close();
	}
}
