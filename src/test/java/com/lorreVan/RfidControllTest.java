/*
 * Drives each RfidControll call against the line at /dev/ttyMT0. A test queues the module's reply
 * with SerialPort.reply, makes the call, then checks the frame written with assertSent and the
 * bytes copied from the reply into the caller's arrays. The reply must be queued before the call,
 * because SerialPort releases a queued reply only when a frame is written. open() drains the
 * shared static line and starts a fresh session, and close() ends it. Arrays prefilled with 0x55
 * or 1 show which bytes a call overwrote.
 */
package com.lorreVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import iData95.serial.SerialPort;

/**
 * Each expected frame is worked out by hand from the comments in RfidControll: 0xAA, address,
 * length byte, command, payload, XOR of the address through the last payload byte, 0xBB. The
 * module's replies keep the layout the callers read: [2] length, [3] status, data from [4].
 */
@RunWith(RobolectricTestRunner.class)
public class RfidControllTest {
	/**
	 * SerialPort keeps one static line per path, and every test in the JVM shares it.
	 */
	private static final String RFID = "/dev/ttyMT0";
	/**
	 * The eight UID bytes XOR to 0xED, so an addressed frame's checksum is the unaddressed one XOR
	 * 0xED.
	 */
	private static final byte[] UID = hex("E0 04 01 00 12 34 56 78");
	/**
	 * The six 0xFF bytes cancel in pairs in the XOR, so a frame carrying this key has the checksum
	 * it would have without it.
	 */
	private static final byte[] KEY = hex("FF FF FF FF FF FF");
	/** Status 0 with one data byte 00, the reply a call that returns no data gets. */
	private static final byte[] STATUS_OK = hex("AA 00 02 00 00 02 BB");

	private RfidControll rfid;

