/*
 * Checks the intake program, run in a child JVM: SiteN.csv files in input are loaded into the
 * emptied patient table, rows that fail its checks go to a .bad file beside their input, and
 * per-file line counts go to the day's match log. Exit status 0 means the run finished, and 1
 * means it stopped early.
 */
package aldaNor;

import static aldaNor.MatchTestSupport.clearPatients;
import static aldaNor.MatchTestSupport.newBase;
import static aldaNor.MatchTestSupport.rows;
import static aldaNor.MatchTestSupport.runMain;
import static aldaNor.MatchTestSupport.withoutDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalPatientMatchIntakeTest {

	/**
	 * k1 to k5 fill the same five key columns that MatchTestSupport.insertPatient sets.
	 */
	private static final String HEADER = "siteid,projectid,PIDHASH,k1,k2,c1,c2,k3,c3,c4,c5,k4,k5,exception_flg";
	/**
	 * Ordering by PIDHASH fixes the row order, whatever order the files load in.
	 */
	private static final String ALL_COLUMNS = "SELECT GLOBAL_ID,siteid,projectid,PIDHASH,fnamelnamedobssn,"
			+ "lnamefnamedobssn,fnamelnamedob,lnamefnamedob,fnamelnameTdobssn,fnamelnameTdob,"
			+ "fname3lnamedobssn,fname3lnamedob,fnamelnamedobDssn,fnamelnamedobYssn,exception_flg"
			+ " FROM patient ORDER BY PIDHASH";

	@TempDir
	Path tmp;

	@BeforeEach
	void emptyTable() throws Exception {
		clearPatients();
	}

	/**
	 * The log name carries today's date as LocalDate.toString prints it.
	 */
	private String log(Path base) throws Exception {
		return Files.readString(base.resolve("processed/match-log-" + LocalDate.now() + ".txt"));
	}

	@Test
	void loadsValidRowsAndWritesRejectedRowsBesideTheirInput() throws Exception {
		Path base = newBase(tmp);
		Path input = base.resolve("input");
		// Only h1 and h7 load. The blank line is dropped, h2 lacks siteid, h6 lacks the last two
		// keys, and h3 has NuLL as its third key. h7 has no flag column and still loads.
		Files.write(input.resolve("Site1.csv"), List.of(HEADER,
				"1,p1,h1,a1,b1,c1,d1,e1,f1,g1,h1x,i1,j1,N",
				"",
				",p1,h2,a,b,x,x,c,x,x,x,d,e,N",
				"1,p1,h6,a,b,x,x,c,x,x,x,,,",
				"1,p1,h7,a,b,x,x,c,x,x,x,d,e",
				"  1,p1,h3   x,a,b,x,x,NuLL,x,x,x,d,e,N  "));
		// h5 is rejected for its empty fourth key.
		Files.write(input.resolve("Site2.csv"), List.of(HEADER,
				"2,p2,h4,a4,b4,c4,d4,e4,f4,g4,h4x,i4,j4,Y",
				"2,p2,h5,a,b,x,x,c,x,x,x,,e,N"));

		assertEquals(0, runMain(GlobalPatientMatchIntake.class, base));

		// New rows get GLOBAL_ID 0, and h7's missing flag reads back as null.
		assertEquals(List.of("0,1,p1,h1,a1,b1,c1,d1,e1,f1,g1,h1x,i1,j1,N",
				"0,2,p2,h4,a4,b4,c4,d4,e4,f4,g4,h4x,i4,j4,Y",
				"0,1,p1,h7,a,b,x,x,c,x,x,x,d,e,null"), rows(ALL_COLUMNS));
		// Rejected rows keep file order and are trimmed, with h3's inner run of spaces collapsed
		// to one.
		assertEquals(List.of(",p1,h2,a,b,x,x,c,x,x,x,d,e,N", "1,p1,h6,a,b,x,x,c,x,x,x,,,",
				"1,p1,h3 x,a,b,x,x,NuLL,x,x,x,d,e,N"),
				Files.readAllLines(input.resolve("Site1.bad")));
		assertEquals(List.of("2,p2,h5,a,b,x,x,c,x,x,x,,e,N"), Files.readAllLines(input.resolve("Site2.bad")));
		String log = log(base);
		// Counts include the header and the blank line.
		assertTrue(log.contains("7 read from: " + input.resolve("Site1.csv")), log);
		assertTrue(log.contains("3 read from: " + input.resolve("Site2.csv")), log);
	}

	@Test
	void skipsOtherFilesAndEndsWithoutConfigOrDatabase() throws Exception {
		Path base = newBase(tmp.resolve("base"));
		Path input = base.resolve("input");
		Files.write(input.resolve("Patients.csv"), List.of(HEADER, "1,p1,h2,a,b,x,x,c,x,x,x,d,e,N"));

		assertEquals(0, runMain(GlobalPatientMatchIntake.class, base));

		assertEquals(List.of(), rows(ALL_COLUMNS));
		// A file not named SiteN.csv is neither loaded nor logged.
		assertFalse(log(base).contains("Patients.csv"));

		// A base without config ends with status 1.
		assertEquals(1, runMain(GlobalPatientMatchIntake.class, Files.createDirectories(tmp.resolve("empty"))));

		Files.write(input.resolve("Site1.csv"), List.of(HEADER));
		// Pointing the database at port 1 also ends the run with 1.
		withoutDatabase(base);
		assertEquals(1, runMain(GlobalPatientMatchIntake.class, base));
	}

	@Test
	void moveFileToDirMovesTheFileAndReportsAMissingSource() throws Exception {
		Path source = Files.writeString(tmp.resolve("Site1.csv"), "x");
		Path target = Files.createDirectories(tmp.resolve("processed"));

		// The first argument is the target folder, and the file keeps its name there.
		assertTrue(GlobalPatientMatchIntake.moveFileToDir(target.toString(), source.toString()));
		assertEquals("x", Files.readString(target.resolve("Site1.csv")));
		assertFalse(Files.exists(source));
		// With the source gone, the call returns false.
		assertFalse(GlobalPatientMatchIntake.moveFileToDir(target.toString(), source.toString()));
	}
}
