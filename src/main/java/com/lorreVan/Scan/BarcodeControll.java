/*
 * Drives a barcode scanner over one serial port: opening powers it with the trigger line high, a
 * scan runs while that line is held low, and read and write pass raw bytes over the port.
 */
package com.lorreVan.Scan;

import iData95.serial.SerialPort;

/**
 * 对外接口类
 */
public class BarcodeControll 
{	
	private SerialPort mSerialPort = new SerialPort();
	
	/**
	 * Codes passed to SetIoState: ON and OFF switch scanner power, and TRIG_HIGH and TRIG_LOW set
	 * the trigger line level.
	 */
	final int IOCTRL_PMU_BARCODE_ON = 5;
	final int IOCTRL_PMU_BARCODE_OFF = 6;
	final int IOCTRL_PMU_BARCODE_TRIG_HIGH = 17;
	final int IOCTRL_PMU_BARCODE_TRIG_LOW = 18;
	
	public void Barcode_open()
	{
		mSerialPort.open("/dev/ttyMT3", 9600, 8, 'N', 1);
		mSerialPort.SetIoState(IOCTRL_PMU_BARCODE_ON);
		// The trigger starts high, so the scanner stays idle until Barcode_StarScan pulls it low.
		mSerialPort.SetIoState(IOCTRL_PMU_BARCODE_TRIG_HIGH);
	}
	
	public void Barcode_Close()
	{
		mSerialPort.SetIoState(IOCTRL_PMU_BARCODE_OFF);
		mSerialPort.close();
		mSerialPort.SetIoState(IOCTRL_PMU_BARCODE_TRIG_LOW);
	}
	
	public void Barcode_StarScan()
	{
		mSerialPort.SetIoState(IOCTRL_PMU_BARCODE_TRIG_LOW);
	}
	
	public void Barcode_StopScan()
	{
		mSerialPort.SetIoState(IOCTRL_PMU_BARCODE_TRIG_HIGH);
	}
	
	public byte[] Barcode_Read()
	{
		return mSerialPort.read();
	}
	
	public void Barcode_Write(byte [] data)
	{
		 mSerialPort.write(data);
	}
	
};
