/*
 * Starts the server in-process once, with a freshly written config folder, then drives it over UDP
 * through MarkClient on two ports: one for device packets and one for app packets. Each test
 * compares the hex of a reply with the expected bytes and reads the SQLite file directly to see
 * what was stored, queued or deleted. All tests share one server and one database, so each uses
 * its own device id to keep its rows apart. Several tests sleep just over a second between packets
 * so that rows get distinct time values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The server as Main starts it, in Surefire's working directory, with packets from the stand-in in stubs/.
public class MarkServerTest {
	/**
	 * start writes these ports into port.properties, so the server listens on them; it must answer
	 * a datagram holding just KEY with "test_ok".
	 */
	static final int DEV = 18389, AND = 18189;
	static final String RECEIPT = "212121210000AAB50";
	static final String KEY = "markping";
	static final String DB = "jdbc:sqlite:Mark Util Config/Mark_db.s3db";

	@BeforeAll
	static void start() throws Exception {
		// Removes the folder left by an earlier run so no old rows survive; reverse order puts
		// deeper paths first, so files go before their directories.
		File conf = new File("Mark Util Config");
		if (conf.exists())
			Files.walk(conf.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		conf.mkdirs();
		Files.write(new File(conf, "port.properties").toPath(),
				("device_port = " + DEV + "\nandroid_port = " + AND + "\npingkey = " + KEY).getBytes(StandardCharsets.ISO_8859_1));
		Main.main(new String[0]);
		// Polls the app port up to 50 times (200 ms reply wait plus 100 ms sleep, about 15 s)
		// without asserting; a server that never comes up makes the tests fail on their own.
		for (int i = 0; i < 50 && !"test_ok".equals(ping(AND)); i++)
			Thread.sleep(100);
	}

	/**
	 * Yields null when no reply arrives within 200 ms.
	 */
	static String ping(int port) throws Exception {
		byte[] r = MarkClient.send("127.0.0.1", port, KEY.getBytes(StandardCharsets.ISO_8859_1), 200);
		return r == null ? null : new String(r, StandardCharsets.ISO_8859_1);
	}

	static byte[] send(int port, byte[] p) throws Exception {
		return MarkClient.send("127.0.0.1", port, p, 1500);
	}

	static String hex(byte[] b) {
		return b == null ? null : MarkClient.hex(b);
	}

	/**
	 * Hex text for that many zero bytes, e.g. zeros(3) is "000000".
	 */
	static String zeros(int bytes) {
		return String.join("", Collections.nCopies(bytes, "00"));
	}

	/**
	 * Ids are stored as four hex digits, e.g. 102 becomes "0066" and 1234 becomes "04D2".
	 */
	static String iddev(int id) {
		return String.format("%04X", id);
	}

	/**
	 * Bytes 8 to 521 are 514 bytes: the 512-byte data block plus the two check bytes, which is
	 * what byte512 and the app replies are compared with.
	 */
	static String block(byte[] devicePacket) {
		return hex(Arrays.copyOfRange(devicePacket, 8, 522));
	}

	static List<String> rows(String sql, Object... args) throws Exception {
		List<String> out = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(DB);
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder(String.valueOf(rs.getObject(1)));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append('|').append(rs.getObject(i));
				out.add(sb.toString());
			}
		}
		return out;
	}

	@Test
	void deviceCurrentDataIsStoredAndAcknowledged() throws Exception {
		byte[] p = MarkClient.device("??", 1234, "PW01", "current data");
		// With no command queued, the receipt carries flag "0" and 32 zero bytes.
		assertEquals(RECEIPT + "0" + zeros(32), hex(send(DEV, p)));
		assertEquals(Arrays.asList("??|04D2|" + hex("PW01".getBytes()) + "|0|" + block(p)),
				rows("SELECT typePack,iddev,hex(pass),listCount,byte512 FROM Mark_table WHERE iddev=?", "04D2"));
	}

	@Test
	void deviceBlocksOfOneMonthAreNumbered() throws Exception {
		assertNotNull(send(DEV, MarkClient.device("!!", 102, "PW02", "b0")));
		Thread.sleep(1100);
		assertNotNull(send(DEV, MarkClient.device("!!", 102, "PW02", "b1")));
		// Blocks sent in one month are numbered from "0000" upward in time order.
		assertEquals(Arrays.asList("0000", "0001"), rows("SELECT listCount FROM Mark_table WHERE iddev=? ORDER BY time", iddev(102)));
		// past 9999 blocks of a month the number takes a fifth digit
		try (Connection c = DriverManager.getConnection(DB);
				PreparedStatement ps = c.prepareStatement("INSERT INTO Mark_table (typePack,iddev,date,time) VALUES ('!!',?,?,?)")) {
			// A single transaction makes the 10000 inserts quick; the date is the current yyMM
			// plus "00", so they count as this month's blocks for id 108.
			c.setAutoCommit(false);
			ps.setString(1, iddev(108));
			ps.setString(2, new SimpleDateFormat("yyMM").format(new Date()) + "00");
			for (int i = 0; i < 10000; i++) {
				ps.setString(3, String.format("%06d", i));
				ps.executeUpdate();
			}
			c.commit();
		}
		assertNotNull(send(DEV, MarkClient.device("!!", 108, "PW08", "b10000")));
		// The next block after 10000 existing ones gets a five-digit number.
		assertEquals(Arrays.asList("10000"), rows("SELECT listCount FROM Mark_table WHERE iddev=? AND byte512 IS NOT NULL", iddev(108)));
	}

	@Test
	void packetsWithABadCheckAreDropped() throws Exception {
		byte[] d = MarkClient.device("??", 103, "PW03", "x");
		// Flipping one bit of a check byte must make the server drop the packet without replying.
		d[521] ^= 1;
		assertNull(send(DEV, d));
		byte[] a = MarkClient.android("07", 103, "PW03", "CMD");
		a[42] ^= 1;
		assertNull(send(AND, a));
		// Neither the data table nor the command queue gets a row.
		assertEquals(Collections.emptyList(), rows("SELECT iddev FROM Mark_table WHERE iddev=? UNION ALL SELECT iddev FROM Mark_table_Kvit WHERE iddev=?", iddev(103), iddev(103)));
	}

	@Test
	void androidGetsAMonthBlockByNumber() throws Exception {
		byte[] p = MarkClient.device("!!", 104, "PW04", "numbered");
		assertNotNull(send(DEV, p));
		String mmyy = new SimpleDateFormat("MMyy").format(new Date());
		assertEquals("020001040000" + block(p), hex(send(AND, MarkClient.android("01", 104, "PW04", mmyy + "0000"))));
		// With a wrong password the reply is a fixed 10-byte tail instead of the block.
		assertEquals("02000104" + "21212121212121212121", hex(send(AND, MarkClient.android("01", 104, "XX04", mmyy + "0000"))));
		// A block number with nothing stored gives 514 zero bytes.
		assertEquals("020001040005" + zeros(514), hex(send(AND, MarkClient.android("01", 104, "PW04", mmyy + "0005"))));
	}

	@Test
	void androidGetsAllCurrentDataNewestFirst() throws Exception {
		// a request before the device has sent anything, and one with a negative id, leave both listeners working
		send(AND, MarkClient.android("02", 105, "PW05", ""));
		send(AND, MarkClient.android("02", -1, "PW05", ""));
		byte[] older = MarkClient.device("??", 105, "PW05", "older");
		assertNotNull(send(DEV, older));
		Thread.sleep(1100);
		byte[] newer = MarkClient.device("??", 105, "PW05", "newer");
		assertNotNull(send(DEV, newer));
		List<String> replies = new ArrayList<>();
		// Asks for up to 3 replies, so a third, unexpected reply would also fail the test.
		for (byte[] r : MarkClient.replies("127.0.0.1", AND, MarkClient.android("02", 105, "PW05", ""), 1500, 3))
			replies.add(hex(r));
		assertEquals(Arrays.asList("020001050000" + block(newer), "020001050000" + block(older)), replies);
	}

	@Test
	void queuedCommandGoesOutWithTheNextReceipt() throws Exception {
		assertEquals("commandsendok", new String(send(AND, MarkClient.android("07", 106, "PW06", "RESET")), StandardCharsets.ISO_8859_1));
		// A wrong password gets no command, and the queue row stays unsent with date_send NULL.
		assertEquals(RECEIPT + "0" + zeros(32), hex(send(DEV, MarkClient.device("??", 106, "XX06", "a"))));
		assertEquals(Arrays.asList("0|null"), rows("SELECT Send,date_send FROM Mark_table_Kvit WHERE iddev=?", iddev(106)));
		Thread.sleep(1100);
		// The command goes out padded to 32 bytes: "RESET" is 5 bytes, then 27 zeros.
		assertEquals(RECEIPT + "1" + hex("RESET".getBytes()) + zeros(27), hex(send(DEV, MarkClient.device("??", 106, "PW06", "b"))));
		List<String> kvit = rows("SELECT Send,date_send,time_send FROM Mark_table_Kvit WHERE iddev=?", iddev(106));
		// Sending sets Send to 1 and stamps a six-digit date and time.
		assertTrue(kvit.get(0).matches("1\\|\\d{6}\\|\\d{6}"), kvit.toString());
		Thread.sleep(1100);
		// A command that has been sent is not repeated.
		assertEquals(RECEIPT + "0" + zeros(32), hex(send(DEV, MarkClient.device("??", 106, "PW06", "c"))));
		// a later command is the latest row of the queue
		assertNotNull(send(AND, MarkClient.android("07", 106, "PW06", "STOP")));
		Thread.sleep(1100);
		// "STOP" is 4 bytes, so 28 zero bytes follow.
		assertEquals(RECEIPT + "1" + hex("STOP".getBytes()) + zeros(28), hex(send(DEV, MarkClient.device("??", 106, "PW06", "d"))));
	}

	@Test
	void androidDeletesOnlyRowsOfItsPassword() throws Exception {
		assertNotNull(send(DEV, MarkClient.device("??", 107, "PW07", "a")));
		assertNotNull(send(DEV, MarkClient.device("!!", 107, "OT07", "b")));
		// Delete sends no reply; afterwards only the row with the other password may remain.
		assertNull(send(AND, MarkClient.android("09", 107, "PW07", "")));
		assertEquals(Arrays.asList(hex("OT07".getBytes())), rows("SELECT hex(pass) FROM Mark_table WHERE iddev=?", iddev(107)));
	}

	@Test
	void pingKeyIsAnsweredOnBothPorts() throws Exception {
		// also after a device packet with a bad check, whose bytes stay in the listener's buffer
		byte[] d = MarkClient.device("??", 110, "PW10", "x");
		d[521] ^= 1;
		// The reply, if any, is ignored; only the pings that follow matter.
		MarkClient.send("127.0.0.1", DEV, d, 200);
		assertEquals("test_ok", ping(DEV));
		assertEquals("test_ok", ping(AND));
	}

	@Test
	void secondStartInTheSameFolderLeaves() throws Exception {
		// A second JVM with the same classpath and working directory finds the first server
		// running and exits.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Main")
				.redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		assertTrue(out.toString("UTF-8").contains("Mark Server Util is already running!!!"), out.toString("UTF-8"));
		// The first server must still answer after that attempt.
		assertEquals("test_ok", ping(AND));
	}
}
