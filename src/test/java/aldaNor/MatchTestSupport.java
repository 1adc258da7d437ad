package aldaNor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Test base folders, runs of a program's main in a child JVM, and the PATIENT table of the
 * MariaDB that db/start-db.sh starts, reached with the project's own settings.
 */
final class MatchTestSupport {

	private MatchTestSupport() {
	}

	static Properties settings() throws IOException {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("basedir")
				+ "/config/global-match.properties")) {
			prop.load(in);
		}
		return prop;
	}

	/** Makes base/config with the project's settings, pointing the three folders into base. */
	static Path newBase(Path base) throws IOException {
		Properties prop = settings();
		for (String dir : new String[] { "Input", "Output", "Processed" }) {
			Path path = Files.createDirectories(base.resolve(dir.toLowerCase()));
			prop.setProperty(dir + "FilesDirectory", path.toString());
		}
		Files.createDirectories(base.resolve("config"));
		try (OutputStream out = new FileOutputStream(base.resolve("config/global-match.properties").toFile())) {
			prop.store(out, null);
		}
		return base;
	}

	/** Points base's settings at a local port where no database listens. */
	static void withoutDatabase(Path base) throws IOException {
		Path config = base.resolve("config/global-match.properties");
		Files.writeString(config, Files.readString(config).replaceFirst("DbPort=\\d+", "DbPort=1"));
	}

	/** Runs main with GLOBAL_MATCH_BASE set to base and returns its exit status. */
	static int runMain(Class<?> program, Path base) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path"), program.getName());
		pb.environment().put("GLOBAL_MATCH_BASE", base.toString());
		pb.redirectErrorStream(true).redirectOutput(base.resolve("run.log").toFile());
		Process process = pb.start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "program did not end");
		return process.exitValue();
	}

	static Connection connect() throws Exception {
		Properties prop = settings();
		return DriverManager.getConnection("jdbc:mysql://" + prop.getProperty("DbHost") + ":"
				+ prop.getProperty("DbPort") + "/" + prop.getProperty("DbSchema"),
				prop.getProperty("DbUserName"), prop.getProperty("DbPassword"));
	}

	static void clearPatients() throws Exception {
		try (Connection db = connect()) {
			db.createStatement().executeUpdate("DELETE FROM patient");
		}
	}

	/** Each row of the query as its columns joined by ",". */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection db = connect(); ResultSet rs = db.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(",").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Inserts a row with GLOBAL_ID 0 and the five match keys given as "k1|k2|k3|k4|k5". */
	static void insertPatient(String pidHash, String keys) throws Exception {
		try (Connection db = connect(); PreparedStatement ps = db.prepareStatement(
				"INSERT INTO patient (GLOBAL_ID, PIDHASH, fnamelnamedobssn, lnamefnamedobssn,"
						+ " fnamelnameTdobssn, fnamelnamedobDssn, fnamelnamedobYssn)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, "0");
			ps.setString(2, pidHash);
			String[] key = keys.split("\\|", -1);
			for (int i = 0; i < 5; i++) {
				ps.setString(i + 3, key[i]);
			}
			ps.executeUpdate();
		}
	}
}
