/*
 * Finds groups of patient rows whose five match-key columns are equal to those of the row just
 * before them in an index-driven scan, counts each group, and gives every group a fresh global id
 * in the database. main reads a base directory from GLOBAL_MATCH_BASE and builds the config and
 * seed-file paths. readConfig loads the database and directory settings, then restores the global
 * id counter from the seed file. processGlobalPatientMatch opens the connection, scans, writes the
 * per-key counts to a timestamped match-data file, updates each group through an updatable cursor,
 * closes the connection and saves the last id used. All state sits in static fields shared by
 * these methods, so they must run in that order: the log and match-data paths and globalId are not
 * set until readConfig has run.
 */
package aldaNor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

public class GlobalPatientMatchProcess {
	// timer objects
	private final static ScheduledExecutorService execService = Executors.newScheduledThreadPool(1);
	private static final AtomicInteger count = new AtomicInteger(0);
	
	// date and time formatter objects
	private static final DateTimeFormatter dateTimeformat   = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Names the match-data file down to the second, so two runs within the same second append to
	 * one file.
	 */
	private static final DateTimeFormatter dateTimeHL7format = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
	
	private final static String directorySeparator = "/";
	private final static String aDot = ".";
	private final static String delimPipe = "|";
	private final static String delimComma = ","; 

	// map of matching patient keys to their match counts
	private static Map<String, Integer> patientMap = new HashMap<String, Integer>(100);
	private static HashSet<String> matchSet = new HashSet<String>(100);
	
	// globalID which is incremented for each group of matching Patient records
	private static AtomicInteger globalId;
	/**
	 * The value read from the first line of the seed file, kept only so it can be logged.
	 */
	private static int atomicIntegerSeed;
	/**
	 * Set by main to the seed file inside the config directory; both seed methods read and write
	 * it.
	 */
	private static String atomicIntegerPath;
	private final static String atomicIntegerFile = "global-match-globalId.txt";

	private static String facility        = null;
	
	private static String outputDir;
	private static String processedDir;
	
	/**
	 * Path prefix only; writeLog adds the ISO date and ".txt", which gives one log file per day.
	 */
	private static String logFile;
	private static String logFileDir;
	
	private static String configRootPath;
	private static String configFilePath;
	private final static String configFileName = "global-match.properties";
	private final static String logFileName = "match-log-";
	
	private final static String matchDataFileName = "match-data-";
	/**
	 * Path prefix; writePatientMatchData adds a timestamp and ".txt" for each run.
	 */
	private static String matchDataFile;
	
	private static String inputFile1  = null;
	private static String outputFile1 = null;
	private static String exceptionFile = null;
	
	private static String dbHost    = null;
	private static String dbPort    = null;
	private static String dbSchema  = null;
	private static String dbUserDomain = null;
	private static String dbUserName = null;
	private static String dbUserPass = null;
	
