/*
 * Loads comma-separated rows of hashed patient identifiers from input files into a PATIENT
 * database table. main reads GLOBAL_MATCH_BASE and builds the path to the properties file, and
 * readConfig then fills the static directory, log and database fields that every later step reads,
 * so it must run first. processGlobalPatientMatchIntake lists the Site*.csv files in the input
 * directory and hands each one to readFileIn. readFileIn opens one shared connection on first use,
 * skips the header row, appends rows with missing required columns to a .bad file beside the
 * input, and inserts each remaining row with its own statement. Progress goes to standard output
 * and to a log file named by the current date.
 */
package aldaNor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Every field and method is static, so one run of main shares one set of config values, one
 * connection and one prepared statement across all input files.
 */
public class GlobalPatientMatchIntake {

	// scheduler
	private final static ScheduledExecutorService execService = Executors
			.newScheduledThreadPool(1);
	// generic counter
	private final static AtomicInteger count = new AtomicInteger(0);
	// date variables for file names, timestamps, etc
	private static final DateTimeFormatter dateTimeformat = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Gives eight date digits, a hyphen and six time digits, and is used only by dateTimeNowHL7.
	 */
	private static final DateTimeFormatter dateTimeHL7format = DateTimeFormatter
			.ofPattern("yyyyMMdd-HHmmss");
	// miscellaneous strings
	private static final String directorySeparator = "/";

	/**
	 * changeFileExtension and getFileName split on the last occurrence of this dot.
	 */
	private static final String aDot = ".";
	private static final String delimPipe = "|";
	private static final String delimComma = ",";
	// config variables
	private static String facility = null;
	private static String configRootPath;
	private static String configFilePath;
	private static final String configFileName = "global-match.properties";
	private static String inputDir;
	private static String outputDir;
	private static String processedDir;
	/**
	 * Holds a path prefix, not a whole file name: writeLog appends the ISO date and .txt to it,
	 * which gives one log file per day.
	 */
	private static String logFile;
	private static String logFileDir;
	private static final String logFileName = "match-log-";
	private static final String messageIdFileName = "matchId-";
	private static String messageIdFile;
	private static String inputFile1 = null;
	private static String outputFile1 = null;
	private static String exceptionFile = null;
	// other shared variables
	private static String tempMessage = null;
	// database variables
	private static String dbHost = null;
	private static String dbPort = null;
	private static String dbSchema = null;
	private static String dbUserDomain = null;
	private static String dbUserName = null;
	private static String dbUserPass = null;
	private static String databaseName = null;
	/**
	 * Set by openDbConnection the first time readFileIn runs, then reused for every later file;
	 * openDbConnection ends the process if it cannot connect, so db is non-null once that call
	 * returns.
	 */
	private static Connection db;
	/**
	 * Holds the statement for the current row; readFileIn closes it and prepares a new one for
	 * each row it inserts.
	 */
	private static PreparedStatement preparedStmt = null;
	private static ResultSet resultSet = null;

	/**
	 * These are zero-based column positions in a split input row, and the INSERT binds each one to
	 * the parameter one past its own number plus one, so siteid at index 0 goes to parameter 2 and
	 * exception_flg at index 13 goes to parameter 15.
	 */
	private static int siteid_Idx = 0;
	private static int projectid_Idx = 1;
	private static int PIDHASH_Idx = 2;
	private static int fnamelnamedobssn_Idx = 3;
	private static int lnamefnamedobssn_Idx = 4;
	private static int fnamelnamedob_Idx = 5;
	private static int lnamefnamedob_Idx = 6;
	private static int fnamelnameTdobssn_Idx = 7;
	private static int fnamelnameTdob_Idx = 8;
	private static int fname3lnamedobssn_Idx = 9;
	private static int fname3lnamedob_Idx = 10;
	private static int fnamelnamedobDssn_Idx = 11;
	private static int fnamelnamedobYssn_Idx = 12;
	private static int exception_flg_Idx = 13;

	// first line of file is a header
	private static int recordsToSkip = 1;

	// null when the class path has no root resource, as with some packaged jars
	private static String rootPath = Optional.ofNullable(Thread.currentThread()
			.getContextClassLoader().getResource("")).map(URL::getPath).orElse(null);

