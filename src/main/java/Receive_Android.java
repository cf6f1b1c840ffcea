/*
 * Runs a UDP server on the Android port that answers data requests, stores commands and deletes
 * data through its own connection to the shared SQLite file. Each datagram fills a 44-byte buffer:
 * bytes 0-1 hold an ASCII type, 2-5 an ASCII decimal device id, 6-9 a password, and 42-43 a
 * checksum that must match before any type is handled. Types 01 and 02 reply with rows of
 * Mark_table, 07 stores a command, 09 deletes rows, and a packet equal to the ping key gets
 * test_ok. Errors inside the loop are printed, and then the next packet is awaited.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Receive_Android implements Runnable {

	/**
	 * Counts type 01 and 02 requests that passed the checksum, for the log lines only.
	 */
	long zp_count = 0;
	String iddev_bd;
	String date;
	String time;
	String byte512;
	String listCount;
	byte[] pass_bd;
	byte[] pass_read;
	String iddev_zp;
	int port;

	// Метод Запуск сервера !!!!!!!
	@Override
	public void run() {
		try {
			System.err.println("android:" + "Запуск андроид:\n");
			port = Integer.parseInt(Main.port_and);
			// Подключение к БД.
			final DBhelper db_android = new DBhelper();
			db_android.DBconn();
			System.err.println("android:" + "Подключено к БД\n");
			System.out.println(" Запуск: Успешно\n");
			System.out.println(" Подключение к порту " + port + ": ");
			DatagramSocket dsoc = new DatagramSocket(port);
			System.err.println("android:" + "Подключено к порту\n");
			// Bytes past the received length keep values from earlier packets, and msg below is
			// bounded by getLength, so the ping check sees only new bytes.
			byte[] buffer = new byte[44];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			System.out.println("Успешно\n");
			System.out.println(" Ожидание данных от Android устройств:\n");
			System.err.println("android:" + "Ожидание данных от Android устройств:\n");
			System.err.println("android:" + "-------------------------------------------------------------\n");
			while (true) {
				try {
					dsoc.receive(packet);

					System.err.println("android:" + "data_res_and=" + tobtstr(buffer) + "\n");

					String msg = new String(buffer, 0, packet.getLength());
					// ========================================================= Чтение CRC два байта ======================================
					String crc_from = String.format("%02X", buffer[42]) + String.format("%02X", buffer[43]);

					byte[] data42 = new byte[42];
					System.arraycopy(buffer, 0, data42, 0, data42.length);

					// ======================================================== CRC ===========================================================
					byte[] crc_from_me = tobt(getCRC16(data42, data42.length));

					// Формирование CRC
					byte[] data2 = new byte[2];

					// Each CRC byte is XORed with packet byte 1 or byte 5, so the expected
					// checksum depends on those header bytes too.
					data2[0] = (byte) (buffer[1] ^ crc_from_me[0]);
					data2[1] = (byte) (buffer[5] ^ crc_from_me[1]);

					// tobtstr yields lowercase hex while crc_from is uppercase, hence the
					// case-insensitive comparison.
					String crc_me = tobtstr(data2);

					// ======================================================== Проверка CRC
					// ==========================================================
					if (crc_me.equalsIgnoreCase(crc_from)) {

						String type = new String(buffer, 0, 2);

						if (type.equalsIgnoreCase("01") || type.equalsIgnoreCase("02")) {
							zp_count++;
							InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());

							int Clientport = packet.getPort();

							// ================================= Чтение ID Устройства
							// ===============================
							String iddev_zp = new String(buffer, 2, 4);
							// The id arrives as decimal text and is stored as four uppercase hex
							// digits: "0255" parses to 255, becomes "ff", then "00FF". Non-digit
							// text throws NumberFormatException, which the loop's catch reports.
							int iddev_int = Integer.parseInt(iddev_zp);

							String iddev_zp_text = Integer.toHexString(iddev_int);
							while (iddev_zp_text.length() < 4) {
								iddev_zp_text = "0" + iddev_zp_text;
							}

							iddev_zp_text = iddev_zp_text.toUpperCase();

							// ======================================= Чтение пароля
							// ===================================================
							pass_read = Arrays.copyOfRange(buffer, 6, 10);
							
							System.err.println("android:" + "Запрос №" + zp_count + " от " + iddev_zp_text + " IP: " + packet.getAddress().getHostAddress()+" Date = "+getDate()+" Time: "+getTime()+"\n");
							System.out.println(" Запрос №" + zp_count + " от " + iddev_zp_text + " IP: " + packet.getAddress().getHostAddress()+" Date = "+getDate()+" Time: "+getTime()+"\n");

							// =================== Запрос на данные ===============================
							String mon_date = new String(buffer, 12, 2);
							// The year is placed before the month, so the LIKE pattern is year,
							// month, then % and matches dates stored in getDate's yyMMdd form.
							String year_date = new String(buffer, 14, 2);
							String blok_num = new String(buffer, 16, 4);

							PreparedStatement ps = null;

							// Запрос последнего блока с данными по Количеству листов.
							if (type.equalsIgnoreCase("01")) {
								// COUNT(*) beside * makes SQLite return exactly one row: the count
								// with one matching row's columns, or count 0 with null columns.
								ps = db_android.conn.prepareStatement(
										"SELECT COUNT(*)AS count,* FROM Mark_table WHERE typePack = ? AND iddev=? AND listCount=? AND date LIKE ?");
								ps.setString(1, "!!");
								ps.setString(2, iddev_zp_text);
								ps.setString(3, blok_num);
								ps.setString(4, year_date + mon_date + "%");
								db_android.resSet = ps.executeQuery();
							}

							// Запрос всех доступных данных на сервере по ЕИ и Паролю
							if (type.equalsIgnoreCase("02")) {
								// The one-row count is left-joined to every ?? row of this device,
								// newest first. Each match carries the total, and no match still
								// yields one row with count 0.
								ps = db_android.conn.prepareStatement(
										"SELECT * FROM (SELECT COUNT(*)AS count FROM Mark_table WHERE typePack = ? AND iddev=?) LEFT JOIN Mark_table ON typePack = ? AND iddev=? ORDER BY date DESC, time DESC");
								ps.setString(1, "??");
								ps.setString(2, iddev_zp_text);
								ps.setString(3, "??");
								ps.setString(4, iddev_zp_text);
								db_android.resSet = ps.executeQuery();
							}

							int count = 0;

							try {
								// For type 02 this loop sends one datagram per stored row, and for
								// type 01 it runs once.
								while (db_android.resSet.next()) {

									// Подсчитываем количество найденных записей в БД.
									count = db_android.resSet.getInt("count");
									pass_bd = db_android.resSet.getBytes("pass");

									if (count == 0) {
										String send_no_data = "0200" + iddev_zp + blok_num;

										byte[] buf_no_data = tobt(send_no_data);
										// The header is "0200", the id digits and the block digits
										// read as hex, which gives 6 bytes, and it is then
										// zero-padded to 520 bytes.
										byte[] d = Arrays.copyOf(buf_no_data, 520);

										DatagramPacket packet_to_send_no_data = new DatagramPacket(d, d.length, ClientAddr,
												Clientport);
										dsoc.send(packet_to_send_no_data);
										System.out.println(" Ответ нет данных!\n");
										System.err.println("android:" + "Ответ нет данных!\n");
										System.err.println("android:" + "---------------------------------------------------------------------\n");
								

									}
									if (count != 0) {
										if (Arrays.equals(pass_read, pass_bd)) {
											iddev_bd = db_android.resSet.getString("iddev");
											date = db_android.resSet.getString("date");
											time = db_android.resSet.getString("time");
											byte512 = db_android.resSet.getString("byte512");
											listCount = db_android.resSet.getString("listCount");

											String send_to_client = "";
											if (type.equalsIgnoreCase("01"))
												send_to_client = "0200" + iddev_zp + listCount + byte512;
											if (type.equalsIgnoreCase("02"))
												send_to_client = "0200" + iddev_zp + "0000" + byte512;

											byte[] buf_hed = tobt(send_to_client);
											DatagramPacket packet_to_send = new DatagramPacket(buf_hed, buf_hed.length,
													ClientAddr, Clientport);

											dsoc.send(packet_to_send);

											System.out.println(" Ответ с данными!\n");
											System.err.println("android:" + "Ответ с данными!\n");
											System.err.println("android:" + "---------------------------------------------------------------------\n");
										}

										if (!Arrays.equals(pass_read, pass_bd)) {
											// A wrong password still gets a reply: the header
											// followed by a fixed ten-byte marker.
											String send_to_client_badkey = "0200" + iddev_zp
													+ "21212121212121212121";

											byte[] buf_hed_badkey = tobt(send_to_client_badkey);
											DatagramPacket packet_to_send_badkey = new DatagramPacket(buf_hed_badkey,
													buf_hed_badkey.length, ClientAddr, Clientport);

											dsoc.send(packet_to_send_badkey);
											System.out.println(" Ответ неверный ключ!\n");
											System.err.println("android:" + "Ответ неверный ключ!\n");

										}
									}

								}
							} finally {
								ps.close();
							}
						}
						// ==================== Для передачи команды =====================
						if (type.equalsIgnoreCase("07")) {
							String iddev_zp = new String(buffer, 2, 4);
							int iddev_int = Integer.parseInt(iddev_zp);

							String iddev_zp_text = Integer.toHexString(iddev_int);
							while (iddev_zp_text.length() < 4) {
								iddev_zp_text = "0" + iddev_zp_text;
							}

							iddev_zp_text = iddev_zp_text.toUpperCase();

							byte[] pass4b = Arrays.copyOfRange(buffer, 6, 10);
							// Bytes 10-41 form the 32-byte command, stored with Send "0" and with
							// date_send and time_send left null.
							byte[] Kom = Arrays.copyOfRange(buffer, 10, 42);

							System.err.println("android:" + "Запрос c командой от " + iddev_zp_text + " IP: "
									+ packet.getAddress().getHostAddress() + " Date = " + getDate() + " Time: "
									+ getTime() + "\n");

							String date_do = getDate();
							String time_do = getTime();

							// The key is device, date and time to the second. A second command
							// from one device within the same second fails the insert, and then no
							// acknowledgment is sent.
							PreparedStatement ps_ins = db_android.conn
									.prepareStatement("INSERT INTO Mark_table_Kvit ('iddev','date','time','Kom','Send','pass') "
											+ "VALUES (?,?,?,?,?,?);");
							ps_ins.setString(1, iddev_zp_text);
							ps_ins.setString(2, date_do);
							ps_ins.setString(3, time_do);
							ps_ins.setBytes(4, Kom);
							ps_ins.setString(5, "0");
							ps_ins.setBytes(6, pass4b);
							ps_ins.execute();
							ps_ins.close();

							System.out.println(" Данные с командой!\n");

							InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());
							int Clientport = packet.getPort();
							String send_to_clientok = "commandsendok";
							byte[] buf_hed_ok = send_to_clientok.getBytes();
							DatagramPacket packet_to_sendok = new DatagramPacket(buf_hed_ok,
									buf_hed_ok.length, ClientAddr, Clientport);

							dsoc.send(packet_to_sendok);

							System.err.println("android:" + "Данные с командой!\n");

						}
						if (type.equalsIgnoreCase("09")) {
							String iddev_zp = new String(buffer, 2, 4);
							int iddev_int = Integer.parseInt(iddev_zp);

							String iddev_zp_text = Integer.toHexString(iddev_int);
							while (iddev_zp_text.length() < 4) {
								iddev_zp_text = "0" + iddev_zp_text;
							}

							iddev_zp_text = iddev_zp_text.toUpperCase();
							// ======================================= Чтение пароля
							// ===================================================
							pass_read = Arrays.copyOfRange(buffer, 6, 10);

							System.out.println(" Запрос на удаление данных iddev=" + iddev_zp_text + "\n");

							PreparedStatement ps_to_del = db_android.conn
									.prepareStatement("DELETE FROM Mark_table WHERE iddev=? AND pass=?");
							ps_to_del.setString(1, iddev_zp_text);
							ps_to_del.setBytes(2, pass_read);
							ps_to_del.execute();
							ps_to_del.close();
							System.out.println(" Удаление данных по запросу!\n");

							System.err.println("android:" + "Удаление данных по запросу!\n");
						}
					}

					// ======================== Ответ на пинг =======================================
					if (msg.equalsIgnoreCase(Main.ping_key)) {
						InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());
						int Clientport = packet.getPort();
						String send_to_client = "test_ok";
						byte[] buf_hed = send_to_client.getBytes();
						DatagramPacket packet_to_send = new DatagramPacket(buf_hed, buf_hed.length, ClientAddr,
								Clientport);
						dsoc.send(packet_to_send);
					}
			
				} catch (Exception e) {
					System.out.println(e.toString());
					System.err.println("android:"+e.toString()+" str1");
				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			// Only failures before the loop land here, such as a missing or non-numeric port or a
			// socket that cannot bind, and the thread then ends.
			System.err.println("android:"+e.toString()+" str2");
		}
	}

	public final byte[] tobt(String hex) {
		// Parses digit pairs into bytes, so "0200" gives 0x02, 0x00. An odd trailing digit is
		// dropped because the length is halved.
		int arrLength = hex.length() >> 1;
		byte buf[] = new byte[arrLength];
		for (int i = 0; i < arrLength; ++i) {
			int index = i << 1;
			String l = hex.substring(index, index + 2);
			buf[i] = (byte) Integer.parseInt(l, 16);
		}
		return buf;
	}

	public final String tobtstr(byte[] buf) {
		StringBuffer stringBuffer = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			if ((buf[i] & 0xff) < 0x10) {
				stringBuffer.append("0");
			}
			stringBuffer.append(Long.toString(buf[i] & 0xff, 16));
		}
		return stringBuffer.toString();
	}

	public static String getDate() {
		Date now = new Date();
		DateFormat formatter = new SimpleDateFormat("yyMMdd");
		String s = formatter.format(now);
		return s;
	}

	public static String getTime() {
		Date now = new Date();
		DateFormat formatter = new SimpleDateFormat("HHmmss");
		String s = formatter.format(now);
		return s;
	}

	/**
	 * Reflected CRC-16 with polynomial 0x8408, start value 0xFFFF and no final XOR.
	 */
	public String getCRC16(byte[] toCRC, int len) {
		int crc = 0xFFFF;

		for (int pos = 0; pos < len; pos++) {

			int val = toCRC[pos];
			val &= 0xFF;
			crc ^= val;

			for (int i = 8; i != 0; i--) {
				if ((crc & 0x01) != 0) {
					crc >>= 1;
					crc ^= (0x8408);
				}

				else
					crc >>= 1;
			}
		}

		// toHexString drops leading zeros, so 0xABC gives "abc", which is padded to "0abc". crc
		// stays within 16 bits, so the loop ends.
		String crc16 = Integer.toHexString(crc);

		while (crc16.length() != 4)
			crc16 = "0" + crc16;
		return crc16;
	}

}