	private static String databaseName = null;
	/**
	 * Connection, statement and cursor are static so that both phases and the final cleanup work
	 * on the same objects.
	 */
	private static Connection db;
	private static PreparedStatement preparedStmt = null;
	private static ResultSet resultSet = null;
	
	
	
	
	/**
	 * Phase one streams every patient's five match keys and records a key whenever it equals the
	 * key of the row just before it, so equal keys are only detected when they arrive next to each
	 * other. Phase two looks up every row for each recorded key, stamps them all with one new
	 * global id, and finally saves the counter.
	 */
	private static void processGlobalPatientMatch() {
		// Every combined key contains four "|" characters, so this sentinel can never match the
		// first row.
		String lastPat = "xx";
		int recordsProcessed = 0;
		int patientMatches = 0;

		String tempMessage = null;
		
		if (db == null) {
			openDbConnection(databaseName);
		}
		
		tempMessage = "----- global patient match starting";
		System.out.println(tempMessage);
		writeLog(tempMessage);
		
		try {
			String sqlQuery = "SELECT fnamelnamedobssn,lnamefnamedobssn,fnamelnameTdobssn,fnamelnamedobDssn,fnamelnamedobYssn FROM patient USE INDEX(match1)";
			preparedStmt = db.prepareStatement(sqlQuery);
			// Asks the driver to fetch rows in batches of 1000 rather than loading the whole table
			// at once.
			preparedStmt.setFetchSize(1000);
			
	    	// query the database and count the duplicate records
	    	resultSet = preparedStmt.executeQuery();
	    	
	    	while (resultSet.next()) {
	    		recordsProcessed++;
				String key0 = resultSet.getString("fnamelnamedobssn");
				String key1 = resultSet.getString("lnamefnamedobssn");
				String key2 = resultSet.getString("fnamelnameTdobssn");
				String key3 = resultSet.getString("fnamelnamedobDssn");
				String key4 = resultSet.getString("fnamelnamedobYssn");
				
				// A null column shows up as the text "null" in the combined key.
				String currentPat = key0 + "|" + key1 + "|" + key2 + "|" + key3 + "|" + key4;
				
				// The comparison ignores case, so keys that differ only in letter case count as
				// one group.
				if (currentPat.equalsIgnoreCase(lastPat)) {
					patientMatches++;
					// The first duplicate stores 1 and each later one adds 1, so the count is the
					// run length minus one: three equal rows in a row give 2.
					patientMap.merge(currentPat, 1, Integer::sum);
					// add to the matchset of Strings
					matchSet.add(currentPat);
				
					// Progress is printed only when the 100000th, 200000th and so on record is
					// itself a match, so some milestones print nothing.
					if ((recordsProcessed % 100000) == 0) {
						tempMessage = "records processed: " + recordsProcessed + "  matches found: " + patientMatches;
						System.out.println(tempMessage);
						writeLog(tempMessage);
					}
				}
				lastPat = currentPat;
	    	}
	    	
	    	if (resultSet != null) resultSet.close();
	    	if (preparedStmt != null) preparedStmt.close();
		}
	    catch (SQLIntegrityConstraintViolationException e)   {
			e.printStackTrace();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
		
		tempMessage = "records processed: " + recordsProcessed + "  matches found: " + patientMatches;
		System.out.println(tempMessage);
		writeLog(tempMessage);
		
		// phase 2, go to the database and update the globalID
		tempMessage = "global patient match starting second phase";
		System.out.println(tempMessage);
		writeLog(tempMessage);
		
		// The counts are written before any update, so the file exists even if later updates fail.
		writePatientMatchData(patientMap);
		
		// iterate through the map, query the database for each row and update the globalID
		for (String patKey : patientMap.keySet()) {
			// The limit -1 keeps an empty last key.
			String[] splitKey = patKey.split("\\|", -1);	

			// Each key comes back as exactly five parts in the same order as the columns it was
			// built from.
			String key0 = splitKey[0];
			String key1 = splitKey[1];
			String key2 = splitKey[2];
			String key3 = splitKey[3];
			String key4 = splitKey[4];

			try {
				String sqlQuery = "SELECT fnamelnamedobssn,lnamefnamedobssn,fnamelnameTdobssn,fnamelnamedobDssn,fnamelnamedobYssn,GLOBAL_ID "
						+ "FROM patient USE INDEX(match1) "
						+ "WHERE fnamelnamedobssn = ? "
						+ "AND lnamefnamedobssn = ? "
						+ "AND fnamelnameTdobssn = ? "
						+ "AND fnamelnamedobDssn = ? "
						+ "AND fnamelnamedobYssn = ?";
				// closing the previous group's statement also closes its result set
				if (preparedStmt != null) preparedStmt.close();
				// A scrollable, updatable cursor lets updateRow write GLOBAL_ID back through the
				// same result set without a separate UPDATE statement.
				preparedStmt = db.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// Each group is expected to be small, so rows are fetched 25 at a time.
				preparedStmt.setFetchSize(25);
				preparedStmt.setString(1, key0);
				preparedStmt.setString(2, key1);
				preparedStmt.setString(3, key2);
				preparedStmt.setString(4, key3);
				preparedStmt.setString(5, key4);

				resultSet = preparedStmt.executeQuery();
				if (! resultSet.next()) {
					// no records found
					System.out.println("***existing patient not found in table");
					// Skipping here happens before the increment, so no id is used up for a key
					// with no rows.
					continue;
				}
				
				// One id per group, shared by all its rows: with a seed of 500, the first group
				// gets 501 and the next group gets 502.
				Integer nextGlobalId = globalId.incrementAndGet();
				
				System.out.println("updating patient with globalId: "+nextGlobalId);
				// update this patient record with the new GlobalID
				do {
					key0 = resultSet.getString("fnamelnamedobssn");
					System.out.println("processing patient(s) with fName: "+key0);
					// The id is written as text, whatever the column type is.
					resultSet.updateString("GLOBAL_ID", Integer.toString(nextGlobalId));
					resultSet.updateRow();
				} while (resultSet.next());
				
			}
		    catch (SQLIntegrityConstraintViolationException e)   {
				e.printStackTrace();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
			
		} // end for loop on all patients in the map
			
		try {
			if (resultSet != null) resultSet.close();
	    	if (preparedStmt != null) preparedStmt.close();
	    	// Clearing db makes a later call reopen the connection instead of using a closed one.
	    	if (db != null) { db.close(); db = null; }
		} catch (SQLException e) {
			System.out.println("***db.close() exception");
		}

		// Saves the counter only after all groups are done, so the next run continues from the
		// last id handed out.
		writeAtomicIntegerSeed();
	}
	
	/**
	 * True from 22:00 until midnight local time, when getHour is 22 or 23.
	 */
	public static boolean pastTimeToExit() {
		int currentHour = LocalTime.now().getHour();
		if (currentHour >= 22) {
			return true;
		}
		return false;
	}

	public  static String timeNowFormatted() {
		LocalDateTime now = LocalDateTime.now();
		
		return now.format(dateTimeformat); 
	}
	
	/**
	 * ISO_DATE on a LocalDate gives yyyy-MM-dd, which names the daily log file.
	 */
	public static String dateNowFormatted() {
		LocalDate now = LocalDate.now();
		return now.format(DateTimeFormatter.ISO_DATE);
	}

	public  static String dateTimeNowFormatted() {
		LocalDateTime now = LocalDateTime.now();
		return now.format(dateTimeformat); 
	}
	public  static String dateTimeNowHL7() {
		LocalDateTime now = LocalDateTime.now();
		return now.format(dateTimeHL7format); 
	}
	
	/**
	 * Gives midnight at the start of today in the system time zone as a legacy Date.
	 */
	public static Date dateNow() {
		LocalDate now = LocalDate.now();
	    Instant instant = now.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
		return Date.from(instant);
	}
	
   /* Return the milliseconds until the next hour
    *
    */
    private static long millisToNextHour(){
        // At 10:15:30.000 the next hour is 11:00, so the delay is 2670000 ms.
        LocalDateTime nextHour = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.HOURS);
        return LocalDateTime.now().until(nextHour, ChronoUnit.MILLIS);
    }

    /* Return the seconds until the next hour
     *
     */
     private static long secondsToNextHour(){
         // Truncates: 2670500 ms becomes 2670 seconds.
         return TimeUnit.MILLISECONDS.toSeconds(millisToNextHour());
     }
	
	/**
	 * Appends one line per key in the form key|count, for example a|b|c|d|e|2, so each line has
	 * six pipe-separated fields. A null or empty map writes nothing and creates no file.
	 */
	public static void writePatientMatchData(Map<String, Integer> patMap) {
		if (patMap == null || patMap.isEmpty()) { return; }
		
		String entry = null;
		String matchDataPath = matchDataFile + dateTimeNowHL7() + ".txt";
		
		Path path = Paths.get(matchDataPath);
		if (Files.notExists(path)) {
		    try {
				Files.createFile(path);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		// The nested try-with-resources blocks close PrintWriter, BufferedWriter and FileWriter in
		// reverse order, which flushes the lines to disk.
		try (FileWriter fw = new FileWriter(matchDataPath, true)) {
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				try (PrintWriter out = new PrintWriter(bw)) {
					for (Map.Entry<String, Integer> patient : patMap.entrySet()) {
						entry = patient.getKey() + delimPipe + patient.getValue();
						out.println(entry);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("**Unable to write to log file "+matchDataPath);
		}
	}

	/**
	 * Appends one timestamped line to today's log file. The file is opened and closed on every
	 * call, so each message is on disk as soon as the call returns. Write failures are reported on
	 * the console and never thrown.
	 */
	public static void writeLog(String textMessage) {
		String logFilePath = logFile + dateNowFormatted() + ".txt";
		String text = timeNowFormatted() + " " + textMessage;

		Path path = Paths.get(logFilePath);
		if (Files.notExists(path)) {
		    try {
				Files.createFile(path);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		try (FileWriter fw = new FileWriter(logFilePath, true)) {
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				try (PrintWriter out = new PrintWriter(bw)) {
					out.println(text);
				}
			}
		} catch (IOException e) {
			System.out.println("**Unable to write to log file "+logFilePath);
		}
	}
	
	private static String changeDirectorySeparator(String filePath) {
		// The regex "\\\\" matches a single backslash, so C:\data\in becomes C:/data/in.
		return filePath.replaceAll("\\\\","/");
	}
	
	/**
	 * Joins a directory and a name with exactly one "/": "C:\base" and "config" give
	 * "C:/base/config", and "base/" and "x" give "base/x".
	 */
	private static String makeFilePath(String filePath, String fileName) {
		String newFilePath = null;
		
		filePath = changeDirectorySeparator(filePath);
		
		if (filePath.endsWith(directorySeparator)) {
			newFilePath = filePath + fileName;
		} else {
			newFilePath = filePath + directorySeparator + fileName;
		}
		return newFilePath;
	}
	
	/**
	 * Keeps everything up to and including the last dot: "report.txt" with "csv" gives
	 * "report.csv". A name with no dot gives index -1, so only the new extension is returned.
	 */
	public  static String changeFileExtension(String fileToRename, String newExtension) {
		int index = fileToRename.lastIndexOf('.');
		String name = fileToRename.substring(0, index + 1);
		return name + newExtension;
	}

	/**
	 * With no "/" in the path, lastIndexOf gives -1 and the whole string is returned.
	 */
	private static String getFileNameWithExtension(String fullFilePath) {
		String fullName = changeDirectorySeparator(fullFilePath);
		return fullName.substring(fullName.lastIndexOf("/") + 1);
	}
	
	/**
	 * Moves a file by copying it into the target directory under the same name and then deleting
	 * the source, but only if the copy exists. Returns false if the source is missing or the copy
	 * throws; copy errors are logged, not rethrown.
	 */
	public static boolean moveFileToDir(String processedFilesDirectory, String fileToMoveName) throws IOException {
		boolean success = false;
		String tempMessage = null;
		String fileToMoveNameOnly = null;
		String fileNewLocName = null;

		// add the processed file directory to the file name and create full path
		fileToMoveName = changeDirectorySeparator(fileToMoveName);

		fileToMoveNameOnly = getFileNameWithExtension(fileToMoveName);
		fileNewLocName     = makeFilePath(processedFilesDirectory, fileToMoveNameOnly);
				
		File fileToMove = FileUtils.getFile(fileToMoveName);
		File fileNewLoc = FileUtils.getFile(fileNewLocName);

		if (!fileToMove.exists()) {
			tempMessage = "***file to move not found: "+ fileToMoveName;
			writeLog(tempMessage);
			System.out.println(tempMessage);
			return false;
		}

		try {
			// The true argument keeps the source's last-modified date on the copy.
			FileUtils.copyFile(fileToMove,  fileNewLoc,  true);
			if (fileNewLoc.exists()) {
				FileUtils.deleteQuietly(fileToMove);
			}
			tempMessage = fileToMove.getAbsolutePath() + "\n moved to "+fileNewLoc.getAbsolutePath();
			writeLog(tempMessage);
			System.out.println(tempMessage);
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			tempMessage = "***file not moved: "+ fileToMoveName;
			writeLog(tempMessage);
		}

		return success;
	}

	/**
	 * Loads the settings into the static fields. Any failure, including a missing
	 * OutputFilesDirectory or ProcessedFilesDirectory (whose null value throws in
	 * changeDirectorySeparator), prints the message and exits with status 1.
	 */
	private static void readConfig(String configFile) {
		System.out.println("reading config file: "+configFile);
		Properties prop = new Properties();

		try (InputStream input = new FileInputStream(configFile)) {
			prop.load(input);

			facility = prop.getProperty("Facility");
			
			databaseName = prop.getProperty("DatabaseName");
			
            dbHost   = prop.getProperty("DbHost");
            dbPort   = prop.getProperty("DbPort");
            dbSchema = prop.getProperty("DbSchema");
            dbUserDomain = prop.getProperty("DbUserDomain");
            dbUserName = prop.getProperty("DbUserName");
            dbUserPass = prop.getProperty("DbPassword");
			
			outputDir = prop.getProperty("OutputFilesDirectory");
			outputDir = changeDirectorySeparator(outputDir);
			
			processedDir = prop.getProperty("ProcessedFilesDirectory");
			processedDir = changeDirectorySeparator(processedDir);

			// Log and match-data files go into the processed-files directory; makeFilePath
			// converts its separators.
			logFileDir = prop.getProperty("ProcessedFilesDirectory");
			logFile = makeFilePath(logFileDir, logFileName);
			
			matchDataFile = makeFilePath(logFileDir, matchDataFileName);

			writeLog("reading configuration file "+configFile);
			System.out.println("Database:     "+databaseName);
            System.out.println("Db Host:      "+dbHost + "  Port: " +dbPort);
            System.out.println("Db Schema:    "+dbSchema);
            System.out.println("Db UserName:  "+dbUserName);
			System.out.println("log file:     "+logFile);
		} catch (Exception e) {
			System.out.println("**read config error message: "+ e.getMessage());
			System.exit(1);
		}
		
		// The seed is read after the config so that logFile is set before the seed method writes
		// its log line.
		readAtomicIntegerSeed();
	} 
	
	
	  private static void openDbConnection(String databaseName) {
	    	db = null;
	    	String url = null;
	    	String driver = null;
	    	Properties dbConnectProps = new Properties();

		   	// Any other name leaves driver and url null, so no connection is made and, as with
		   	// any failure to connect, the process ends with status 1.
		   	switch (databaseName) {
		   		case "MySQL":	System.out.println("connecting to MySQL schema "+dbSchema);
		   						driver	= "com.mysql.cj.jdbc.Driver";
		   						// MySQL gets its credentials inside the URL and requires SSL.
		   						url = "jdbc:mysql://"+ dbHost + ":" + dbPort + "/" + dbSchema +
                                        "?domain=" +dbUserDomain +
		   								"&user=" + dbUserName + 
		   								"&password=" + dbUserPass +
										"&autoReconnect=true" +
										"&sslMode=REQUIRED" +
										"&strictUpdates=false";
		        break;
		   		case "SQL Server":	driver	= "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		   			url = "jdbc:sqlserver://"+ dbHost + ":" + dbPort + ";databasename=" + dbSchema + ";user=" + dbUserName + ";password=" + dbUserPass;
		   			// <jdbc:sqlserver://[serverName[\instanceName][:portNumber]][;property=value[;property=value]]>
		   			break;
		   		case "Oracle":	driver	= "oracle.jdbc.driver.OracleDriver";
		   			url = "jdbc:oracle:thin:@//"+ dbHost + ":" + dbPort + "/" + dbSchema ;
		   			// Only Oracle fills these properties, so the check below sends them to
		   			// getConnection for Oracle alone.
		   			dbConnectProps.put("user", dbUserName);
		   			dbConnectProps.put("password", dbUserPass);
		   			break;
		   	}
		   	
	        try {
	        	// keep the password out of the console output
	        	String displayUrl = (url != null && dbUserPass != null && !dbUserPass.isEmpty()) ? url.replace(dbUserPass, "****") : url;
	        	System.out.println("establishing connection to url: "+displayUrl);
		        // Loads the driver class by name, which registers it with DriverManager before the
		        // connection is made.
		        Class.forName(driver).newInstance();
		        if (dbConnectProps.isEmpty()) {
					db = DriverManager.getConnection(url);
		        } else {
		        	db = DriverManager.getConnection(url, dbConnectProps);
		        }
	            
	        } catch (ClassNotFoundException e) {
	            System.out.println("Where is your JDBC Driver?");
	            e.printStackTrace();
	            System.exit(1);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	System.exit(1);
	        }
	    }
	  
	  /**
	   * Reads the first line, expected as "<number> | <date>" just as writeAtomicIntegerSeed
	   * writes it. An empty or missing file leaves globalId unset. A line without "|" or with a
	   * non-numeric prefix throws an unchecked exception that these catches do not handle.
	   */
	  public static void readAtomicIntegerSeed() {
		  File fileIn = new File(atomicIntegerPath);
		  try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileIn)))) {

			  String line = null;
			  if ((line = br.readLine()) != null) {
				  // the seed is the value before the first "|"
				  atomicIntegerSeed = Integer.valueOf(line.substring(0, line.indexOf("|")).trim());
				  
				  globalId= new AtomicInteger(atomicIntegerSeed);
			  }
			  String tempMessage = "Global Id starting seed: "+atomicIntegerSeed;
			  writeLog(tempMessage);
			  System.out.println(tempMessage);
		  } catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		  } catch (FileNotFoundException e1) {
			e1.printStackTrace();
		  } catch (IOException e0) {
			  e0.printStackTrace();
		  }

	  }

	  public static void writeAtomicIntegerSeed() {
		  File fileOut = new File(atomicIntegerPath);
		  // FileWriter without append replaces the file, so it only ever holds the latest record,
		  // such as 1234 | followed by today's ISO date.
		  try (BufferedWriter bw =new BufferedWriter(new FileWriter(fileOut))) {
			  Integer currGlobalId = globalId.get();
			  String saveRecord = Integer.toString(currGlobalId) + " | " + dateNowFormatted();
			  bw.write(saveRecord);
			  String tempMessage = "Global Id ending seed: "+currGlobalId;
			  writeLog(tempMessage);
			  System.out.println(tempMessage);
		  } catch (IOException e0) {
			  e0.printStackTrace();
		  }

	  }

	public static void main(String[] args) throws IOException {
		String argumentOne = "noargs";
		try {
		    argumentOne = args[0];
		} catch (ArrayIndexOutOfBoundsException e) {
		    System.out.println("no args[] found on startup");
		}

		// read config file path from the system environment variable GLOBAL_MATCH_BASE
		configRootPath = System.getenv("GLOBAL_MATCH_BASE");
		System.out.println("System environment variable GLOBAL_MATCH_BASE: "+configRootPath);
		// If GLOBAL_MATCH_BASE is not set, getenv returns null and this call throws
		// NullPointerException, which ends the run.
		configRootPath = changeDirectorySeparator(configRootPath);

		// set configuration file path and read the configuration
		configFilePath = makeFilePath(makeFilePath(configRootPath, "config"), configFileName);
		// The seed file lives in the same config directory as the properties file.
		atomicIntegerPath  = makeFilePath(makeFilePath(configRootPath, "config"), atomicIntegerFile);

		readConfig(configFilePath);

		// Runs only after readConfig, which has set the database settings, the file paths and the
		// id counter.
		processGlobalPatientMatch();

	} // end main method
	
}