	/**
	 * Needs readConfig to have set inputDir first. Files are handled in the order File.listFiles
	 * returns them, and that order is not guaranteed to be sorted.
	 */
	private static void processGlobalPatientMatchIntake() {

		int recordsProcessed = 0;
		tempMessage = null;
		final String prefix = "Site";
		final String suffix = ".csv";

		String fileName = null;
		String fullName = null;

		tempMessage = new StringBuilder("reading input files from: ").append(
				inputDir).toString();
		System.out.println(tempMessage);
		writeLog(tempMessage);

		ArrayList<String> inputFiles = getFileNames1Dir(inputDir, prefix,
				suffix);

		// The list comes back empty both when the directory is missing and when it holds no
		// Site*.csv files, and in either case no file is read and no connection is opened.
		if (inputFiles == null || inputFiles.size() == 0) {
			tempMessage = new StringBuilder("no input files found in directory ")
					.append(inputDir).toString();
			System.out.println(tempMessage);
			writeLog(tempMessage);
			return;
		}

		//loop through files in input directory and LOAD	
		for (int i = 0; i < inputFiles.size(); i++) {
			
			fullName = inputFiles.get(i);
			// On Windows, getAbsolutePath returns backslashes, and converting them keeps all later
			// path handling on forward slashes.
			fullName = changeDirectorySeparator(fullName);
			fileName = getFileName(fullName);
			// readFileIn prints read errors and per-row database errors instead of throwing them,
			// so one bad file or row does not stop this loop.
			readFileIn(fullName);
		}

	}


