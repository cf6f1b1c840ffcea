import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for the Mark field devices and for the Android app, which can't be had here.
 * Builds one packet as Receive_Device / Receive_Android read it, sends it over UDP
 * and prints each reply (text when it is text, else hex), or that none came.
 *
 *   java [-Dhost=127.0.0.1] [-Ddevice_port=8389] [-Dandroid_port=8189] stubs/MarkClient.java ARGS
 *   device ?? ID PASS [DATA]        device !! ID PASS [DATA]       ID decimal, PASS 4 chars, DATA up to 512 chars
 *   android 01 ID PASS MMYYNNNN     android 02 ID PASS
 *   android 07 ID PASS COMMAND      android 09 ID PASS             COMMAND up to 32 chars
 *   ping device|android KEY
 */
public class MarkClient {

	public static int crc16(byte[] b, int from, int to) {
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= b[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return crc;
	}

	static void put(byte[] p, int at, String text) {
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(t, 0, p, at, t.length);
	}

	// 522 bytes: type, id (2 bytes), pass (4), block 8..519, check 520..521
	public static byte[] device(String type, int id, String pass, String data) {
		byte[] p = new byte[522];
		put(p, 0, type);
		p[2] = (byte) (id >> 8);
		p[3] = (byte) id;
		put(p, 4, pass);
		put(p, 8, data);
		int crc = crc16(p, 8, 520);
		p[520] = (byte) ((crc >> 8) ^ p[21]);
		p[521] = (byte) (crc ^ p[25]);
		return p;
	}

	// 44 bytes: type, id as 4 digits, pass 6..9, for 01 MMYYNNNN at 12, for 07 the command at 10, check 42..43
	public static byte[] android(String type, int id, String pass, String extra) {
		byte[] p = new byte[44];
		put(p, 0, type);
		put(p, 2, String.format("%04d", id));
		put(p, 6, pass);
		put(p, type.equals("07") ? 10 : 12, extra);
		androidCheck(p);
		return p;
	}

	// bytes 42..43: CRC-16 of bytes 0..41, high byte XOR byte 1, low byte XOR byte 5
	public static void androidCheck(byte[] p) {
		int crc = crc16(p, 0, 42);
		p[42] = (byte) ((crc >> 8) ^ p[1]);
		p[43] = (byte) (crc ^ p[5]);
	}

	// the replies, at most max, each within timeoutMs of the one before
	public static List<byte[]> replies(String host, int port, byte[] packet, int timeoutMs, int max) throws Exception {
		List<byte[]> out = new ArrayList<>();
		DatagramSocket s = new DatagramSocket();
		try {
			s.setSoTimeout(timeoutMs);
			s.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), port));
			while (out.size() < max) {
				DatagramPacket r = new DatagramPacket(new byte[2048], 2048);
				s.receive(r);
				out.add(Arrays.copyOf(r.getData(), r.getLength()));
			}
		} catch (SocketTimeoutException e) {
		} finally {
			s.close();
		}
		return out;
	}

	// the reply, or null when none came within timeoutMs
	public static byte[] send(String host, int port, byte[] packet, int timeoutMs) throws Exception {
		List<byte[]> r = replies(host, port, packet, timeoutMs, 1);
		return r.isEmpty() ? null : r.get(0);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	public static void main(String[] a) throws Exception {
		String arg = a.length > 4 ? a[4] : "";
		boolean dev = a[0].equals("device") || (a[0].equals("ping") && a[1].equals("device"));
		byte[] packet = a[0].equals("ping") ? a[2].getBytes(StandardCharsets.ISO_8859_1)
				: dev ? device(a[1], Integer.parseInt(a[2]), a[3], arg) : android(a[1], Integer.parseInt(a[2]), a[3], arg);
		int port = Integer.getInteger(dev ? "device_port" : "android_port", dev ? 8389 : 8189);
		List<byte[]> replies = replies(System.getProperty("host", "127.0.0.1"), port, packet, 2000, Integer.MAX_VALUE);
		if (replies.isEmpty())
			System.out.println("no reply");
		for (byte[] reply : replies)
			if (new String(reply, StandardCharsets.ISO_8859_1).matches("[\\x20-\\x7e]+"))
				System.out.println(reply.length + " bytes: " + new String(reply, StandardCharsets.ISO_8859_1));
			else
				System.out.println(reply.length + " bytes: " + hex(reply));
	}
}
