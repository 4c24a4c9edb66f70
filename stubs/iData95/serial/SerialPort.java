/*
 * Stand-in for the handheld terminal's own serial-port class (native code on the terminal, which
 * no registry serves) and for the module at the other end of each line. Each device path is one
 * line to one module. A test or the example plays the module through sent, reply and send; the
 * power and trigger lines given to SetIoState are read back through ioStates. It makes up no
 * answer of its own.
 */
package iData95.serial;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class SerialPort {
	/**
	 * One line to one module: what the terminal wrote, what the module sent that was not read
	 * yet, and the replies that wait for the next frames written.
	 */
	private static class Line {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final Queue<byte[]> replies = new ArrayDeque<byte[]>();
	}

	private static final Map<String, Line> lines = new HashMap<String, Line>();
	private static final List<Integer> ioStates = new ArrayList<Integer>();

	/** The line this port is open on, or null while it is closed. */
	private volatile Line mLine;

	private static Line line(String path) {
		synchronized (lines) {
			Line line = lines.get(path);
			if (line == null) {
				line = new Line();
				lines.put(path, line);
			}
			return line;
		}
	}

	public void open(String path, int baudrate, int dataBits, char parity, int stopBits) {
		mLine = line(path);
	}

	public void close() {
		mLine = null;
	}

	/** Power and trigger lines belong to the terminal, not to one port, so this works closed too. */
	public void SetIoState(int state) {
		synchronized (ioStates) {
			ioStates.add(state);
		}
	}

	/** What the module sent that was not read yet; an empty array when there is none or the port is closed. */
	public byte[] read() {
		Line line = mLine;
		if (line == null) {
			return new byte[0];
		}
		synchronized (line) {
			byte[] data = line.received.toByteArray();
			line.received.reset();
			return data;
		}
	}

	/** A frame written on a closed port goes nowhere. Each frame written releases the oldest waiting reply. */
	public void write(byte[] data) {
		Line line = mLine;
		if (line == null) {
			return;
		}
		synchronized (line) {
			line.sent.write(data, 0, data.length);
			byte[] reply = line.replies.poll();
			if (reply != null) {
				line.received.write(reply, 0, reply.length);
			}
		}
	}

	/** The bytes written to path since the last call, taken off the line. */
	public static byte[] sent(String path) {
		Line line = line(path);
		synchronized (line) {
			byte[] data = line.sent.toByteArray();
			line.sent.reset();
			return data;
		}
	}

	/** The module sends data once the next frame is written to path; replies wait in order. */
	public static void reply(String path, byte[] data) {
		Line line = line(path);
		synchronized (line) {
			line.replies.add(data.clone());
		}
	}

	/** The module sends data now, as a barcode engine sends a scanned code. */
	public static void send(String path, byte[] data) {
		Line line = line(path);
		synchronized (line) {
			line.received.write(data, 0, data.length);
		}
	}

	/** The values given to SetIoState since the last call, in order. */
	public static int[] ioStates() {
		synchronized (ioStates) {
			int[] states = new int[ioStates.size()];
			for (int i = 0; i < states.length; i++) {
				states[i] = ioStates.get(i);
			}
			ioStates.clear();
			return states;
		}
	}
}
