/*
 * Starts the server and keeps a second copy from running alongside it. It redirects System.err to
 * a timestamped log file, writes a default port.properties on first run, and reads the ports and
 * ping key into static fields. It then locks Check.lock, opens the database, ensures the tables
 * exist, and starts Receive_Device and Receive_Android on their own threads. The threads read
 * those static fields, so they must be set before the threads start, and a shutdown hook releases
 * the lock when the JVM exits.
 */
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTextArea;

public class Main  {
	public static JFrame frmMarkServerUtil;
	public static int state;
	public static DBhelper bd;
	public static File f;
	public static FileChannel channel;
	public static FileLock lock;
	public static JTextArea textArea;
	public static JTextArea textArea_and;
	public static String port_dev;
	public static String port_and;
	public static String ping_key;

		public static void main(String[] args) {
			try {
				//========================================================================= Логирование ошибок ==========================================================
				File dirPath = new File("Mark Util Config/log");
				if (!dirPath.isDirectory()) {
					dirPath.mkdirs();
					dirPath.mkdir();
				}

				try {

					// Every later System.err print, including the receiver threads' logs, goes to
					// this file, named yyMMdd_HHmmss.txt from getDate and getTime.
					System.setErr(new PrintStream(new File("Mark Util Config/log/" + getDate() + "_" + getTime() + ".txt")));

					// The default file has no pingkey entry, so ping_key stays null and no packet
					// matches it until one is added.
					String con_text = "device_port = " + "8389" + "\n" + "android_port = " + "8189";

					File config = new File("Mark Util Config/port.properties");
					if (!config.exists()) {
						config.createNewFile();
						PrintWriter out = new PrintWriter(config.getAbsolutePath());
						try {
							out.print(con_text);
						} finally {
							out.close();
						}
					}
				} catch (IOException e) {
					System.out.println(e.toString());
				}

				try {
					Properties props = new Properties();
					InputStream inputStream = new FileInputStream(new File("Mark Util Config/port.properties"));
					Reader reader = new InputStreamReader(inputStream, "UTF-8");
					props.load(reader);
					reader.close();
					port_dev = props.getProperty("device_port");
					port_and = props.getProperty("android_port");
					ping_key = props.getProperty("pingkey");
					System.out.println("port1 = " + port_dev + " port2 = " + port_and);
				} catch (Exception e) {
					System.out.println(e.toString());
				}

				f = new File("Mark Util Config/Check.lock");
				channel = new RandomAccessFile(f, "rw").getChannel();
				// tryLock returns null when another process already holds the lock, which is how a
				// second instance detects the first and exits.
				lock = channel.tryLock();
				if (lock == null) {
					channel.close();
					System.out.println("Mark Server Util is already running!!!");
					System.exit(0);
				}
				ShutdownHook shutdownhook = new ShutdownHook();
				Runtime.getRuntime().addShutdownHook(shutdownhook);

				new Main();
				bd = new DBhelper();
				// Создание Таблицы .
				bd.DBconn();
				bd.createDB_table();

				new Thread(new Receive_Device()).start();
				new Thread(new Receive_Android()).start();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public static void unlockFile() {
			try {
				if (lock != null) {
					lock.release();
					channel.close();
					// Deleting the file after release leaves no Check.lock behind, and the next
					// start recreates it.
					f.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		static class ShutdownHook extends Thread {
			@Override
			public void run() {
				unlockFile();
			}
		}

		protected static Image createImage(String description) {
			// The image is looked up next to the Main class on the classpath, and a missing
			// resource yields null.
			URL imageURL = Main.class.getResource("tray.png");

			if (imageURL == null) {
				System.err.println("Resource not found: " + imageURL);
				return null;
			} else {
				return (new ImageIcon(imageURL, description)).getImage();
			}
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
	}
