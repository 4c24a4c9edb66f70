/*
 * Drives a card reader over a serial port by sending a request and then waiting a fixed time for
 * the reply. Each public API_ method puts its slot index in commflag, empties that slot, builds a
 * frame, writes it, sleeps, and then decodes whatever reply sits in the slot. A background thread
 * started by API_OpenComm polls the port every 100 ms and stores each chunk it reads in the slot
 * commflag names at that moment, so replies reach callers only through this shared field and
 * array. Every frame has the same layout: 0xAA, device address, a length byte counting the command
 * byte and its parameters, the command, the parameters, an XOR checksum of every byte from the
 * address through the last parameter, and 0xBB. API_OpenComm must run before any other call, and
 * calls must not overlap, because a second call would move commflag while the first is still
 * waiting; each returns 0 on success and otherwise the reply's status byte.
 */
package com.lorreVan;

import android.annotation.SuppressLint;
import android.util.Log;

import iData95.serial.SerialPort;

import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class RfidControll {
	/**
	 * Shared by both threads: the calling thread writes frames through it and the reader thread
	 * reads replies. It is opened in API_OpenComm and closed in API_CloseComm.
	 */
	private SerialPort mSerialPort = new  SerialPort();
	
	/**
	 * Written by API_OpenComm and API_CloseComm and read by the reader loop, so it is volatile to
	 * make the change visible across threads. The loop tests it only between 100 ms polls, so the
	 * thread ends at most one poll after API_CloseComm.
	 */
	private volatile boolean m_stop;
	/**
	 * Set by the calling thread and read by the reader thread to pick the slot for the next chunk,
	 * so it is volatile. It keeps its value after a call returns, so a reply that arrives late is
	 * filed under whichever call set commflag most recently.
	 */
	private volatile int commflag = 0;

	/**
	 * The two values passed to SetIoState: the ON value is sent right after the port opens, and
	 * the OFF value just before it closes.
	 */
	private final int IOCTRL_PMU_RFID_ON = 3;
	private final int IOCTRL_PMU_RFID_OFF = 4;
	/**
	 * One reply slot per command index (0..28 are used). Reply layout as read by the callers: [2]
	 * length byte, [3] status (0 is success), data from [4]. Each call empties its slot with
	 * clearReply before writing its frame, so a reply that does not arrive reads as status 1.
	 */
	private final byte Comm_Data[][] = new byte[30][100];
	
	/**
	 * The order matters. The port is opened and SetIoState is called first, then m_stop is cleared
	 * before the thread starts, so the new reader loop does not exit at once on a stop flag left
	 * set by an earlier API_CloseComm.
	 */
	public void API_OpenComm() {
		mSerialPort.open("/dev/ttyMT0", 9600, 8, 'N', 1);
		mSerialPort.SetIoState(IOCTRL_PMU_RFID_ON);

        m_stop = false;
        RfidReadThread thread = new RfidReadThread();
        thread.start();
	}
	
	/**
	 * m_stop is raised first so that the reader loop leaves after its current sleep. After this,
	 * the port must be reopened with API_OpenComm, which starts a fresh reader thread.
	 */
	public void API_CloseComm() {
        m_stop = true;
		mSerialPort.SetIoState(IOCTRL_PMU_RFID_OFF);
		mSerialPort.close();
	}
	
	/**
	 * Uses slot 0 and a 7-byte frame whose length byte 2 covers the command and newAddr. On
	 * success, buffer[0] gets the byte after the status. On failure, buffer is left untouched and
	 * the status is returned.
	 */
	public int API_SetDeviceAddress(int DeviceAddress, int newAddr, byte[] buffer) {
		
		int ret = 1;
		commflag = 0;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] SetDeviceAddress = new byte[7];
		SetDeviceAddress[0] = (byte) 0xAA;
		SetDeviceAddress[1] = (byte) DeviceAddress;
		SetDeviceAddress[2] = 2;
		SetDeviceAddress[3] = (byte) 0x80;
		SetDeviceAddress[4] = (byte) newAddr;
		// The checksum covers indexes 1 to 4. Example with DeviceAddress 0 and newAddr 1:
		// 00^02^80^01 = 0x83, giving the frame AA 00 02 80 01 83 BB.
		xorsum[0] = 0;
		for (int i = 1; i <= 4; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ SetDeviceAddress[i]);
		}
		SetDeviceAddress[5] = xorsum[0];
		SetDeviceAddress[6] = (byte) 0xBB;
		mSerialPort.write(SetDeviceAddress);
		
		// This sleep is the only wait for the reply. The reader thread polls every 100 ms, so the
		// reply must arrive and be polled within 300 ms, or the call fails with status 1.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The status is a signed byte widened to int, so a status of 0x80 or above is returned as
		// a negative number. For example, 0x81 returns -127.
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
		}
		return ret;
	}
	
	/**
	 * Uses slot 1. newValue must hold at least 8 bytes: the length byte 9 covers the command plus
	 * those 8, and the checksum runs over indexes 1 to 11.
	 */
	public int API_SetSerNum(int DeviceAddress, byte[] newValue, byte[] buffer) {
		
		int ret = 1;
		commflag = 1;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] SetSerNum = new byte[14];
		SetSerNum[0] = (byte) 0xAA;
		SetSerNum[1] = (byte) DeviceAddress;
		SetSerNum[2] = 9;
		SetSerNum[3] = (byte) 0x82;
		for (int i = 0; i < 8; i++) {
			SetSerNum[4 + i] = newValue[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 11; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ SetSerNum[i]);
		}
		SetSerNum[12] = xorsum[0];
		SetSerNum[13] = (byte) 0xBB;
		mSerialPort.write(SetSerNum);
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// This copy happens before the status check, so buffer[0] is written on success and on
		// failure alike. If no reply arrived, it is the 0 that clearReply left at index 4.
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
		}
		return ret;
	}
	
	/**
	 * Uses slot 2 and a bare command with no parameters. On success, 9 bytes from reply index 4 go
	 * to buffer. On failure, only the one byte after the status is copied, so buffer must hold at
	 * least 9 bytes.
	 */
	public int API_GetSerNum(int DeviceAddress, byte[] buffer) {
		
		int ret = 1;
		commflag = 2;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] GetSerNum = new byte[6];
		GetSerNum[0] = (byte) 0xAA;
		GetSerNum[1] = (byte) DeviceAddress;
		GetSerNum[2] = 1;
		GetSerNum[3] = (byte) 0x83;
		xorsum[0] = 0;
		for (int i = 1; i <= 3; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ GetSerNum[i]);
		}
		GetSerNum[4] = xorsum[0];
		GetSerNum[5] = (byte) 0xBB;
		mSerialPort.write(GetSerNum);
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 9);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 3. The frame size depends on num_length, and user_info must hold at least
	 * num_length bytes. Example with num_length 4: a 12-byte frame, length byte 7 (command,
	 * num_blk, num_length and 4 data bytes), checksum over indexes 1 to 9 stored at 10, and 0xBB
	 * at 11.
	 */
	public int API_WriteUserInfo(int DeviceAddress, int num_blk, int num_length, byte[] user_info, byte[] buffer) {
		
		int ret = 1;
		commflag = 3;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] WriteUserInfo = new byte[num_length + 8];
		WriteUserInfo[0] = (byte) 0xAA;
		WriteUserInfo[1] = (byte) DeviceAddress;
		WriteUserInfo[2] = (byte) (num_length + 3);
		WriteUserInfo[3] = (byte) 0x84;
		WriteUserInfo[4] = (byte) num_blk;
		WriteUserInfo[5] = (byte) num_length;
		for (int i = 0; i < num_length; i++) {
			WriteUserInfo[6 + i] = user_info[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= (num_length + 5); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ WriteUserInfo[i]);
		}
		WriteUserInfo[num_length + 6] = xorsum[0];
		WriteUserInfo[num_length + 7] = (byte) 0xBB;
		mSerialPort.write(WriteUserInfo);
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
		}
		return ret;
	}
	
	/**
	 * Uses slot 4 and waits 500 ms. On success it copies num_length bytes starting at reply index
	 * 4, so buffer must hold num_length bytes and the reply must carry that many after the status.
	 */
	public int API_ReadUserInfo(int DeviceAddress, int num_blk, int num_length, byte[] buffer) {
		
		int ret = 1;
		commflag = 4;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] ReadUserInfo = new byte[8];
		ReadUserInfo[0] = (byte) 0xAA;
		ReadUserInfo[1] = (byte) DeviceAddress;
		ReadUserInfo[2] = 3;
		ReadUserInfo[3] = (byte) 0x85;
		ReadUserInfo[4] = (byte) num_blk;
		ReadUserInfo[5] = (byte) num_length;
		xorsum[0] = 0;
		for (int i = 1; i <= 5; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ReadUserInfo[i]);
		}
		ReadUserInfo[6] = xorsum[0];
		ReadUserInfo[7] = (byte) 0xBB;
		mSerialPort.write(ReadUserInfo);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, num_length);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 5. On success, 13 bytes from reply index 4 go to VersionNum. On failure,
	 * VersionNum is left unchanged and only the status is returned.
	 */
	public int API_GetVersionNum(int DeviceAddress, byte[] VersionNum) {
		
		int ret = 1;
		commflag = 5;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] GetVersionNum = new byte[6];
		GetVersionNum[0] = (byte) 0xAA;
		GetVersionNum[1] = (byte) DeviceAddress;
		GetVersionNum[2] = 1;
		GetVersionNum[3] = (byte) 0x86;
		xorsum[0] = 0;
		for (int i = 1; i <= 3; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ GetVersionNum[i]);
		}
		GetVersionNum[4] = xorsum[0];
		GetVersionNum[5] = (byte) 0xBB;
		mSerialPort.write(GetVersionNum);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, VersionNum, 0, 13);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
		}
		return ret;
	}
	
	/**
	 * Uses slot 6 with inf_mode as the one parameter. On success, Buffer gets the 2 bytes after
	 * the status. On failure, it gets only the first of them.
	 */
	public int API_MF_Request(int DeviceAddress, int inf_mode, byte[] Buffer) {
		
		int ret = 1;
		commflag = 6;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Request_commond = new byte[7];
		Request_commond[0] = (byte) 0xAA;
		Request_commond[1] = (byte) DeviceAddress;
		Request_commond[2] = 2;
		Request_commond[3] = 3;
		Request_commond[4] = (byte) inf_mode;
		xorsum[0] = 0;
		for (int i = 1; i <= 4; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Request_commond[i]);
		}
		Request_commond[5] = xorsum[0];
		Request_commond[6] = (byte) 0xBB;
		mSerialPort.write(Request_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 2);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 7. flag[0] is taken from reply index 4 before the status is checked, so it is
	 * written even on failure. The 4 bytes that follow go to Buffer only on success.
	 */
	public int API_MF_Anticoll(int DeviceAddress, byte[] flag, byte[] Buffer) {
		
		int ret = 1;
		commflag = 7;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Anticoll_commond = new byte[6];
		Anticoll_commond[0] = (byte) 0xAA;
		Anticoll_commond[1] = (byte) DeviceAddress;
		Anticoll_commond[2] = 1;
		Anticoll_commond[3] = 4;
		xorsum[0] = 0;
		for (int i = 1; i <= 3; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Anticoll_commond[i]);
		}
		Anticoll_commond[4] = xorsum[0];
		Anticoll_commond[5] = (byte) 0xBB;
		mSerialPort.write(Anticoll_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, flag, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 5, Buffer, 0, 4);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
		}
		return ret;
	}
	
	/**
	 * Uses slot 8. The first 4 bytes of Uid go into the frame at indexes 4 to 7, and the length
	 * byte 5 counts them plus the command. On success, Buffer gets reply bytes 4 to 7.
	 */
	public int API_MF_Select(int DeviceAddress, byte[] Uid, byte[] Buffer) {
		
		int ret = 1;
		commflag = 8;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Select_commond = new byte[10];
		Select_commond[0] = (byte) 0xAA;
		Select_commond[1] = (byte) DeviceAddress;
		Select_commond[2] = 5;
		Select_commond[3] = 5;
		for (int i = 0; i < 4; i++) {
			Select_commond[4 + i] = Uid[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 7; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Select_commond[i]);
		}
		Select_commond[8] = xorsum[0];
		Select_commond[9] = (byte) 0xBB;
		mSerialPort.write(Select_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 4);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 9 and waits 400 ms. snr is both input and output: 6 bytes are sent, and on success
	 * its first 4 bytes are overwritten with reply bytes 4 to 7. Buffer then gets 16 bytes per
	 * block starting at reply index 8. For example, num_blk 2 copies reply bytes 8 to 39 into
	 * Buffer[0..31].
	 */
	public int API_MF_Read(int DeviceAddress, int mode, int blk_add, int num_blk, byte[] snr, byte[] Buffer) {
		
		int ret = 1;
		commflag = 9;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Read_commond = new byte[15];
		Read_commond[0] = (byte) 0xAA;
		Read_commond[1] = (byte) DeviceAddress;
		Read_commond[2] = 10;
		Read_commond[3] = (byte) 0x20;
		Read_commond[4] = (byte) mode;
		Read_commond[5] = (byte) num_blk;
		Read_commond[6] = (byte) blk_add;
		for (int i = 0; i < 6; i++) {
			Read_commond[7 + i] = snr[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 12; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Read_commond[i]);
		}
		Read_commond[13] = xorsum[0];
		Read_commond[14] = (byte) 0xBB;
		mSerialPort.write(Read_commond);
		
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, snr, 0, 4);
			System.arraycopy(Comm_Data[commflag], 8, Buffer, 0, 16 * num_blk);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 10. Buffer carries the block data out and, on success, the first 4 reply bytes
	 * back. The length byte 10 + 16*num_blk stays within one byte only while num_blk is 15 or
	 * less.
	 */
	public int API_MF_Write(int DeviceAddress, int mode, int blk_add, int num_blk, byte[] snr, byte[] Buffer) {
		
		int ret = 1;
		commflag = 10;
		clearReply();
		byte xorsum[] = new byte[1];
		// Example with num_blk 1: a 31-byte frame, length byte 26, checksum over indexes 1 to 28
		// stored at 29, and 0xBB at 30.
		byte[] Write_commond = new byte[15 + 16 * num_blk];
		Arrays.fill(Write_commond, (byte) 0x00);
		Write_commond[0] = (byte) 0xAA;
		Write_commond[1] = (byte) DeviceAddress;
		Write_commond[2] = (byte) (10 + 16 * num_blk);
		Write_commond[3] = (byte) 0x21;
		Write_commond[4] = (byte) mode;
		Write_commond[5] = (byte) num_blk;
		Write_commond[6] = (byte) blk_add;
		for (int i = 0; i < 6; i++) {
			Write_commond[7 + i] = snr[i];
		}
		// Buffer.length bytes are copied, not 16*num_blk. Buffer must therefore be no longer than
		// 16*num_blk, and a shorter one leaves the remaining block bytes zero; those zeros are
		// still sent and included in the checksum.
		for (int i = 0; i < Buffer.length; i++) {
			Write_commond[13 + i] = Buffer[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i < (13 + 16 * num_blk); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Write_commond[i]);
		}
		Write_commond[13 + 16 * num_blk] = xorsum[0];
		Write_commond[14 + 16 * num_blk] = (byte) 0xBB;
		mSerialPort.write(Write_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// On success this overwrites the start of the caller's data array with reply bytes 4 to 7.
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 4);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 11 with no parameters and the longest wait, 800 ms. Only the status is returned,
	 * and no reply bytes are copied.
	 */
	public int API_MF_Halt(int DeviceAddress) {
		
		int ret = 1;
		commflag = 11;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Halt_commond = new byte[6];
		Halt_commond[0] = (byte) 0xAA;
		Halt_commond[1] = (byte) DeviceAddress;
		Halt_commond[2] = 1;
		Halt_commond[3] = 6;
		xorsum[0] = 0;
		for (int i = 1; i <= 3; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Halt_commond[i]);
		}
		Halt_commond[4] = xorsum[0];
		Halt_commond[5] = (byte) 0xBB;
		mSerialPort.write(Halt_commond);
		
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
		}
		return ret;
	}
	
	/**
	 * Uses slot 12 and an 18-byte frame. The length byte 13 counts the command, mode, sec_num, 6
	 * bytes of snr and 4 bytes of value, and the checksum covers indexes 1 to 15. On success,
	 * Buffer gets reply bytes 4 to 7.
	 */
	public int API_MF_InitVal(int DeviceAddress, int mode, int sec_num, byte[] snr, byte[] value, byte[] Buffer) {
		
		int ret = 1;
		commflag = 12;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] InitVal_commond = new byte[18];
		InitVal_commond[0] = (byte) 0xAA;
		InitVal_commond[1] = (byte) DeviceAddress;
		InitVal_commond[2] = 13;
		InitVal_commond[3] = (byte) 0x22;
		InitVal_commond[4] = (byte) mode;
		InitVal_commond[5] = (byte) sec_num;
		for (int i = 0; i < 6; i++) {
			InitVal_commond[6 + i] = snr[i];
		}
		for (int i = 0; i < 4; i++) {
			InitVal_commond[12 + i] = value[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 15; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ InitVal_commond[i]);
		}
		InitVal_commond[16] = xorsum[0];
		InitVal_commond[17] = (byte) 0xBB;
		mSerialPort.write(InitVal_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 4);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Same 18-byte layout as API_MF_InitVal, but with slot 13 and key in place of snr. On success,
	 * Buffer gets reply bytes 4 to 7 and result gets bytes 8 to 11. On failure, only Buffer[0] is
	 * written and result is untouched.
	 */
	public int API_MF_Dec(int DeviceAddress, int mode, int sec_num, byte[] key, byte[] value, byte[] result,
			byte[] Buffer) {
		
		int ret = 1;
		commflag = 13;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Dec_commond = new byte[18];
		Dec_commond[0] = (byte) 0xAA;
		Dec_commond[1] = (byte) DeviceAddress;
		Dec_commond[2] = 13;
		Dec_commond[3] = (byte) 0x23;
		Dec_commond[4] = (byte) mode;
		Dec_commond[5] = (byte) sec_num;
		for (int i = 0; i < 6; i++) {
			Dec_commond[6 + i] = key[i];
		}
		for (int i = 0; i < 4; i++) {
			Dec_commond[12 + i] = value[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 15; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Dec_commond[i]);
		}
		Dec_commond[16] = xorsum[0];
		Dec_commond[17] = (byte) 0xBB;
		mSerialPort.write(Dec_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 4);
			System.arraycopy(Comm_Data[commflag], 8, result, 0, 4);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Identical to API_MF_Dec except for slot 14 and its own command byte. Buffer and result are
	 * filled from the same reply positions, 4 to 7 and 8 to 11.
	 */
	public int API_MF_Inc(int DeviceAddress, int mode, int sec_num, byte[] key, byte[] value, byte[] result,
			byte[] Buffer) {
		
		int ret = 1;
		commflag = 14;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] Inc_commond = new byte[18];
		Inc_commond[0] = (byte) 0xAA;
		Inc_commond[1] = (byte) DeviceAddress;
		Inc_commond[2] = 13;
		Inc_commond[3] = (byte) 0x24;
		Inc_commond[4] = (byte) mode;
		Inc_commond[5] = (byte) sec_num;
		for (int i = 0; i < 6; i++) {
			Inc_commond[6 + i] = key[i];
		}
		for (int i = 0; i < 4; i++) {
			Inc_commond[12 + i] = value[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 15; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Inc_commond[i]);
		}
		Inc_commond[16] = xorsum[0];
		Inc_commond[17] = (byte) 0xBB;
		mSerialPort.write(Inc_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 4);
			System.arraycopy(Comm_Data[commflag], 8, result, 0, 4);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, Buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 15, which API_ISO15693_Inventory also uses. On success, flag[0] comes from reply
	 * index 4 and buffer gets the 4 bytes after it. On failure, flag is untouched and buffer[0]
	 * gets reply index 4.
	 */
	public int API_MF_GET_SNR(int DeviceAddress, int mode, int cmd, byte[] flag, byte[] buffer) {
		
		int ret = 1;
		commflag = 15;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] GET_SNR_commond = new byte[8];
		GET_SNR_commond[0] = (byte) 0xAA;
		GET_SNR_commond[1] = (byte) DeviceAddress;
		GET_SNR_commond[2] = 3;
		GET_SNR_commond[3] = (byte) 0x25;
		GET_SNR_commond[4] = (byte) mode;
		GET_SNR_commond[5] = (byte) cmd;
		xorsum[0] = 0;
		for (int i = 1; i <= 5; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ GET_SNR_commond[i]);
		}
		GET_SNR_commond[6] = xorsum[0];
		GET_SNR_commond[7] = (byte) 0xBB;
		mSerialPort.write(GET_SNR_commond);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 5, buffer, 0, 4);
			System.arraycopy(Comm_Data[commflag], 4, flag, 0, 1);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * An interrupt is only printed and the loop carries on, so m_stop is the one way this loop
	 * ends.
	 */
	private class RfidReadThread extends Thread{
        @Override
        public void run() {           
            while (!m_stop) {
                try {
					Thread.sleep(100);
					ReadRfidUartData();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            } 
        }
    }
	
    /**
     * Reads of one byte or none are dropped. A longer chunk replaces the slot's array as a whole,
     * so the slot takes the chunk's length instead of 100 bytes, and the callers index straight
     * into it. Chunks from separate polls are never joined, so each reply must arrive within a
     * single poll.
     */
    private void ReadRfidUartData(){
        byte buffer[] = mSerialPort.read();
        
        if(buffer.length > 1){
        	Arrays.fill(Comm_Data[commflag], (byte) 0x00);
        	Comm_Data[commflag] = buffer;
        	// Logs the entire stored chunk in hex under the tag ReceiveUartData.
        	Log.d("ReceiveUartData", toHexString(Comm_Data[commflag], Comm_Data[commflag].length));
        }	
	} 
	
	
	/**
	 * Puts 100 zero bytes with status 1 in the slot of the call being made, so that neither an
	 * earlier reply nor zeros are read as this call's success when no reply arrives.
	 */
	private void clearReply() {
		// A new array is installed rather than the old one being zeroed, so an array the reader
		// stored for an earlier call is left as it was.
		Comm_Data[commflag] = new byte[100];
		Comm_Data[commflag][3] = 1;
	}
	
	@SuppressLint("DefaultLocale")
	private String toHexString(byte mybyte[], int len) {
		if (mybyte == null || mybyte.length < 1)
			throw new IllegalArgumentException("this byteArray must not be null or empty");

		final StringBuilder hexString = new StringBuilder(2 * len);
		for (int i = 0; i < len; i++) {
			// Integer.toHexString drops the leading zero for values below 0x10, so one is added
			// here. For example, 0x0A becomes "a", is padded to "0a", and is uppercased at the
			// end.
			if ((mybyte[i] & 0xff) < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & mybyte[i]));
			if (i != mybyte.length - 1)
				hexString.append("");
		}
		return hexString.toString().toUpperCase();
	}

	/**
	 * Copies into dest from index 0, clamped to what both arrays hold. Example: src of 20 bytes,
	 * srcPos 5, dest of 64, length 30 gives n = min(30, 15, 64) = 15. A zero or negative length,
	 * or a srcPos at or past the end, copies nothing. The ISO15693 methods use it wherever the
	 * copy length comes from the reply.
	 */
	private void copyResponse(byte[] src, int srcPos, byte[] dest, int length) {
		int n = Math.min(length, Math.min(src.length - srcPos, dest.length));
		if (n > 0) {
			System.arraycopy(src, srcPos, dest, 0, n);
		}
	}

	
	/**
	 * The frame has 9 + datalen bytes, and pData must hold datalen bytes. The length byte 4 +
	 * datalen counts the command, flag, afi, the datalen byte and the data. Example with datalen
	 * 0: AA addr 04 10 flag afi 00 checksum BB, with the checksum over indexes 1 to 6.
	 */
	public int API_ISO15693_Inventory(int deviceAddress, int flag, int afi, int datalen, byte[] pData,
			byte[] nrOfCard, byte[] pBuffer) {

		int ret = 1;
		// Slot 15 is shared with API_MF_GET_SNR, so both read their reply from the same array.
		commflag = 15;
		clearReply();
		byte[] xorsum = new byte[1];
		byte[] Inventory_commond = new byte[9 + datalen];
		
		Inventory_commond[0] = (byte) 0xAA;
		Inventory_commond[1] = (byte) deviceAddress;
		Inventory_commond[2] = (byte) (4 + datalen);
		Inventory_commond[3] = (byte) 0x10;
		Inventory_commond[4] = (byte) flag;
		Inventory_commond[5] = (byte) afi;
		Inventory_commond[6] = (byte) datalen;

		for (int i = 0; i < datalen; i++) {
			Inventory_commond[7 + i] = pData[i];
		}

		xorsum[0] = 0;
		for (int i = 1; i <= (6 + datalen); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ Inventory_commond[i]);
		}

		Inventory_commond[7 + datalen] = xorsum[0];
		Inventory_commond[8 + datalen] = (byte) 0xBB;	

		mSerialPort.write(Inventory_commond);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (Comm_Data[commflag][3] == 0) {
			// The card count comes from reply index 4, and ten bytes per card are copied starting
			// at index 5. For example, 3 cards request 30 bytes, which copyResponse trims to what
			// the reply and pBuffer hold. A count byte of 0x80 or above is negative as a Java
			// byte, so nothing is copied.
			System.arraycopy(Comm_Data[commflag], 4, nrOfCard, 0, 1);
			copyResponse(Comm_Data[commflag], 5, pBuffer, nrOfCard[0] * 10);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, pBuffer, 0, 1);
		}
		return ret;

	}
	
	/**
	 * Uses slot 16. A flags value of exactly 0x22 selects the longer frame, which appends the
	 * 8-byte uid and raises the length byte from 4 to 12. Any other value sends a 9-byte frame and
	 * never reads uid.
	 */
	public int API_ISO15693_Read(int DeviceAddress , int flags, int blk_add, int num_blk, byte[] uid,byte[] returnlen, byte[] buffer){
		
		int ret=1;
		commflag = 16;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
			
		byte[] ISO15693_Read = new byte[8+1];
		ISO15693_Read[0] = (byte)0xAA;
		ISO15693_Read[1] = (byte) DeviceAddress;
		ISO15693_Read[2] = 4;
		ISO15693_Read[3] = 17;
		ISO15693_Read[4] = (byte) flags;
		ISO15693_Read[5] = (byte) blk_add;
		ISO15693_Read[6] = (byte) num_blk;
		xorsum[0] = 0;
		for (int i = 1; i <= 6; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Read[i]);
		}
		ISO15693_Read[7] = xorsum[0];
		ISO15693_Read[8] = (byte)0xBB;	
		mSerialPort.write(ISO15693_Read);
		}else
		{
			byte[] ISO15693_Read = new byte[8+8+1];
			ISO15693_Read[0] = (byte) 0xAA;
			ISO15693_Read[1] = (byte) DeviceAddress;
			ISO15693_Read[2] = 12;
			ISO15693_Read[3] = 17;
			ISO15693_Read[4] = (byte) flags;
			ISO15693_Read[5] = (byte) blk_add;
			ISO15693_Read[6] = (byte) num_blk;

	
			for (int i = 0; i < 8; i++) {
				ISO15693_Read[7 + i] = uid[i];
			}
			xorsum[0] = 0;
			for (int i = 1; i <= 14; i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Read[i]);
			}
			ISO15693_Read[15] = xorsum[0];
			ISO15693_Read[16] = (byte)0xBB;	
			mSerialPort.write(ISO15693_Read);
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		byte[] len = new byte[1];
		if (Comm_Data[commflag][3] == 0)
		{

			// returnlen is the reply's length byte minus 2, and that many bytes are copied from
			// index 5. For example, a length byte of 18 yields 16 bytes from reply indexes 5 to
			// 20. A length byte below 3 gives zero or a negative count, so nothing is copied.
			System.arraycopy(Comm_Data[commflag], 2, len, 0, 1);
			len[0] = (byte) (len[0] - 2);
			System.arraycopy(len, 0, returnlen, 0, 1);

			copyResponse(Comm_Data[commflag], 5, buffer, len[0]);

			ret = 0;

		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		}

		return ret;

	}
	
	/**
	 * Uses slot 17 and returns only the status. Example with 4 data bytes and flags other than
	 * 0x22: a 13-byte frame, length byte 8, checksum over indexes 1 to 10 stored at 11. With flags
	 * 0x22, the uid comes before the data: a 21-byte frame, length byte 16, checksum over indexes
	 * 1 to 18 stored at 19.
	 */
	public int API_ISO15693_Write(int DeviceAddress , int flags, int blk_add, int num_blk, byte[] uid,byte[] data){
		
		int ret=1;
		commflag = 17;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
		byte[] ISO15693_Write = new byte[8+1+data.length];
		Arrays.fill(ISO15693_Write, (byte) 0x00);
		ISO15693_Write[0] = (byte)0xAA;
		ISO15693_Write[1] = (byte) DeviceAddress;
		ISO15693_Write[2] = (byte) (4+data.length);
		ISO15693_Write[3] = (byte) 18;
		ISO15693_Write[4] = (byte) flags;
		ISO15693_Write[5] = (byte) blk_add;
		ISO15693_Write[6] = (byte) num_blk;
		for (int i = 0; i < data.length; i++) {
			ISO15693_Write[7 + i] = data[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i < (7 + data.length); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Write[i]);
		}
		ISO15693_Write[7+data.length] = xorsum[0];
		ISO15693_Write[8+data.length] = (byte)0xBB;	
		mSerialPort.write(ISO15693_Write);
		}else 
		{
			// This test always passes, because the else branch is reached only when flags equals
			// 0x22.
			if(flags==0x22)
			{
				byte[] ISO15693_Write = new byte[8+8+1+data.length];
				ISO15693_Write[0] = (byte) 0xAA;
				ISO15693_Write[1] = (byte) DeviceAddress;
				ISO15693_Write[2] = (byte) (data.length+4+8);
				ISO15693_Write[3] = (byte) 18;
				ISO15693_Write[4] = (byte) flags;
				ISO15693_Write[5] = (byte) blk_add;
				ISO15693_Write[6] = (byte) num_blk;
				for (int i = 0; i < 8; i++) {
					ISO15693_Write[7 + i] = uid[i];
				}
				for (int i = 0; i < data.length; i++) {
					ISO15693_Write[15 + i] = data[i];
				}
				
				xorsum[0] = 0;
				for (int i = 1; i < (15 + data.length); i++) {
					xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Write[i]);
				}
				ISO15693_Write[15+data.length] = xorsum[0];
				ISO15693_Write[16+data.length] = (byte)0xBB;	
				mSerialPort.write(ISO15693_Write);
			}
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}

		return ret;

	}
	
	/**
	 * Uses slot 18. Without uid, the frame is 8 bytes with length byte 3 and a checksum over
	 * indexes 1 to 5. With flags 0x22, it is 16 bytes: the uid sits at indexes 6 to 13, the length
	 * byte is 11, and the checksum over indexes 1 to 13 is stored at 14.
	 */
	public int API_ISO15693_Lock(int DeviceAddress , int flags, int num_blk, byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 18;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
			
		byte[] ISO15693_Lock = new byte[7+1];
		Arrays.fill(ISO15693_Lock, (byte) 0x00);
		ISO15693_Lock[0] = (byte)0xAA;
		ISO15693_Lock[1] = (byte) DeviceAddress;
		ISO15693_Lock[2] = 3;
		ISO15693_Lock[3] = (byte) 19;
		ISO15693_Lock[4] = (byte) flags;
		ISO15693_Lock[5] = (byte) num_blk;
		xorsum[0] = 0;
		for (int i = 1; i < (6); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Lock[i]);
		}

		ISO15693_Lock[6] = xorsum[0];
		ISO15693_Lock[7] = (byte)0xBB;	
		mSerialPort.write(ISO15693_Lock);
		
		}else if(flags==0x22)
		{
			byte[] ISO15693_Lock = new byte[8+8];
			ISO15693_Lock[0] = (byte) 0xAA;
			ISO15693_Lock[1] = (byte) DeviceAddress;
			ISO15693_Lock[2] = (byte) (8+3);
			ISO15693_Lock[3] = (byte) 19;
			ISO15693_Lock[4] = (byte) flags;
			ISO15693_Lock[5] = (byte) num_blk;

	
			for (int i = 0; i < 8; i++) {
				ISO15693_Lock[6 + i] = uid[i];
			}
			xorsum[0] = 0;
			for (int i = 1; i <= 13; i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Lock[i]);
			}

			ISO15693_Lock[14] = xorsum[0];
			ISO15693_Lock[15] = (byte)0xBB;	
			mSerialPort.write(ISO15693_Lock);
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// buffer[0] gets reply index 4 before the status is checked, so it is written on failure
		// too.
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Uses slot 19 and always sends the flags byte 0x22 together with the uid, so uid must always
	 * hold 8 bytes. The frame is 15 bytes, with length byte 10 and a checksum over indexes 1 to
	 * 12.
	 */
	public int API_ISO15693_StayQuiet(int DeviceAddress,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 19;	
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] ISO15693_StayQuiet = new byte[8+7];
		ISO15693_StayQuiet[0] = (byte) 0xAA;
		ISO15693_StayQuiet[1] = (byte) DeviceAddress;
		ISO15693_StayQuiet[2] = (byte) (8+2);
		ISO15693_StayQuiet[3] = (byte) 20;
		ISO15693_StayQuiet[4] = (byte) 0x22;
		for (int i = 0; i < 8; i++) {
			ISO15693_StayQuiet[5 + i] = uid[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 12; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_StayQuiet[i]);
		}

		ISO15693_StayQuiet[13] = xorsum[0];
		ISO15693_StayQuiet[14] = (byte)0xBB;	
		mSerialPort.write(ISO15693_StayQuiet);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Same 15-byte layout as API_ISO15693_StayQuiet, with slot 20 and command 21. uid is always
	 * required, and buffer[0] gets reply index 4 whatever the status.
	 */
	public int API_ISO15693_Select(int DeviceAddress,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 20;
		clearReply();
		byte xorsum[] = new byte[1];
		byte[] ISO15693_Select = new byte[8+7];
		ISO15693_Select[0] = (byte)0xAA;
		ISO15693_Select[1] = (byte) DeviceAddress;
		ISO15693_Select[2] = (byte) (8+2);
		ISO15693_Select[3] = (byte) 21;
		ISO15693_Select[4] = (byte) 0x22;
		for (int i = 0; i < 8; i++) {
			ISO15693_Select[5 + i] = uid[i];
		}
		xorsum[0] = 0;
		for (int i = 1; i <= 12; i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_Select[i]);
		}

		ISO15693_Select[13] = xorsum[0];
		ISO15693_Select[14] = (byte) 0xBB;	
		mSerialPort.write(ISO15693_Select);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Uses slot 21 and has no parameter other than flags. The frame is 7 bytes with length byte 2,
	 * or 15 bytes with length byte 10 when flags is 0x22 and the uid follows at indexes 5 to 12.
	 */
	public int API_ISO15693_ResetToReady(int DeviceAddress , int flags,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 21;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
			
		byte[] ISO15693_ResetToReady = new byte[7];
		Arrays.fill(ISO15693_ResetToReady, (byte) 0x00);
		ISO15693_ResetToReady[0] = (byte) 0xAA;
		ISO15693_ResetToReady[1] = (byte) DeviceAddress;
		ISO15693_ResetToReady[2] = (byte) 2;
		ISO15693_ResetToReady[3] = (byte) 22;
		ISO15693_ResetToReady[4] = (byte) flags;  
		
		xorsum[0] = 0;
		for (int i = 1; i < (5); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_ResetToReady[i]);
		}

		ISO15693_ResetToReady[5] = xorsum[0];
		ISO15693_ResetToReady[6] = (byte) 0xBB;	
		mSerialPort.write(ISO15693_ResetToReady);
		
		}else if(flags==0x22)
		{
			byte[] ISO15693_ResetToReady = new byte[8+7];
			ISO15693_ResetToReady[0] = (byte) 0xAA;
			ISO15693_ResetToReady[1] = (byte) DeviceAddress;
			ISO15693_ResetToReady[2] = (byte)(2+8);
			ISO15693_ResetToReady[3] = (byte) 22;
			ISO15693_ResetToReady[4] = (byte) flags;  

			for (int i = 0; i < 8; i++) {
				ISO15693_ResetToReady[5 + i] = uid[i];
			}
			xorsum[0] = 0;
			for (int i = 1; i <= 12; i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_ResetToReady[i]);
			}

			ISO15693_ResetToReady[13] = xorsum[0];
			ISO15693_ResetToReady[14] = (byte)0xBB;	
			mSerialPort.write(ISO15693_ResetToReady);
		}
		
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Uses slot 22 and places afi right after flags. The frame is 8 bytes with length byte 3, or
	 * 16 bytes with length byte 11 when flags is 0x22, with the uid at indexes 6 to 13 and the
	 * checksum at 14.
	 */
	public int API_ISO15693_WriteAFI(int DeviceAddress , int flags,int afi,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 22;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
		byte[] ISO15693_WriteAFI = new byte[7+1];
		Arrays.fill(ISO15693_WriteAFI, (byte) 0x00);
		ISO15693_WriteAFI[0] = (byte)0xAA;
		ISO15693_WriteAFI[1] = (byte) DeviceAddress;
		ISO15693_WriteAFI[2] = 3;
		ISO15693_WriteAFI[3] = (byte) 23;
		ISO15693_WriteAFI[4] = (byte) flags;
		ISO15693_WriteAFI[5]= (byte)afi;
		xorsum[0] = 0;
		for (int i = 1; i < (6); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_WriteAFI[i]);
		}
		
		ISO15693_WriteAFI[6] = xorsum[0];
		ISO15693_WriteAFI[7] = (byte) 0xBB;	
		mSerialPort.write(ISO15693_WriteAFI);
	
		}else 
		{
			if(flags==0x22)
			{
				byte[] ISO15693_WriteAFI = new byte[8+8];
				ISO15693_WriteAFI[0] = (byte) 0xAA;
				ISO15693_WriteAFI[1] = (byte) DeviceAddress;
				ISO15693_WriteAFI[2] = (byte) (8+3);
				ISO15693_WriteAFI[3] = (byte) 23;
				ISO15693_WriteAFI[4] = (byte) flags;
				ISO15693_WriteAFI[5] = (byte) afi;
				for (int i = 0; i < 8; i++) {
					ISO15693_WriteAFI[6 + i] = uid[i];
				}
				xorsum[0] = 0;
				for (int i = 1; i <= 13; i++) {
					xorsum[0] = (byte) (xorsum[0] ^ ISO15693_WriteAFI[i]);
				}
		ISO15693_WriteAFI[14] = xorsum[0];
		ISO15693_WriteAFI[15] = (byte) 0xBB;	
		mSerialPort.write(ISO15693_WriteAFI);
			}
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Same frame shapes as API_ISO15693_ResetToReady, with slot 23 and command 24: 7 bytes without
	 * the uid, 15 with it.
	 */
	public int API_ISO15693_LockAFI(int DeviceAddress , int flags,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 23;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
			byte[] ISO15693_LockAFI = new byte[7];
			Arrays.fill(ISO15693_LockAFI, (byte) 0x00);
			ISO15693_LockAFI[0] = (byte)0xAA;
			ISO15693_LockAFI[1] = (byte) DeviceAddress;
			ISO15693_LockAFI[2] = 2;
			ISO15693_LockAFI[3] = (byte) 24;
			ISO15693_LockAFI[4] = (byte) flags;
			xorsum[0] = 0;
			for (int i = 1; i < (5); i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_LockAFI[i]);
			}
			ISO15693_LockAFI[5] = xorsum[0];
			ISO15693_LockAFI[6] = (byte)0xBB;		

		mSerialPort.write(ISO15693_LockAFI);
				}else 
				{
					if(flags==0x22)
					{
						byte[] ISO15693_LockAFI = new byte[8+7];
						ISO15693_LockAFI[0] =(byte) 0xAA;
						ISO15693_LockAFI[1] = (byte) DeviceAddress;
						ISO15693_LockAFI[2] = (byte) (8+2);
						ISO15693_LockAFI[3] = (byte) 24;
						ISO15693_LockAFI[4] = (byte) flags;
						for (int i = 0; i < 8; i++) {
							ISO15693_LockAFI[5 + i] = uid[i];
						}
						xorsum[0] = 0;
						for (int i = 1; i <= 12; i++) {
							xorsum[0] = (byte) (xorsum[0] ^ ISO15693_LockAFI[i]);
						}
						ISO15693_LockAFI[13] = xorsum[0];
						ISO15693_LockAFI[14] = (byte)0xBB;	
						mSerialPort.write(ISO15693_LockAFI);
					}
				}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Same frame shapes as API_ISO15693_WriteAFI, with slot 24, command 25 and DSFID in place of
	 * afi. The checksum covers indexes 1 to 5 in the short frame and 1 to 13 in the uid frame.
	 */
	public int API_ISO15693_WriteDSFID(int DeviceAddress , int flags,int DSFID,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 24;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
		byte[] ISO15693_WriteDSFID = new byte[7+1];
		Arrays.fill(ISO15693_WriteDSFID, (byte) 0x00);
		ISO15693_WriteDSFID[0] =(byte) 0xAA;
		ISO15693_WriteDSFID[1] = (byte) DeviceAddress;
		ISO15693_WriteDSFID[2] = 3;
		ISO15693_WriteDSFID[3] = (byte) 25;
		ISO15693_WriteDSFID[4] = (byte) flags;
		ISO15693_WriteDSFID[5]= (byte)DSFID;
		xorsum[0] = 0;
		for (int i = 1; i <= (5); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_WriteDSFID[i]);
		}
		ISO15693_WriteDSFID[6] = xorsum[0];
		ISO15693_WriteDSFID[7] = (byte)0xBB;			
		mSerialPort.write(ISO15693_WriteDSFID);	
		}else if(flags==0x22)
		{
			byte[] ISO15693_WriteDSFID = new byte[8+8];
			ISO15693_WriteDSFID[0] =(byte) 0xAA;
			ISO15693_WriteDSFID[1] = (byte) DeviceAddress;
			ISO15693_WriteDSFID[2] = (byte) (8+3);
			ISO15693_WriteDSFID[3] = (byte) 25;
			ISO15693_WriteDSFID[4] = (byte) flags;
			ISO15693_WriteDSFID[5]= (byte) DSFID;
			for (int i = 0; i < 8; i++) {
				ISO15693_WriteDSFID[6 + i] = uid[i];
			}
			xorsum[0] = 0;
			for (int i = 1; i <= 13; i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_WriteDSFID[i]);
			}

			ISO15693_WriteDSFID[14] = xorsum[0];
			ISO15693_WriteDSFID[15] = (byte) 0xBB;	
			mSerialPort.write(ISO15693_WriteDSFID);	
		}
	
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		
		return ret;
	}
	
	/**
	 * Same frame shapes as API_ISO15693_LockAFI, with slot 25 and command 26. buffer[0] is set
	 * from reply index 4 before the status is checked.
	 */
	public int API_ISO15693_LockDSFID(int DeviceAddress , int flags,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 25;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
		byte[] ISO15693_LockDSFID = new byte[7];
		Arrays.fill(ISO15693_LockDSFID, (byte) 0x00);
		ISO15693_LockDSFID[0] =(byte) 0xAA;
		ISO15693_LockDSFID[1] = (byte) DeviceAddress;
		ISO15693_LockDSFID[2] = 2;
		ISO15693_LockDSFID[3] = (byte) 26;
		ISO15693_LockDSFID[4] = (byte) flags;
		xorsum[0] = 0;
		for (int i = 1; i < (5); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_LockDSFID[i]);
		}
		ISO15693_LockDSFID[5] = xorsum[0];
		ISO15693_LockDSFID[6] = (byte)0xBB;	
		mSerialPort.write(ISO15693_LockDSFID);
		
		}else if(flags==0x22)
		{
			byte[] ISO15693_LockDSFID = new byte[8+7];
			ISO15693_LockDSFID[0] = (byte) 0xAA;
			ISO15693_LockDSFID[1] = (byte) DeviceAddress;
			ISO15693_LockDSFID[2] = (byte) (8+2);
			ISO15693_LockDSFID[3] = (byte) 26;
			ISO15693_LockDSFID[4] = (byte) flags;
			for (int i = 0; i < 8; i++) {
				ISO15693_LockDSFID[5 + i] = uid[i];
			}
			xorsum[0] = 0;
			for (int i = 1; i <= 12; i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_LockDSFID[i]);
			}

			ISO15693_LockDSFID[13] = xorsum[0];
			ISO15693_LockDSFID[14] = (byte)0xBB;	
			mSerialPort.write(ISO15693_LockDSFID);	
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		if (Comm_Data[commflag][3] == 0)
		{
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];

		}
		return ret;
	}
	
	/**
	 * Uses slot 26. The 7-byte frame is used without the uid, and the 15-byte frame when flags is
	 * 0x22.
	 */
	public int API_ISO15693_GetSysInfo(int DeviceAddress , int flags,byte[] uid,byte[] buffer){
		
		int ret=1;
		commflag = 26;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flags!=0x22){
		byte[] ISO15693_GetSysInfo = new byte[7];
		Arrays.fill(ISO15693_GetSysInfo, (byte) 0x00);
		ISO15693_GetSysInfo[0] = (byte) 0xAA;
		ISO15693_GetSysInfo[1] = (byte) DeviceAddress;
		ISO15693_GetSysInfo[2] = 2;
		ISO15693_GetSysInfo[3] = (byte) 27;
		ISO15693_GetSysInfo[4] = (byte) flags;
		xorsum[0] = 0;
		for (int i = 1; i < (5); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_GetSysInfo[i]);
		}
		ISO15693_GetSysInfo[5] = xorsum[0];
		ISO15693_GetSysInfo[6] = (byte) 0xBB;	
		mSerialPort.write(ISO15693_GetSysInfo);
		
		}else if(flags==0x22)
		{
			byte[] ISO15693_GetSysInfo = new byte[8+7];
			ISO15693_GetSysInfo[0] = (byte) 0xAA;
			ISO15693_GetSysInfo[1] = (byte) DeviceAddress;
			ISO15693_GetSysInfo[2] = (byte) (8+2);
			ISO15693_GetSysInfo[3] = (byte) 27;
			ISO15693_GetSysInfo[4] = (byte) flags;
			for (int i = 0; i < 8; i++) {
				ISO15693_GetSysInfo[5 + i] = uid[i];
			}
			xorsum[0] = 0;
			for (int i = 1; i <= 12; i++) {
				xorsum[0] = (byte) (xorsum[0] ^ ISO15693_GetSysInfo[i]);
			}

			ISO15693_GetSysInfo[13] = xorsum[0];
			ISO15693_GetSysInfo[14] =(byte) 0xBB;	
			mSerialPort.write(ISO15693_GetSysInfo);	
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (Comm_Data[commflag][3] == 0)
		{
			byte[] len = new byte[1];
			// On success, the reply's length byte minus 1 gives the number of bytes copied from
			// index 4. For example, a length byte of 15 copies reply indexes 4 to 17, which is 14
			// bytes, trimmed by copyResponse to what buffer holds.
			System.arraycopy(Comm_Data[commflag], 2, len, 0, 1);
			copyResponse(Comm_Data[commflag], 4, buffer, len[0]-1);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, buffer, 0, 1);
		}
		return ret;
	}
	
	/**
	 * Uses slot 27 and builds its frames like API_ISO15693_Read: 9 bytes, or 17 with the uid when
	 * flag is 0x22. On success, flags[0] comes from reply index 4, returnlen is the length byte
	 * minus 2, and that many bytes are copied to pBuffer from index 5. For example, a length byte
	 * of 6 copies reply indexes 5 to 8.
	 */
	public int API_ISO15693_GetMulSecurity(int DeviceAddress,int flag, int blkAddr,
			int blkNum, byte[] uid, byte[] flags,byte[] returnlen,byte[] pBuffer) {
		
		int ret = 1;
		commflag = 27;
		clearReply();
		byte xorsum[] = new byte[1];
		
		if(flag!=0x22){
			
		byte[] ISO15693_GetMulSecurity = new byte[9];
		ISO15693_GetMulSecurity[0] = (byte) 0xAA;
		ISO15693_GetMulSecurity[1] = (byte) DeviceAddress;
		ISO15693_GetMulSecurity[2] = (byte) 4;
		ISO15693_GetMulSecurity[3] = (byte) 28;
		ISO15693_GetMulSecurity[4] = (byte) flag;
		ISO15693_GetMulSecurity[5] = (byte) blkAddr;
		ISO15693_GetMulSecurity[6] = (byte) blkNum;

		xorsum[0] = 0;
		for (int i = 1; i <= (6); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_GetMulSecurity[i]);
		}

		ISO15693_GetMulSecurity[7] = xorsum[0];
		ISO15693_GetMulSecurity[8] = (byte) 0xBB;
		mSerialPort.write(ISO15693_GetMulSecurity);
		}else 
		{
			if(flag==0x22)
			{
				byte[] ISO15693_GetMulSecurity = new byte[8+8+1];
				ISO15693_GetMulSecurity[0] = (byte) 0xAA;
				ISO15693_GetMulSecurity[1] = (byte) DeviceAddress;
				ISO15693_GetMulSecurity[2] = (byte) 12;
				ISO15693_GetMulSecurity[3] = (byte) 28;
				ISO15693_GetMulSecurity[4] = (byte) flag;
				ISO15693_GetMulSecurity[5] = (byte) blkAddr;
				ISO15693_GetMulSecurity[6] = (byte) blkNum;
		
		
				for (int i = 0; i < 8; i++) {
					ISO15693_GetMulSecurity[7 + i] = uid[i];
				}
				xorsum[0] = 0;
				for (int i = 1; i <= 14; i++) {
					xorsum[0] = (byte) (xorsum[0] ^ ISO15693_GetMulSecurity[i]);
				}
				ISO15693_GetMulSecurity[15] = xorsum[0];
				ISO15693_GetMulSecurity[16] = (byte) 0xBB;	
				mSerialPort.write(ISO15693_GetMulSecurity);	
			}
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			
		if (Comm_Data[commflag][3] == 0)
				{
					byte[] len = new byte[1];
					System.arraycopy(Comm_Data[commflag],2, len, 0, 1);
					System.arraycopy(Comm_Data[commflag], 4, flags, 0, 1);
					len[0]= (byte) (len[0]-2);
					System.arraycopy(len,0,returnlen, 0, 1);
							
					copyResponse(Comm_Data[commflag], 5, pBuffer, len[0]);
					
					ret = 0;

		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, pBuffer, 0, 1);
		}

		return ret;

		}
	
	/**
	 * Uses slot 28 and passes dataSize bytes of data straight through. The length byte 2 +
	 * dataSize counts the command, the count byte and the data, so dataSize up to 253 fits.
	 * Example with dataSize 3: a 10-byte frame, length byte 5, checksum over indexes 1 to 7 stored
	 * at 8, and 0xBB at 9.
	 */
	public int API_ISO15693_TransCmd(int DeviceAddress, byte[]data,int dataSize,byte[] returnlen,byte[] pbuffer){
		
		int ret=1;
		commflag = 28;
		clearReply();
		byte xorsum[] = new byte[1];
		
		byte[] ISO15693_TransCmd = new byte[6+1+dataSize];
		ISO15693_TransCmd[0] = (byte) 0xAA;
		ISO15693_TransCmd[1] = (byte) DeviceAddress;
		ISO15693_TransCmd[2] = (byte) (2+dataSize);
		ISO15693_TransCmd[3] = (byte) 29;
		ISO15693_TransCmd[4] = (byte) dataSize;
		for(int i=0;i<dataSize;i++){
		ISO15693_TransCmd[5+i] = data[i];}
		xorsum[0] = 0;
		for (int i = 1; i <(5+dataSize); i++) {
			xorsum[0] = (byte) (xorsum[0] ^ ISO15693_TransCmd[i]);
		}
		ISO15693_TransCmd[5+dataSize] = xorsum[0];
		ISO15693_TransCmd[6+dataSize] = (byte)0xBB;		
		mSerialPort.write(ISO15693_TransCmd);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] len = new byte[1];
		if (Comm_Data[commflag][3] == 0)
		{
			System.arraycopy(Comm_Data[commflag], 2, len, 0, 1);
			// returnlen is the length byte minus 1, and that many bytes are copied from reply
			// index 4. For example, a length byte of 9 copies 8 bytes from indexes 4 to 11. A
			// length byte of 0 or 1 gives a count that copies nothing.
			len[0]=(byte) (len[0]-1);
			System.arraycopy(len,0,returnlen, 0, 1);
			copyResponse(Comm_Data[commflag], 4, pbuffer, len[0]);
			ret = 0;
		} else {
			ret = Comm_Data[commflag][3];
			System.arraycopy(Comm_Data[commflag], 4, pbuffer, 0, 1);
		}
		return ret;
	}
	
}