	/**
	 * Reads one file line by line: collapses whitespace, splits on commas, checks required fields,
	 * appends rejected rows to a .bad file and inserts accepted rows into PATIENT one at a time.
	 */
	public static void readFileIn(final String inputFile1) {

		// For example, /in/Site1.csv becomes /in/Site1.bad, so rejected rows sit next to their
		// source file.
		String invalidDataFile = changeFileExtension(inputFile1, "bad");
		int recordsRead = 0;
		int recordsWritten = 0;
		// The writer below opens this file in OutputFilesDirectory without append, so each call
		// creates or empties it.
		outputFile1 = makeFilePath(outputDir, "Site_samout.txt");
		tempMessage = new StringBuilder("processing hash file: ").append(
				inputFile1).toString();
		System.out.println(tempMessage);
		writeLog(tempMessage);

		// open database connection if it doesn't exist
		if (db == null) {
			openDbConnection(databaseName);
		}

		File fileIn = new File(inputFile1);
		File fileOut = new File(outputFile1);
		String line = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(fileIn), "UTF-8"));
				BufferedWriter bw = new BufferedWriter(
						new FileWriter(fileOut));) {

			while ((line = br.readLine()) != null) {

				recordsRead++;

				// With recordsToSkip at 1, only the line counted as 1 is skipped, and it still
				// counts toward recordsRead.
				if (recordsRead <= recordsToSkip) {
					System.out.println(new StringBuilder(
							"skipping record ").append(recordsRead)
							.toString());
					continue;
				}

				// Trimming and collapsing turn "a,  b\t,c" into "a, b ,c", so a field can keep one
				// space and still count as non-empty; fields past index 13 are cut off by the copy
				// below.
				String lineIn = line.trim();
				lineIn = lineIn.replaceAll("\\s+", " ");
				// A plain comma split keeps spaces around commas inside the values. It also drops
				// trailing empty strings, so an empty last field shortens the array. The copy pads a
				// short row with nulls up to the exception flag, so a missing field reads as null.
				final String[] splitLine = Arrays.copyOf(lineIn.split(","), exception_flg_Idx + 1);

				// validate incoming data
				boolean validData = true;
				// A row is rejected when siteid is empty or missing or any of the five checked hash
				// columns is empty, missing or the literal NULL in any case. The other columns are
				// inserted unchecked.
				if (splitLine[siteid_Idx] == null
							|| splitLine[siteid_Idx].isEmpty()) {
							validData = false;
				}
				
				if (splitLine[fnamelnamedobssn_Idx] == null
							|| splitLine[fnamelnamedobssn_Idx].isEmpty()
							|| splitLine[fnamelnamedobssn_Idx]
									.equalsIgnoreCase("NULL")) {
							validData = false;
				}
				if (splitLine[lnamefnamedobssn_Idx] == null
							|| splitLine[lnamefnamedobssn_Idx]
									.isEmpty()
							|| splitLine[lnamefnamedobssn_Idx]
									.equalsIgnoreCase("NULL")) {
							validData = false;
				}
				if (splitLine[fnamelnameTdobssn_Idx] == null
							|| splitLine[fnamelnameTdobssn_Idx]
									.isEmpty()
							|| splitLine[fnamelnameTdobssn_Idx]
									.equalsIgnoreCase("NULL")) {
							validData = false;
				}
				
				if (splitLine[fnamelnamedobDssn_Idx] == null
							|| splitLine[fnamelnamedobDssn_Idx].isEmpty()
							|| splitLine[fnamelnamedobDssn_Idx]
									.equalsIgnoreCase("NULL")) {
							validData = false;
				}

				if (splitLine[fnamelnamedobYssn_Idx] == null
							|| splitLine[fnamelnamedobYssn_Idx].isEmpty()
							|| splitLine[fnamelnamedobYssn_Idx]
									.equalsIgnoreCase("NULL")) {
							validData = false;
				}
				

				// skip invalid data
				if (!validData) {
					// A blank line collapses to an empty string and fails the siteid check, but
					// writeInvalidData ignores empty text, so blank lines are dropped without
					// being written to the .bad file.
					writeInvalidData(invalidDataFile, lineIn);
					continue;
				}

				// Any failure inside this try is printed and the loop goes on to the next line, so
				// a row the database refuses does not reach the .bad file.
				try {

					 // The 15 column names, the 15 placeholders and the setString calls below must
					 // stay in the same order, because binding is by position only.
					 String sqlUpdate = "INSERT INTO PATIENT "
					 + "(GLOBAL_id,"
					 + "siteid,"
					 + "projectid,"
					 + "PIDHASH,"
					 + "fnamelnamedobssn,"
					 + "lnamefnamedobssn,"
					 + "fnamelnamedob,"
					 + "lnamefnamedob,"
					 + "fnamelnameTdobssn,"
					 + "fnamelnameTdob,"
					 + "fname3lnamedobssn,"
					 + "fname3lnamedob,"
					 + "fnamelnamedobDssn,"
					 + "fnamelnamedobYssn,"
					 + "exception_flg"			
					 + ") VALUES "
					 + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

					// the previous row's statement is closed before the next is prepared
					if (preparedStmt != null) preparedStmt.close();
					preparedStmt = db.prepareStatement(sqlUpdate,
							ResultSet.TYPE_SCROLL_SENSITIVE,
							ResultSet.CONCUR_UPDATABLE);

					// Every row is inserted with the literal string 0 as GLOBAL_id.
					preparedStmt.setString(1, "0");
					// Parameters 2 to 15 take indexes 0 to 13 in order; for example, parameter 4
					// takes PIDHASH from index 2.
					preparedStmt.setString(2, splitLine[siteid_Idx]);
					preparedStmt.setString(3, splitLine[projectid_Idx]);
					preparedStmt.setString(4, splitLine[ PIDHASH_Idx]);
					preparedStmt.setString(5, splitLine[fnamelnamedobssn_Idx]);
					preparedStmt.setString(6, splitLine[lnamefnamedobssn_Idx]);
					preparedStmt.setString(7, splitLine[fnamelnamedob_Idx]);
					preparedStmt.setString(8, splitLine[lnamefnamedob_Idx]);
					preparedStmt.setString(9, splitLine[fnamelnameTdobssn_Idx]);
					preparedStmt.setString(10, splitLine[fnamelnameTdob_Idx]);
					preparedStmt.setString(11, splitLine[fname3lnamedobssn_Idx]);
					preparedStmt.setString(12, splitLine[fname3lnamedob_Idx]);
					preparedStmt.setString(13, splitLine[fnamelnamedobDssn_Idx]);
					preparedStmt.setString(14, splitLine[fnamelnamedobYssn_Idx]);
					// Index 13 is read only here. A row whose exception flag is missing or empty
					// has null here and is inserted with a NULL flag.
					preparedStmt.setString(15, splitLine[exception_flg_Idx]);

					preparedStmt.executeUpdate();
					

				} catch (final SQLIntegrityConstraintViolationException e) {
					e.printStackTrace();
				} catch (final SQLException e) {
					e.printStackTrace();
				} catch (final ArrayIndexOutOfBoundsException e1) {
					System.err
							.println("Caught ArrayIndexOutOfBoundsException: "
									+ e1.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} // end of line IO loop

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// recordsRead counts every line, including the header and rejected rows, so it is not the
		// number of inserts.
		tempMessage = new StringBuilder(String.valueOf(recordsRead))
				.append(" read from: ").append(inputFile1).toString();
		System.out.println(tempMessage);
		writeLog(tempMessage);

	}

	/**
	 * Looks only at the local hour: true from 22:00 until midnight, false from 00:00 through
	 * 21:59.
	 */
	public static boolean pastTimeToExit() {
		int currentHour = LocalTime.now().getHour();

		if (currentHour >= 22) {
			return true;
		} else
			return false;
	}

	/**
	 * Uses the same pattern as dateTimeNowFormatted, so both give yyyy-MM-dd HH:mm:ss in local
	 * time; writeLog starts each line with this value.
	 */
	public static String timeNowFormatted() {
		final LocalDateTime now = LocalDateTime.now();
		return now.format(dateTimeformat);
	}

	/**
	 * ISO_DATE applied to a LocalDate gives yyyy-MM-dd with no offset, and writeLog uses it to
	 * name one log file per day.
	 */
	public static String dateNowFormatted() {
		final LocalDate now = LocalDate.now();
		return now.format(DateTimeFormatter.ISO_DATE);
	}

	public static String dateTimeNowFormatted() {
		final LocalDateTime now = LocalDateTime.now();
		return now.format(dateTimeformat);
	}

	public static String dateTimeNowHL7() {
		final LocalDateTime now = LocalDateTime.now();
		return now.format(dateTimeHL7format);
	}

	/**
	 * Returns midnight at the start of today in the system default zone, as a java.util.Date.
	 */
	public static Date dateNow() {
		LocalDate now = LocalDate.now();
		Instant instant = now.atStartOfDay().atZone(ZoneId.systemDefault())
				.toInstant();
		return Date.from(instant);
	}

	/**
	 * Adding an hour and then truncating gives the next top of the hour: at 10:59:30.250 that is
	 * 11:00, so the result is 29750 ms. At exactly 10:00:00.000 it is a full 3600000 ms, and
	 * because now() is read twice, a few milliseconds can pass between the two reads.
	 */
	private static long millisToNextHour() {
		final LocalDateTime nextHour = LocalDateTime.now().plusHours(1)
				.truncatedTo(ChronoUnit.HOURS);
		return LocalDateTime.now().until(nextHour, ChronoUnit.MILLIS);
	}

	/**
	 * toSeconds drops the fraction, so 29750 ms becomes 29.
	 */
	private static long secondsToNextHour() {
		return TimeUnit.MILLISECONDS.toSeconds(millisToNextHour());
	}

	/**
	 * Appends one rejected row as a line, and ignores null or empty rows. The file is opened in
	 * append mode, so rows from earlier runs stay and new ones follow them.
	 */
	public static void writeInvalidData(final String fileOut,
			final String invalidData) {

		if (invalidData == null || invalidData.isEmpty())
			return;

		System.out.println("skip invalid data record");

		Path path = Paths.get(fileOut);

		// create a new file if it doesn't exist
		if (Files.notExists(path)) {
			// If createFile fails, the trace is printed, and the append below still runs and
			// reports its own failure.
			try {
				Files.createFile(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// see above ^^^^^ if the file doesn't exist it will be created else
		// elements will be appended to the file
		try (FileWriter fw = new FileWriter(fileOut, true);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw)) {

			out.println(invalidData);

		} catch (IOException e) {
			System.out.println(new StringBuilder("**Unable to write to file: ")
					.append(fileOut).toString());
		}

	}

	/**
	 * Builds the path as the logFile prefix plus today's date plus .txt, so messages after
	 * midnight go to a new file. Each line starts with the current time and a space. Before
	 * readConfig sets logFile, String.valueOf turns the prefix into the text null.
	 */
	public static void writeLog(String textMessage) {

		final String logFilePath = new StringBuilder(String.valueOf(logFile)).append(
				dateNowFormatted()).append(".txt").toString();
		textMessage = new StringBuilder(timeNowFormatted()).append(" ")
				.append(textMessage).toString();

		Path path = Paths.get(logFilePath);

		// create a new file if it doesn't exist
		if (Files.notExists(path)) {
			try {
				Files.createFile(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// see above ^^^^^ if the file doesn't exist it will be created else
		// elements will be appended to the file
		try (FileWriter fw = new FileWriter(logFilePath, true);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw)) {

			out.println(textMessage);

		} catch (IOException e) {
			System.out.println(new StringBuilder(
					"**Unable to write to log file ").append(logFilePath)
					.toString());
		}

	}

	/**
	 * The regex in the source matches one literal backslash, and every match becomes a forward
	 * slash. A null path throws NullPointerException.
	 */
	private static String changeDirectorySeparator(final String filePath) {
		return filePath.replaceAll("\\\\", directorySeparator);
	}

	/**
	 * Puts exactly one slash between the directory and the name when the directory ends with at
	 * most one slash: both a/b with f and a/b/ with f give a/b/f.
	 */
	private static String makeFilePath(String filePath, String fileName) {

		filePath = changeDirectorySeparator(filePath);
		if (filePath.endsWith(directorySeparator)) {

			return new StringBuilder(filePath).append(fileName).toString();
		}

		else
			return new StringBuilder(filePath).append(directorySeparator)
					.append(fileName).toString();
	}

	/**
	 * For example, /in/Site1.csv with bad gives /in/Site1.bad.
	 */
	public static String changeFileExtension(final String fileToRename,
			final String newExtension) {

		// The last dot in the whole path is used, and with no dot at all the result is just the
		// new extension, since substring(0, 0) is empty.
		int index = fileToRename.lastIndexOf(aDot);
		String name = fileToRename.substring(0, index + 1);

		return new StringBuilder(name).append(newExtension).toString();
	}

	private static String getFileName(final String fullFilePath) {

		String fileName = null;
		String fullName = changeDirectorySeparator(fullFilePath);
		int dotIndex = fullName.lastIndexOf(aDot);
		// separate the file name from extension
		if (dotIndex >= 0) {
			fileName = fullName.substring(
					fullName.lastIndexOf(directorySeparator) + 1, dotIndex);
		} else
			fileName = fullName
					.substring(fullName.lastIndexOf(directorySeparator) + 1);
		return fileName;
	}

	/**
	 * /in/Site1.csv gives Site1.csv, and a path with no slash is returned whole, because
	 * lastIndexOf returns -1 and the substring starts at 0.
	 */
	private static String getFileNameWithExtension(final String fullFilePath) {
		String fullName = changeDirectorySeparator(fullFilePath);
		return fullName.substring(fullName.lastIndexOf(directorySeparator) + 1);
	}

	/**
	 * Moves a file by copying it and then deleting the source. copyFile with true keeps the
	 * last-modified time and replaces any file of the same name at the target. The source is
	 * deleted only if the copy exists, and deleteQuietly does not report a failed delete. Returns
	 * false when the source is missing or the copy throws.
	 */
	public static boolean moveFileToDir(final String processedFilesDirectory,
			final String fileToMoveName) throws IOException {

		boolean success = false;
		String tempMessage = null;
		String fileToMoveNameOnly = null;
		String fileNewLocName = null;

		String fileToMoveName1 = changeDirectorySeparator(fileToMoveName);
		fileToMoveNameOnly = getFileNameWithExtension(fileToMoveName1);
		fileNewLocName = makeFilePath(processedFilesDirectory,
				fileToMoveNameOnly);

		File fileToMove = FileUtils.getFile(fileToMoveName1);
		File fileNewLoc = FileUtils.getFile(fileNewLocName);
		if (!fileToMove.exists()) {
			tempMessage = new StringBuilder("***file to move not found: ")
					.append(fileToMoveName1).toString();
			writeLog(tempMessage);
			System.out.println(tempMessage);
			return false;
		}

		try {
			FileUtils.copyFile(fileToMove, fileNewLoc, true);
			if (fileNewLoc.exists()) {
				FileUtils.deleteQuietly(fileToMove);
			}
			tempMessage = new StringBuilder(fileToMove.getAbsolutePath())
					.append("\n moved to ").append(fileNewLoc.getAbsolutePath())
					.toString();
			writeLog(tempMessage);
			System.out.println(tempMessage);
			success = true;

		} catch (IOException e) {
			e.printStackTrace();
			tempMessage = new StringBuilder("***file not moved: ").append(
					fileToMoveName1).toString();
			writeLog(tempMessage);
		}
		return success;
	}

	/**
	 * Any failure ends the process with status 1 after printing the message. That includes a
	 * missing file and a missing directory key, since the null value makes
	 * changeDirectorySeparator throw. Missing database keys simply stay null.
	 */
	private static void readConfig(final String configFile) {

		System.out.println(new StringBuilder("reading config file: ").append(
				configFile).toString());
		Properties prop = new Properties();
		try (InputStream input = new FileInputStream(configFile)) {

			prop.load(input);

			facility = prop.getProperty("Facility");

			databaseName = prop.getProperty("DatabaseName");
			dbHost = prop.getProperty("DbHost");
			dbPort = prop.getProperty("DbPort");
			dbSchema = prop.getProperty("DbSchema");
			dbUserDomain = prop.getProperty("DbUserDomain");
			dbUserName = prop.getProperty("DbUserName");
			dbUserPass = prop.getProperty("DbPassword");
			inputDir = prop.getProperty("InputFilesDirectory");
			inputDir = changeDirectorySeparator(inputDir);
			outputDir = prop.getProperty("OutputFilesDirectory");
			outputDir = changeDirectorySeparator(outputDir);
			processedDir = prop.getProperty("ProcessedFilesDirectory");
			processedDir = changeDirectorySeparator(processedDir);
			// makeFilePath converts separators itself, so this raw value can be used as is;
			// logFile ends up in the processed-files directory.
			logFileDir = prop.getProperty("ProcessedFilesDirectory");
			logFile = makeFilePath(logFileDir, logFileName);
			messageIdFile = makeFilePath(logFileDir, messageIdFileName);

			// logFile was set just above, so this is the first message that reaches the configured
			// log directory.
			writeLog(new StringBuilder("reading configuration file ").append(
					configFile).toString());

			System.out.println(new StringBuilder("Database:     ").append(
					databaseName).toString());
			System.out.println(new StringBuilder("Db Host:      ")
					.append(dbHost).append("  Port: ").append(dbPort)
					.toString());
			System.out.println(new StringBuilder("Db Schema:    ").append(
					dbSchema).toString());
			System.out.println(new StringBuilder("Db UserName:  ").append(
					dbUserName).toString());
			System.out.println(new StringBuilder("log file:     ").append(
					logFile).toString());

		} catch (Exception e) {
			System.out.println(new StringBuilder("**read config error message: ")
					.append(e.getMessage()).toString());
			System.exit(1);
		}

	}

	/**
	 * Builds a JDBC URL for the configured database kind and stores the connection in the static
	 * db, which is reset to null first.
	 */
	private static void openDbConnection(final String databaseName) {

		db = null;
		String url = null;
		String driver = null;
		Properties dbConnectProps = new Properties();

		// Names must match exactly, including case and the space in "SQL Server". For any other
		// name, driver and url stay null and the connect attempt fails inside the catch below,
		// which, like any failure to connect, ends the process with status 1.
		switch (databaseName) {

		case "MySQL":
			System.out.println(new StringBuilder("connecting to MySQL schema ")
					.append(dbSchema).toString());
			driver = "com.mysql.cj.jdbc.Driver";
			url = new StringBuilder("jdbc:mysql://").append(dbHost)
					.append(":").append(dbPort).append("/").append(dbSchema)
					.append("?").append("domain=").append(dbUserDomain)
					.append("&").append("user=").append(dbUserName).append("&")
					.append("password=").append(dbUserPass).append("&")
					.append("autoReconnect=true").append("&")
					.append("sslMode=REQUIRED").toString();
			break;
		case "Oracle":
			driver = "oracle.jdbc.driver.OracleDriver";
			url = new StringBuilder("jdbc:oracle:thin:@//").append(dbHost)
					.append(":").append(dbPort).append("/").append(dbSchema)
					.toString();
			// Only this branch puts credentials into dbConnectProps, which makes it non-empty and
			// selects the two-argument getConnection below; the MySQL and SQL Server branches put
			// them in the URL instead.
			dbConnectProps.put("user", dbUserName);
			dbConnectProps.put("password", dbUserPass);
			break;
		case "SQL Server":
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			url = new StringBuilder("jdbc:sqlserver://").append(dbHost)
					.append(":").append(dbPort).append(";databasename=")
					.append(dbSchema).append(";user=").append(dbUserName)
					.append(";password=").append(dbUserPass).toString();
			break;
		}

		// mask the password before printing the url
		String urlForLog = (url == null) ? null : url.replaceAll(
				"password=[^&;]*", "password=*****");
		// The mask runs up to the next & or ;, so user=a;password=pw;x prints as
		// user=a;password=*****;x, and the Oracle URL has no password to mask.
		System.out.println(new StringBuilder(
				"establishing connection to url: ").append(urlForLog).toString());

		// A missing driver class and any failure to connect both print a trace and end the process
		// with status 1, so no caller ever sees db left null.
		try {

			// load the JDBC driver class
			Class.forName(driver).newInstance();

			if (dbConnectProps.isEmpty())
				db = DriverManager.getConnection(url);
			else
				db = DriverManager.getConnection(url, dbConnectProps);

		} catch (final ClassNotFoundException e) {
			System.out.println("Where is your JDBC Driver?");
			e.printStackTrace();
			System.exit(1);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Matches names case-sensitively: with prefix Site and suffix .csv, Site12.csv is accepted but
	 * site12.csv and Site12.CSV are not. An empty prefix checks the suffix only, and a missing
	 * directory gives an empty list.
	 */
	public static ArrayList<String> getFileNames1Dir(final String directory,
			final String prefix, final String suffix) {

		ArrayList<String> matchingFiles = new ArrayList<String>();
		File dir = new File(directory);
		if (!dir.exists()) {
			System.out.println(new StringBuilder("***").append(directory)
					.append(" directory does not exist").toString());
			return matchingFiles;
		}

		// It returns true if File name ends with suffix & starts with prefix
		FilenameFilter fileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (prefix.isEmpty()) {
					return name.endsWith(suffix);
				} else {
					if (name.startsWith(prefix) && name.endsWith(suffix)) {
						return true;
					}
				}
				return false;
			}
		};

		File[] paths;
		paths = dir.listFiles(fileFilter);
		for (File path : paths) {
			matchingFiles.add(path.getAbsolutePath());
		}

		return matchingFiles;
	}

	/**
	 * Reads the config from the directory named by GLOBAL_MATCH_BASE, processes every matching
	 * input file once, and returns.
	 */
	public static void main(String[] args) throws IOException {

		String argumentOne = "noargs";

		try {
			argumentOne = args[0];

		} catch (final ArrayIndexOutOfBoundsException ex) {
			System.out.println("no args[] found on startup");
		}

		// read config from GLOBAL_MATCH_BASE/config/<config_file>
		configRootPath = System.getenv("GLOBAL_MATCH_BASE");

		System.out
				.println(new StringBuilder(
						"System environment variable GLOBAL_MATCH_BASE: ")
						.append(configRootPath).toString());

		// If GLOBAL_MATCH_BASE is unset, configRootPath is null and this call throws
		// NullPointerException before any config is read.
		configRootPath = changeDirectorySeparator(configRootPath);
		// For example, a base of C:\gm becomes C:/gm, then C:/gm/config, then
		// C:/gm/config/global-match.properties.
		configFilePath = makeFilePath(makeFilePath(configRootPath, "config"),
				configFileName);
		readConfig(configFilePath);

		processGlobalPatientMatchIntake();
	}

}
