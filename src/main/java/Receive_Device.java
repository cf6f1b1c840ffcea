/*
 * Receives UDP datagrams from devices on a port set in Main, checks each one against a checksum,
 * stores it in a database and answers with a receipt that can carry a waiting command. run opens
 * the DBhelper connection and the socket once, then loops forever over one reused 522-byte buffer.
 * A checked packet whose first two bytes are "??" or "!!" is inserted into Mark_table.
 * Mark_table_Kvit is then queried for that device's command state to build the reply. Any datagram
 * whose whole text equals Main.ping_key gets "test_ok", whether or not it passes the checksum. The
 * static clock helpers, tobt, getHexString and getCRC16 are the shared tools the loop calls for
 * timestamps, hex conversion and the checksum.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Receive_Device implements Runnable {

    /**
     * date, mdate and time are overwritten for each accepted packet. The public iddevtoBD field is
     * never assigned here, because run declares a local variable of the same name.
     */
    public String iddevtoBD, date, time, mdate;
    int port;



    @Override
    public void run() {
        try {
            System.err.println("device:Запуск устройство:\n");

            // A non-numeric Main.port_dev throws NumberFormatException into the outer catch, so
            // run ends before any socket is opened.
            port=Integer.parseInt(Main.port_dev);
            DBhelper db_div=new DBhelper();
            db_div.DBconn();
            System.err.println("device:Подключено к БД\n");
            System.out.println(" Запуск: Успешно\n");
            System.out.println(" Подключение к порту " + port + ": ");
            // Failing to bind the port, for example when it is already in use, also ends run
            // through the outer catch.
            DatagramSocket dsoc = new DatagramSocket(port);
            System.err.println("device:Подключено к порту\n");

            // The layout follows the offsets read below: bytes 0-1 are the type, 2-3 the device
            // id, 4-7 the password, 8-519 the 512 data bytes and 520-521 the check bytes, 522 in
            // all.
            byte[] buffer = new byte[522];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            System.out.println("Успешно\n");
            System.out.println(" Ожидание данных от Mark устройств:\n");
            System.err.println("device:Ожидание данных от Mark устройств:\n");
            System.err.println("device:-------------------------------------------------------------\n");
            while (true) {
                try
                {
                     // receive blocks until a datagram arrives. The buffer is reused, so after a
                     // shorter datagram the later offsets still hold bytes from earlier packets.
                     // The checks below read fixed offsets and ignore packet.getLength().
                     dsoc.receive(packet);

                     String data_res_div=getHexString( buffer);
                    System.err.println("device:data_res_div="+data_res_div+"\n");

                    // Only the received length is decoded, using the default charset. This text is
                    // used only for the ping comparison.
                    String msg_res = new String(buffer, 0, packet.getLength());
                    // This range holds 514 bytes: the 512 data bytes plus the two check bytes. It
                    // is what gets stored as hex in the byte512 column.
                    byte[] byte512=Arrays.copyOfRange(buffer, 8, buffer.length);
                      // This range holds exactly the 512 bytes the CRC covers.
                      byte[] data512=Arrays.copyOfRange(buffer, 8, 520);
                    // контрольная сумма: CRC16 от байтов 8..519, XOR с байтами 21 и 25 пакета, сверяется с байтами 520..521
                    byte[] KEY=tobt(getCRC16(data512,data512.length));
                    // KEY[0] is the CRC's high byte, because getCRC16 returns its hex high byte
                    // first. For a CRC of 0x1234 with buffer[21]=0x00 and buffer[25]=0xFF, the
                    // expected check bytes are 0x12 and 0xCB.
                    byte b_xor1=(byte)(buffer[8+13] ^ KEY[0]);
                    byte b_xor2=(byte)(buffer[8+17] ^ KEY[1]);
                    // %02x gives exactly two lowercase digits even for negative bytes. Both sides
                    // therefore have four characters and are compared ignoring case.
                    String chk=String.format("%02x", b_xor1)+String.format("%02x", b_xor2);
                    String vs=String.format("%02x", buffer[520])+String.format("%02x", buffer[521]);
                    String byte512HEX=getHexString(byte512);
                     // A packet that fails the check skips the database and the reply, but still
                     // reaches the ping test below.
                     if (chk.equalsIgnoreCase(vs)) {
                            String type=new String(buffer,0,2);

                     if(type.equalsIgnoreCase("??")||type.equalsIgnoreCase("!!")) {

                         // The two id bytes become four uppercase hex characters, e.g. 0x01,0xA2
                         // gives "01A2". This string is the device key in both tables.
                         byte[] idd = Arrays.copyOfRange(buffer, 2, 4);
                         String iddevtoBD = getHexString(idd);

                         byte[] pass =Arrays.copyOfRange(buffer, 4, 8);

                         date = getDate();
                         mdate = getYearMonth();
                         time = getTime();
                         String ipadd = packet.getAddress().getHostAddress();
                         
                         
                         //выборка значения при установки соединения об отсутствии данных
                         try {
                             // count stays -1 for "??" packets and is never used for them.
                             int count=-1;
                             if(type.equalsIgnoreCase("!!")) {
                                 // The query counts this device's "!!" rows whose yyMMdd date
                                 // starts with the current yyMM, taken before the insert below.
                                 // With three such rows already stored this month, count is 3.
                                 PreparedStatement ps_count = db_div.conn.prepareStatement("SELECT COUNT(*)AS count FROM Mark_table WHERE typePack=? AND iddev=? AND date LIKE ?");
                                 ps_count.setString(1, type);
                                 ps_count.setString(2, iddevtoBD);
                                 ps_count.setString(3, mdate + "%");
                                 db_div.resSet = ps_count.executeQuery();
                                 while (db_div.resSet.next()) {
                                     count = db_div.resSet.getInt("count");
                                 }
                                 ps_count.close();
                             }

                             PreparedStatement ps = db_div.conn.prepareStatement("INSERT INTO Mark_table ('typePack','iddev','pass','date','time','byte512','listCount','ipAddress') VALUES (?,?,?,?,?,?,?,?);");
                             ps.setString(1, type);
                             ps.setString(2, iddevtoBD);
                             ps.setBytes(3, pass);
                             ps.setString(4, date);
                             ps.setString(5, time);
                             ps.setString(6, byte512HEX);
                             if(type.equalsIgnoreCase("!!")) {
                                 String countDB=String.valueOf(count);
                                 // The loop left-pads with zeros to four characters, so 3 becomes
                                 // "0003". A value that already has four or more characters is
                                 // left unchanged.
                                 do {
                                     if(countDB.length()<4)
                                     countDB = "0"+countDB;
                                 } while (countDB.length()<4);
                                 ps.setString(7,countDB );
                             }else {
                                 ps.setInt(7, 0);
                             }
                             ps.setString(8, ipadd);
                             ps.execute();
                             ps.close();

                             System.out.println("Новые данные от IP: " + packet.getAddress().getHostAddress() + " Дата: " + date + " Время: " + time + "\n");
                             System.err.println("device:Новые данные от id = "+iddevtoBD+" IP: " + packet.getAddress().getHostAddress() + " Дата: " + date + " Время: " + time + "\n");
                             InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());
                             int Clientport = packet.getPort();
                             //выборка из бд кол-во новых данных для отправки
                             int count_off=-1;
                             // COUNT(*) makes the query return a row even when the device has no
                             // rows in Mark_table_Kvit; count_off is then 0. The pass, Send, Kom,
                             // date and time columns of that row are read below.
                             PreparedStatement  ps_count_kv = db_div.conn.prepareStatement("SELECT COUNT(*)AS count,MAX(date||time),* FROM Mark_table_Kvit WHERE iddev=? ORDER BY date DESC, time DESC LIMIT 1");
                             ps_count_kv.setString(1, iddevtoBD);
                             db_div.resSet = ps_count_kv.executeQuery();



                             // A reply is sent only inside this branch, and ps_count_kv is closed
                             // only here.
                             if(db_div.resSet.next()) {
                                 count_off = db_div.resSet.getInt("count");

                               // Arrays.equals returns false when either array is null, so a
                               // missing stored password counts as a mismatch.
                               final byte[] passFromBd = db_div.resSet.getBytes("pass");
                                 byte[] Kom;
                                 String date1 = "";
                                 String time1 = "";
                                 byte[] kvit;
                                 // 41 bytes holds the 9-byte receipt plus up to 32 command bytes.
                                 // Unused bytes stay zero, and all 41 are always sent. A Kom
                                 // longer than 32 bytes makes arraycopy throw into the catch
                                 // below, and no reply goes out.
                                 byte[] cop_arr = new byte[41];
                                 // A command is sent only when a record exists, its Send is 0, the
                                 // packet is "??" and the password matches. Every other path
                                 // answers with the plain receipt ending in 00.
                                 if (count_off > 0) {
                                     String send = db_div.resSet.getString("Send");
                                     // A null or non-numeric Send throws NumberFormatException
                                     // into the catch below, so nothing is sent.
                                     int send_int = Integer.parseInt(send);

                                     if (send_int == 0) {
                                         if(type.equalsIgnoreCase("??")) {

                                             Kom = db_div.resSet.getBytes("Kom");
                                             date1 = db_div.resSet.getString("date");
                                             time1 = db_div.resSet.getString("time");
                                             // The update is keyed by device plus the stored date
                                             // and time, and marks that record as sent with the
                                             // current timestamp. It runs only when the password
                                             // matches. After a mismatch Send stays 0, so the
                                             // command is offered again on the next "??".
                                             PreparedStatement ps_upd = db_div.conn.prepareStatement("UPDATE Mark_table_Kvit SET date_send=?,time_send=?,Send=? WHERE iddev=? AND date=? AND time=?");
                                             ps_upd.setString(1, getDate());
                                             ps_upd.setString(2, getTime());
                                             ps_upd.setString(3, "1");
                                             ps_upd.setString(4, iddevtoBD);
                                             ps_upd.setString(5, date1);
                                             ps_upd.setString(6, time1);


                                             System.err.println("pass match = "+Arrays.equals(pass, passFromBd)+"\n");

                                             //проверка пароля устройства
                                             if(Arrays.equals(pass, passFromBd)){
                                                 ps_upd.execute();
                                             }
                                             ps_upd.close();

                                             // The final byte of the receipt, 01 or 00, reports
                                             // the password result. tobt turns the 18 hex
                                             // characters into 9 bytes.
                                             String send_to_client = Arrays.equals(pass, passFromBd) ? "212121210000AAB501" : "212121210000AAB500";

                                             kvit = tobt(send_to_client);
                                             System.arraycopy(kvit, 0, cop_arr, 0, kvit.length);
                                             if(Arrays.equals(pass, passFromBd)){
                                                 System.arraycopy(Kom, 0, cop_arr, kvit.length, Kom.length);
                                             }

                                         }else{
                                             // "!!" packets never receive a pending command, even
                                             // when one is waiting.
                                             String send_to_client = "212121210000AAB500";
                                             kvit = tobt(send_to_client);
                                             System.err.println("device:Квитанция = "+getHexString(kvit)+"\n");
                                             System.arraycopy(kvit, 0, cop_arr, 0, kvit.length);

                                         }


                                     } else {
                                         String send_to_client = "212121210000AAB500";
                                         kvit = tobt(send_to_client);
                                         System.err.println("device:Квитанция = "+getHexString(kvit)+"\n");
                                         System.arraycopy(kvit, 0, cop_arr, 0, kvit.length);
                                     }

                                 } else {
                                     String send_to_client = "212121210000AAB500";
                                     kvit = tobt(send_to_client);
                                     System.err.println("device:Квитанция = "+getHexString(kvit)+"\n");
                                     System.arraycopy(kvit, 0, cop_arr, 0, kvit.length);
                                 }
                                 //закрытие запроса проверки данных

                                 ps_count_kv.close();
                                 DatagramPacket packet_to_send = new DatagramPacket(cop_arr,
                                         cop_arr.length,
                                         ClientAddr,
                                         Clientport);
                                 dsoc.send(packet_to_send);
                                 System.out.println("Квитанция " + cop_arr.length + " байт на IP:" + ClientAddr + " на порт:" + Clientport + "\n");
                                 System.err.println("device:Квитанция " + cop_arr.length + " байт на IP:" + ClientAddr + " на порт:" + Clientport + "\n");

                             }
                         } catch (Exception e) {
                             System.out.println(e.toString());
                         }

                     }
                     }

                    // This comparison runs for every datagram, including ones that failed the
                    // checksum or caused a database exception.
                    if(msg_res.equalsIgnoreCase(Main.ping_key)){
                    InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());
                    int Clientport = packet.getPort();
                    String send_to_client = "test_ok";
                    byte[] buf_hed = send_to_client.getBytes();
                    DatagramPacket packet_to_send = new DatagramPacket(buf_hed,
                            buf_hed.length,
                            ClientAddr,
                            Clientport);
                    dsoc.send(packet_to_send);
                    }

                    System.err.println("device:-------------------------------------------------------------\n");
                }
                    catch (Exception e){
                        // A failure while handling one packet is logged and the loop goes on to
                        // the next datagram.
                        System.err.println("device:"+e.toString()+" str1");
                    }
            }
        } catch (Exception e) {
            // Only startup failures land here, and they end run.
            System.out.println(e.toString());
            System.err.println("device:"+e.toString()+" str2");
        }
    }

    /**
     * A new SimpleDateFormat is built on each call using the default time zone. The result is six
     * characters with a two-digit year.
     */
    public static String getDate() {
        Date now = new Date();
        DateFormat formatter = new
                SimpleDateFormat("yyMMdd");
        String s = formatter.format(now);

        return s;
    }

    /**
     * This is the prefix of getDate's result, so it matches stored dates through the LIKE pattern
     * with "%".
     */
    public static String getYearMonth() {
        Date now = new Date();
        DateFormat formatter = new
                SimpleDateFormat("yyMM");
        String s = formatter.format(now);

        return s;
    }


    /**
     * The 24-hour HHmmss format means date followed by time sorts chronologically as text.
     */
    public static String getTime() {
        Date now = new Date();
        DateFormat formatter = new
                SimpleDateFormat("HHmmss");
        String s = formatter.format(now);

        return s;
    }





    /**
     * Each pair of hex digits becomes one byte, e.g. "AAB5" gives {(byte)0xAA, (byte)0xB5};
     * parseInt returns 170 and the cast wraps it. A trailing odd character is ignored, and non-hex
     * text throws NumberFormatException.
     */
    public final byte[] tobt(String hex) {
        int arrLength = hex.length() >> 1;
        byte[] buf = new byte[arrLength];

        for (int i = 0; i < arrLength; ++i) {
            int index = i << 1;
            String l = hex.substring(index, index + 2);
            int num = Integer.parseInt(l, 16);
            buf[i] = (byte)num;
        }
        return buf;
    }

    /**
     * The digits are uppercase, so getHexString output is uppercase, while the checksum strings
     * are lowercase.
     */
    static protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String getHexString(byte[] b) {
        char[] hexChars = new char[b.length * 2];
        for( int j = 0; j < b.length; j++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF".
            int v = b[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

          /**
           * This is a bitwise reflected CRC with start value 0xFFFF, polynomial 0x8408 and no
           * final XOR, over the first len bytes of toCRC. A len larger than the array throws. The
           * result is four lowercase hex characters, ready for tobt.
           */
          public String getCRC16 (byte [] toCRC,int len)

          {
              int i, j;
              int CRC = 0xFFFF;
              for (i = 0; i<len; i++)
          {
              CRC ^= 0xFF & toCRC[i];
              // Each byte is processed least significant bit first, with eight shift steps.
              for (j = 8; j != 0; j--)
              {
                  if ((CRC & 0x0001) != 0)
                      CRC = (CRC >> 1) ^ 0x8408;
                  else
                      CRC >>= 1;
              }
          }
             // CRC never exceeds 0xFFFF, so toHexString gives at most four characters and the
             // padding loop ends. For example, 0x3a gives "3a", which is padded to "003a".
             String val1=Integer.toHexString(CRC);
             do {
                 if(val1.length()!=4)
                 val1 = "0"+val1;
             } while (val1.length()!=4);

              return val1;
          }

}
