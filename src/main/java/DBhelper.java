/*
 * Opens a SQLite connection to a database file under the Mark Util Config folder and creates the
 * two tables: Mark_table for stored device data and Mark_table_Kvit for queued commands. DBconn
 * must run before createDB_table or any use of conn.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBhelper {
	public Connection conn;
	public Statement statmt;
	public ResultSet resSet;

	// Подключение к БД !!!!!
	public void DBconn() throws ClassNotFoundException, SQLException {
		Class.forName("org.sqlite.JDBC");
		// The path is relative to the working directory, and SQLite creates the file if it is
		// absent.
		conn = DriverManager.getConnection("jdbc:sqlite:Mark Util Config/Mark_db.s3db");
		System.out.println("База данных Подключена!");
	}

	// Создание таблицы для БД !!!!!!
	public void createDB_table() throws ClassNotFoundException, SQLException {
		statmt = conn.createStatement();
		statmt.execute(
				"CREATE TABLE if not exists 'Mark_table'('ipAddress'text,'typePack'text,'iddev' text,'pass' blob,'date' text,'time' text,'byte512' text,'listCount' text,PRIMARY KEY(typePack,iddev,date,time));");
		statmt.execute(
				"CREATE TABLE if not exists 'Mark_table_Kvit'('iddev'text,'date'text,'time'text,'Kom'blob,'Send'text,'date_send'text,'time_send'text,'pass'blob,PRIMARY KEY(iddev,date,time));");

		System.out.println("Таблица создана или существует!");
	}
	
	public void CloseDB() throws ClassNotFoundException, SQLException{
			conn.close();
			statmt.close();
			resSet.close();
	}
}
