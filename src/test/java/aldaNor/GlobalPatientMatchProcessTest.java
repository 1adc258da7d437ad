/*
 * Checks the matching program against rows inserted with GLOBAL_ID 0. Rows whose five keys match,
 * ignoring case, share a new id counted up from the seed file, and that file is then rewritten
 * with the last id used.
 */
package aldaNor;

import static aldaNor.MatchTestSupport.clearPatients;
import static aldaNor.MatchTestSupport.insertPatient;
import static aldaNor.MatchTestSupport.newBase;
import static aldaNor.MatchTestSupport.rows;
import static aldaNor.MatchTestSupport.runMain;
import static aldaNor.MatchTestSupport.withoutDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalPatientMatchProcessTest {

	private static final String IDS = "SELECT GLOBAL_ID FROM patient ORDER BY PIDHASH";

	@TempDir
	Path tmp;

	@BeforeEach
	void emptyTable() throws Exception {
		clearPatients();
	}

	/**
	 * The seed file holds the last id used, then " | " and a date.
	 */
	private Path baseWithSeed(String seed) throws Exception {
		Path base = newBase(tmp);
		Files.writeString(base.resolve("config/global-match-globalId.txt"), seed);
		return base;
	}

	@Test
	void givesEachGroupOfMatchingRowsANewSharedId() throws Exception {
		// p1 to p3, p4 and p5, and p7 and p8 match on all five keys, including an empty fifth key,
		// while p6 matches none.
		Path base = baseWithSeed("100 | 2026-01-01");
		insertPatient("p1", "a|b|c|d|e");
		insertPatient("p2", "a|b|c|d|e");
		insertPatient("p3", "a|b|c|d|e");
		insertPatient("p4", "f|g|h|i|j");
		insertPatient("p5", "f|g|h|i|j");
		insertPatient("p6", "k|l|m|n|o");
		insertPatient("p7", "p|q|r|s|");
		insertPatient("p8", "p|q|r|s|");

		assertEquals(0, runMain(GlobalPatientMatchProcess.class, base));

		List<String> ids = rows(IDS);
		String first = ids.get(0);
		// Indexes 0, 3 and 6 are each group's first row in PIDHASH order.
		String second = ids.get(3);
		String third = ids.get(6);
		assertEquals(List.of(first, first, first, second, second, "0", third, third), ids);
		// The ids are compared as a set because which group gets which of 101 to 103 is not fixed.
		assertEquals(Set.of("101", "102", "103"), new HashSet<String>(List.of(first, second, third)));
		assertEquals("103 | " + LocalDate.now(),
				Files.readString(base.resolve("config/global-match-globalId.txt")));
		try (Stream<Path> files = Files.list(base.resolve("processed"))) {
			Path matchData = files.filter(f -> f.getFileName().toString().startsWith("match-data-"))
					.findFirst().orElseThrow();
			// Each matched group is listed with its keys and its size minus one, so three rows
			// give 2, and unmatched p6 has no line.
			assertEquals(Set.of("a|b|c|d|e|2", "f|g|h|i|j|1", "p|q|r|s||1"), new HashSet<String>(Files.readAllLines(matchData)));
		}
	}

	@Test
	void groupsKeysThatDifferInCaseAndContinuesFromTheSavedSeed() throws Exception {
		Path base = baseWithSeed("0 | 2026-01-01");
		insertPatient("p1", "abc|b|c|d|e");
		insertPatient("p2", "ABC|B|c|D|e");

		assertEquals(0, runMain(GlobalPatientMatchProcess.class, base));
		assertEquals(List.of("1", "1"), rows(IDS));

		assertEquals(0, runMain(GlobalPatientMatchProcess.class, base));
		// The second run starts from the saved seed 1 and regroups rows that already hold 1,
		// giving them 2.
		assertEquals(List.of("2", "2"), rows(IDS));
	}

	@Test
	void endsWithStatusOneAndKeepsTheSeedWithoutADatabase() throws Exception {
		Path base = baseWithSeed("7 | 2026-01-01");
		withoutDatabase(base);

		assertEquals(1, runMain(GlobalPatientMatchProcess.class, base));
		// An unreachable database leaves the seed file unchanged.
		assertEquals("7 | 2026-01-01", Files.readString(base.resolve("config/global-match-globalId.txt")));
	}
}