	/**
	 * Runs of spaces count as one separator; hex("") throws NumberFormatException, because split
	 * returns one empty part.
	 */
	static byte[] hex(String s) {
		String[] parts = s.trim().split(" +");
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// The cast wraps values above 0x7F: "AA" parses to 170 and becomes -86.
			data[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return data;
	}

	/**
	 * sent() also empties the line, so each assertion sees only the frames written since the last
	 * drain; two frames from one call would be compared as one joined array.
	 */
	private static void assertSent(String frame) {
		assertArrayEquals(hex(frame), SerialPort.sent(RFID));
	}

	@Before
	public void open() {
		// Drops frames and I/O states left on the static line by earlier tests, so the assertions
		// here see only this test's output.
		SerialPort.sent(RFID);
		SerialPort.ioStates();
		rfid = new RfidControll();
		rfid.API_OpenComm();
	}

	@After
	public void close() {
		rfid.API_CloseComm();
	}

	@Test
	public void sessionPowersTheReaderAndItsThreadStoresReplies() {
		// API_OpenComm has given SetIoState exactly one value, 3; API_CloseComm below gives 4.
		assertArrayEquals(new int[] {3}, SerialPort.ioStates());
		// Only the reply thread can bring status 2 into the slot.
		SerialPort.reply(RFID, hex("AA 00 02 02 00 00 BB"));
		assertEquals(2, rfid.API_SetDeviceAddress(0, 5, new byte[1]));
		// Drops the frame just written, so the emptiness check below sees only writes made after
		// close.
		SerialPort.sent(RFID);

		rfid.API_CloseComm();
		assertArrayEquals(new int[] {4}, SerialPort.ioStates());
		// SerialPort.write records nothing on a closed port, so an empty sent() shows that the
		// port was closed.
		rfid.API_GetSerNum(0, new byte[9]);
		assertEquals(0, SerialPort.sent(RFID).length);
	}

	@Test
	public void setDeviceAddress() {
		// Length 02 counts the status and one data byte; the checksum 00^02^00^05 = 07 follows the
		// rule for sent frames.
		SerialPort.reply(RFID, hex("AA 00 02 00 05 07 BB"));
		byte[] buffer = new byte[1];
		assertEquals(0, rfid.API_SetDeviceAddress(0, 5, buffer));
		// Length 02 counts the command 80 and the address 05; the checksum is 00^02^80^05 = 87.
		assertSent("AA 00 02 80 05 87 BB");
		assertArrayEquals(hex("05"), buffer);

		// No reply this time: the last one is not read again as a success.
		buffer[0] = 0;
		// Nothing is queued, so this write releases no reply and read() finds the line empty; the
		// test expects status 1 with buffer still 0.
		assertEquals(1, rfid.API_SetDeviceAddress(0, 6, buffer));
		assertArrayEquals(hex("00"), buffer);
	}

	@Test
	public void setAndGetSerialNumber() {
		SerialPort.reply(RFID, hex("AA 00 02 00 5A 58 BB"));
		byte[] buffer = new byte[1];
		assertEquals(0, rfid.API_SetSerNum(0, hex("01 02 03 04 05 06 07 08"), buffer));
		// Length 09 is the command plus eight serial bytes; the XOR runs 00^09^82 = 8B, then
		// through 01 to 08 to reach 83.
		assertSent("AA 00 09 82 01 02 03 04 05 06 07 08 83 BB");
		assertArrayEquals(hex("5A"), buffer);

		SerialPort.reply(RFID, hex("AA 00 0A 00 00 01 02 03 04 05 06 07 08 02 BB"));
		byte[] serial = new byte[9];
		// All nine reply bytes from [4], the leading 00 included, fill the 9-byte array.
		assertEquals(0, rfid.API_GetSerNum(0, serial));
		assertSent("AA 00 01 83 82 BB");
		assertArrayEquals(hex("00 01 02 03 04 05 06 07 08"), serial);
	}

	@Test
	public void writeAndReadUserInfo() {
		SerialPort.reply(RFID, STATUS_OK);
		byte[] buffer = new byte[1];
		// Block 1 and count 3 come before the data, so the length is 06 = command + 2 + 3.
		assertEquals(0, rfid.API_WriteUserInfo(0, 1, 3, hex("41 42 43"), buffer));
		assertSent("AA 00 06 84 01 03 41 42 43 C0 BB");

		SerialPort.reply(RFID, hex("AA 00 04 00 41 42 43 44 BB"));
		byte[] info = new byte[3];
		assertEquals(0, rfid.API_ReadUserInfo(0, 1, 3, info));
		assertSent("AA 00 03 85 01 03 84 BB");
		assertArrayEquals(hex("41 42 43"), info);
	}

	@Test
	public void getVersionNum() {
		SerialPort.reply(RFID, hex("AA 00 0E 00 52 45 41 44 45 52 20 56 31 2E 30 2E 33 4F BB"));
		byte[] version = new byte[13];
		// Reply length 0E = 14 is the status plus the 13 bytes that fill version.
		assertEquals(0, rfid.API_GetVersionNum(0, version));
		assertSent("AA 00 01 86 87 BB");
		assertEquals("READER V1.0.3", new String(version));
	}

	@Test
	public void mifareFindSelectAndHalt() {
		SerialPort.reply(RFID, hex("AA 00 03 00 04 00 07 BB"));
		byte[] atqa = new byte[2];
		// 0x52 goes out unchanged as the only payload byte, and the two reply bytes after the
		// status become atqa.
		assertEquals(0, rfid.API_MF_Request(0, 0x52, atqa));
		assertSent("AA 00 02 03 52 53 BB");
		assertArrayEquals(hex("04 00"), atqa);

		SerialPort.reply(RFID, hex("AA 00 06 00 00 DE AD BE EF 24 BB"));
		// flag starts at 1, so the assertion below proves the reply's 00 at [4] was written into
		// it; the next four bytes go to uid.
		byte[] flag = {1};
		byte[] uid = new byte[4];
		assertEquals(0, rfid.API_MF_Anticoll(0, flag, uid));
		assertSent("AA 00 01 04 05 BB");
		assertArrayEquals(hex("00"), flag);
		assertArrayEquals(hex("DE AD BE EF"), uid);

		SerialPort.reply(RFID, hex("AA 00 05 00 08 00 00 00 0D BB"));
		byte[] sak = new byte[4];
		// The anticollision UID is sent back as the payload: 00^05^05 = 00, then DE^AD^BE^EF = 22.
		assertEquals(0, rfid.API_MF_Select(0, uid, sak));
		assertSent("AA 00 05 05 DE AD BE EF 22 BB");
		assertArrayEquals(hex("08 00 00 00"), sak);

		SerialPort.reply(RFID, hex("AA 00 06 00 00 DE AD BE EF 24 BB"));
		flag[0] = 1;
		byte[] snr = new byte[4];
		assertEquals(0, rfid.API_MF_GET_SNR(0, 0x26, 0, flag, snr));
		// Here 00^03^25^26^00 cancels to a checksum of 00.
		assertSent("AA 00 03 25 26 00 00 BB");
		assertArrayEquals(hex("00"), flag);
		assertArrayEquals(hex("DE AD BE EF"), snr);

		SerialPort.reply(RFID, hex("AA 00 01 00 01 BB"));
		assertEquals(0, rfid.API_MF_Halt(0));
		assertSent("AA 00 01 06 07 BB");
	}

	@Test
	public void mifareReadAndWriteBlock() {
		SerialPort.reply(RFID, hex("AA 00 15 00 DE AD BE EF 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 37 BB"));
		// Cloned because the reply overwrites the array: the four card bytes replace the first
		// four key bytes, and the last two stay FF.
		byte[] snr = KEY.clone();
		byte[] block = new byte[16];
		assertEquals(0, rfid.API_MF_Read(0, 0, 4, 1, snr, block));
		// The frame puts the fourth argument, 1, before the third, 4; with the key cancelled,
		// 00^0A^20^00^01^04 = 2F.
		assertSent("AA 00 0A 20 00 01 04 FF FF FF FF FF FF 2F BB");
		assertArrayEquals(hex("DE AD BE EF FF FF"), snr);
		// Reply length 0x15 = 21 is the status, the four card bytes and this 16-byte block.
		assertArrayEquals(hex("00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F"), block);

		SerialPort.reply(RFID, hex("AA 00 05 00 DE AD BE EF 27 BB"));
		byte[] data = hex("10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F");
		assertEquals(0, rfid.API_MF_Write(0, 0, 4, 1, KEY, data));
		assertSent("AA 00 1A 21 00 01 04 FF FF FF FF FF FF"
				+ " 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F 3E BB");
		// The reply's four bytes overwrite the first four bytes of the data argument, and the
		// other twelve bytes stay as they were.
		assertArrayEquals(hex("DE AD BE EF 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F"), data);
	}

	@Test
	public void mifareValueBlock() {
		SerialPort.reply(RFID, hex("AA 00 05 00 64 00 00 00 61 BB"));
		byte[] buffer = new byte[4];
		// Length 0D = 13 is the command, 2 bytes, 6 key bytes and 4 value bytes; the key cancels,
		// so 0D^22^00^01^64 = 4A.
		assertEquals(0, rfid.API_MF_InitVal(0, 0, 1, KEY, hex("64 00 00 00"), buffer));
		assertSent("AA 00 0D 22 00 01 FF FF FF FF FF FF 64 00 00 00 4A BB");
		assertArrayEquals(hex("64 00 00 00"), buffer);

		SerialPort.reply(RFID, hex("AA 00 09 00 DE AD BE EF 5A 00 00 00 71 BB"));
		byte[] result = new byte[4];
		// The card's four bytes go to buffer and the value after them goes to result; the test
		// data keeps 0x64 - 0x0A = 0x5A in the first byte.
		assertEquals(0, rfid.API_MF_Dec(0, 0, 1, KEY, hex("0A 00 00 00"), result, buffer));
		assertSent("AA 00 0D 23 00 01 FF FF FF FF FF FF 0A 00 00 00 25 BB");
		assertArrayEquals(hex("DE AD BE EF"), buffer);
		assertArrayEquals(hex("5A 00 00 00"), result);

		SerialPort.reply(RFID, hex("AA 00 09 00 DE AD BE EF 6E 00 00 00 45 BB"));
		// Same layout as Dec; the data keeps 0x5A + 0x14 = 0x6E.
		assertEquals(0, rfid.API_MF_Inc(0, 0, 1, KEY, hex("14 00 00 00"), result, buffer));
		assertSent("AA 00 0D 24 00 01 FF FF FF FF FF FF 14 00 00 00 3C BB");
		assertArrayEquals(hex("6E 00 00 00"), result);
	}

	@Test
	public void iso15693InventoryWithAndWithoutMask() {
		SerialPort.reply(RFID, hex("AA 00 0C 00 01 00 00 E0 04 01 00 12 34 56 78 E0 BB"));
		byte[] count = new byte[1];
		byte[] cards = new byte[20];
		// An empty mask with mask length 0 adds no bytes, so the length is 04: the command, 06, 00
		// and 00.
		assertEquals(0, rfid.API_ISO15693_Inventory(0, 0x06, 0, 0, new byte[0], count, cards));
		assertSent("AA 00 04 10 06 00 00 12 BB");
		assertEquals(1, count[0]);
		// Reply byte [4] = 01 is the count; the ten bytes after it fill the start of cards, and
		// the other ten stay 0.
		assertArrayEquals(hex("00 00 E0 04 01 00 12 34 56 78 00 00 00 00 00 00 00 00 00 00"), cards);

		SerialPort.reply(RFID, STATUS_OK);
		// The two mask bytes follow the mask length 2; STATUS_OK's 00 overwrites the count 1 left
		// by the first call.
		assertEquals(0, rfid.API_ISO15693_Inventory(0, 0x06, 0, 2, hex("11 22"), count, cards));
		assertSent("AA 00 06 10 06 00 02 11 22 21 BB");
		assertEquals(0, count[0]);
	}

	@Test
	public void iso15693ReadWriteAndLockBlock() {
		SerialPort.reply(RFID, hex("AA 00 06 00 00 11 22 33 44 42 BB"));
		byte[] length = new byte[1];
		byte[] block = new byte[4];
		assertEquals(0, rfid.API_ISO15693_Read(0, 0x02, 0, 1, null, length, block));
		assertSent("AA 00 04 11 02 00 01 16 BB");
		// The 00 at reply [4] is not copied: block gets the four bytes after it, and length[0] is
		// 4 although no reply byte holds 4.
		assertEquals(4, length[0]);
		assertArrayEquals(hex("11 22 33 44"), block);

		SerialPort.reply(RFID, hex("AA 00 01 00 01 BB"));
		assertEquals(0, rfid.API_ISO15693_Write(0, 0x02, 0, 1, null, hex("11 22 33 44")));
		assertSent("AA 00 08 12 02 00 01 11 22 33 44 5D BB");

		SerialPort.reply(RFID, STATUS_OK);
		assertEquals(0, rfid.API_ISO15693_Lock(0, 0x02, 0, null, new byte[1]));
		assertSent("AA 00 03 13 02 00 12 BB");
	}

	@Test
	public void iso15693CardState() {
		SerialPort.reply(RFID, STATUS_OK);
		// The frame carries 0x22 ahead of the UID although the call takes no flag; 0A^14^22 = 3C,
		// and XOR the UID's ED gives D1.
		assertEquals(0, rfid.API_ISO15693_StayQuiet(0, UID, new byte[1]));
		assertSent("AA 00 0A 14 22 E0 04 01 00 12 34 56 78 D1 BB");
		SerialPort.reply(RFID, STATUS_OK);
		// Only the command differs, 15 against 14, so the checksum becomes D1^01 = D0.
		assertEquals(0, rfid.API_ISO15693_Select(0, UID, new byte[1]));
		assertSent("AA 00 0A 15 22 E0 04 01 00 12 34 56 78 D0 BB");
		SerialPort.reply(RFID, STATUS_OK);
		assertEquals(0, rfid.API_ISO15693_ResetToReady(0, 0x02, null, new byte[1]));
		assertSent("AA 00 02 16 02 16 BB");
	}

	@Test
	public void iso15693AfiAndDsfid() {
		SerialPort.reply(RFID, STATUS_OK);
		// The AFI value follows the flag: 00^03^17^02^07 = 11.
		assertEquals(0, rfid.API_ISO15693_WriteAFI(0, 0x02, 0x07, null, new byte[1]));
		assertSent("AA 00 03 17 02 07 11 BB");
		SerialPort.reply(RFID, STATUS_OK);
		assertEquals(0, rfid.API_ISO15693_LockAFI(0, 0x02, null, new byte[1]));
		assertSent("AA 00 02 18 02 18 BB");
		SerialPort.reply(RFID, STATUS_OK);
		assertEquals(0, rfid.API_ISO15693_WriteDSFID(0, 0x02, 0x01, null, new byte[1]));
		assertSent("AA 00 03 19 02 01 19 BB");
		SerialPort.reply(RFID, STATUS_OK);
		assertEquals(0, rfid.API_ISO15693_LockDSFID(0, 0x02, null, new byte[1]));
		assertSent("AA 00 02 1A 02 1A BB");
	}

	@Test
	public void iso15693CardInformation() {
		SerialPort.reply(RFID, hex("AA 00 0F 00 0F E0 04 01 00 12 34 56 78 00 00 1B 03 01 F4 BB"));
		byte[] info = new byte[16];
		// info gets the fourteen bytes after the status (reply length 0F = 15), and its last two
		// bytes stay 0.
		assertEquals(0, rfid.API_ISO15693_GetSysInfo(0, 0x02, null, info));
		assertSent("AA 00 02 1B 02 1B BB");
		assertArrayEquals(hex("0F E0 04 01 00 12 34 56 78 00 00 1B 03 01 00 00"), info);

		SerialPort.reply(RFID, hex("AA 00 07 00 00 00 01 00 00 01 07 BB"));
		// flags starts at 1, so the change to the reply's 00 shows; length[0] is 5, and security
		// gets the five bytes after that 00.
		byte[] flags = {1};
		byte[] length = new byte[1];
		byte[] security = new byte[5];
		assertEquals(0, rfid.API_ISO15693_GetMulSecurity(0, 0x02, 0, 4, null, flags, length, security));
		assertSent("AA 00 04 1C 02 00 04 1E BB");
		assertEquals(0, flags[0]);
		assertEquals(5, length[0]);
		assertArrayEquals(hex("00 01 00 00 01"), security);
	}

	@Test
	public void iso15693RawCommand() {
		SerialPort.reply(RFID, hex("AA 00 06 00 00 0F E0 04 01 EC BB"));
		byte[] length = new byte[1];
		byte[] answer = new byte[5];
		// The count 3 goes out ahead of the command bytes; unlike in Read, answer keeps the 00 at
		// [4], giving five bytes and length 5.
		assertEquals(0, rfid.API_ISO15693_TransCmd(0, hex("26 01 00"), 3, length, answer));
		assertSent("AA 00 05 1D 03 26 01 00 3C BB");
		assertEquals(5, length[0]);
		assertArrayEquals(hex("00 0F E0 04 01"), answer);
	}

	@Test
	public void nonzeroStatusIsReturnedWithItsFailureCopy() {
		// A status of 0x80 or above comes back negative; VersionNum is left as it was.
		SerialPort.reply(RFID, hex("AA 00 02 83 00 81 BB"));
		// The 0x55 fill shows any byte the failed call wrote.
		byte[] version = hex("55 55 55 55 55 55 55 55 55 55 55 55 55");
		// 0x83 is 131, and as a signed byte 131 - 256 = -125.
		assertEquals(-125, rfid.API_GetVersionNum(0, version));
		assertArrayEquals(hex("55 55 55 55 55 55 55 55 55 55 55 55 55"), version);

		// Only buffer[0] gets reply byte 4.
		SerialPort.reply(RFID, hex("AA 00 02 02 0E 0E BB"));
		byte[] serial = hex("55 55 55 55 55 55 55 55 55");
		assertEquals(2, rfid.API_GetSerNum(0, serial));
		assertArrayEquals(hex("0E 55 55 55 55 55 55 55 55"), serial);
	}

	@Test
	public void iso15693AddressedFormsCarryTheUid() {
		// No replies are queued, so return values go unchecked and only the frames matter. Each
		// checksum is the unaddressed one XOR ED, e.g. ResetToReady: 00^0A^16^22 = 3E, and 3E^ED =
		// D3.
		byte[] buffer = new byte[1];
		rfid.API_ISO15693_Read(0, 0x22, 0, 1, UID, new byte[1], buffer);
		assertSent("AA 00 0C 11 22 00 01 E0 04 01 00 12 34 56 78 D3 BB");
		rfid.API_ISO15693_Write(0, 0x22, 0, 1, UID, hex("11 22 33 44"));
		// Length 0x10 = 16: the command, the flag, 00 01, eight UID bytes and four data bytes.
		assertSent("AA 00 10 12 22 00 01 E0 04 01 00 12 34 56 78 11 22 33 44 88 BB");
		rfid.API_ISO15693_Lock(0, 0x22, 0, UID, buffer);
		assertSent("AA 00 0B 13 22 00 E0 04 01 00 12 34 56 78 D7 BB");
		rfid.API_ISO15693_ResetToReady(0, 0x22, UID, buffer);
		assertSent("AA 00 0A 16 22 E0 04 01 00 12 34 56 78 D3 BB");
		rfid.API_ISO15693_WriteAFI(0, 0x22, 0x07, UID, buffer);
		assertSent("AA 00 0B 17 22 07 E0 04 01 00 12 34 56 78 D4 BB");
		rfid.API_ISO15693_LockAFI(0, 0x22, UID, buffer);
		assertSent("AA 00 0A 18 22 E0 04 01 00 12 34 56 78 DD BB");
		rfid.API_ISO15693_WriteDSFID(0, 0x22, 0x01, UID, buffer);
		assertSent("AA 00 0B 19 22 01 E0 04 01 00 12 34 56 78 DC BB");
		rfid.API_ISO15693_LockDSFID(0, 0x22, UID, buffer);
		assertSent("AA 00 0A 1A 22 E0 04 01 00 12 34 56 78 DF BB");
		rfid.API_ISO15693_GetSysInfo(0, 0x22, UID, buffer);
		assertSent("AA 00 0A 1B 22 E0 04 01 00 12 34 56 78 DE BB");
		rfid.API_ISO15693_GetMulSecurity(0, 0x22, 0, 4, UID, new byte[1], new byte[1], buffer);
		assertSent("AA 00 0C 1C 22 00 04 E0 04 01 00 12 34 56 78 DB BB");
	}
}
