/*
 * Integration tests that copy HTML report templates into a temporary folder, run
 * DashboardUtil.main once or twice, and then read the imported rows back from test_dashboard by
 * sprint name. Before each test, workInTempDir points both user.dir and DashboardUtil.reportPath
 * at that test's own folder, so the program reads and moves files only there. After all tests,
 * removeOwnRows deletes the result rows and sprints whose names carry this run's prefix.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DashboardUtil.main in a temporary folder against the test_dashboard database. Every sprint
 * name starts with RUN, so the rows written are this run's own, and only those are removed.
 */
class DashboardUtilTest {

	/**
	 * The millisecond clock makes the prefix differ between runs started at different moments.
	 * removeOwnRows matches it with like RUN%.
	 */
	static final String RUN = "T" + System.currentTimeMillis();

	/**
	 * Selects ten columns per result row. Ordering by release_name keeps the list stable when one
	 * sprint has several rows.
	 */
	static final String RESULT = "select build_name, release_name, enviornment_name, browser_name, platform_name,"
			+ " resolution_value, total_tc, pass_tc, fail_tc, skip_tc from Sprint_Result r"
			+ " join Sprint s on s.sprint_id = r.sprint_id where s.sprint_name = ? order by release_name";

	@TempDir
	Path dir;

	@BeforeEach
	void workInTempDir() {
		// This runs before every test because each test gets a fresh TempDir.
		System.setProperty("user.dir", dir.toString());
		DashboardUtil.reportPath = dir.toString();
	}

	@AfterAll
	static void removeOwnRows() throws SQLException {
		// Result rows go first, because this delete finds them through their Sprint row; deleting
		// Sprint first would leave them unmatched.
		query("delete r from Sprint_Result r join Sprint s on s.sprint_id = r.sprint_id where s.sprint_name like ?", RUN + "%");
		query("delete from Sprint where sprint_name like ?", RUN + "%");
	}

	/** Writes a test report to the given path, with its sprint name and heading filled in. */
	Path report(String template, Path file, String sprint, String heading) throws IOException {
		// Templates come from the test classpath under /reports/. The placeholders @SPRINT@ and
		// @ENV@ are replaced with the given sprint name and heading.
		String html = new String(getClass().getResourceAsStream("/reports/" + template).readAllBytes(),
				StandardCharsets.UTF_8);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, html.replace("@SPRINT@", sprint).replace("@ENV@", heading));
	}

	Path report(String template, String sprint) throws IOException {
		// Defaults to Reports/<template> with an empty heading.
		return report(template, dir.resolve("Reports").resolve(template), sprint, "");
	}

	/** Runs the SQL with one parameter as the program's user; a query's rows come back joined by '|'. */
	static List<String> query(String sql, String param) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost/test_dashboard", "test_dashboard",
				"<DB_PASSWORD>"); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, param);
			// execute is true only when a result set comes back, so a delete yields an empty list.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					List<String> cells = new ArrayList<>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						cells.add(rs.getString(i));
					}
					// String.join writes a null cell as "null", which is why the expected rows
					// begin with null when no build name was stored.
					rows.add(String.join("|", cells));
				}
			}
		}
		return rows;
	}

	static void run() throws IOException {
		DashboardUtil.main(new String[0]);
	}

	// The jobs

	@Test
	void importsWebSummaryWithEnvironmentBeforeColonAndDerivedSkip() throws Exception {
		report("WebSummary.html", RUN + "web");
		run();
		// Skip is expected as 1, from 10 total minus 7 passed minus 2 failed.
		assertEquals(List.of("null|R7|Stage|Chrome|Web||10|7|2|1"), query(RESULT, RUN + "web"));
	}

	@Test
	void importsResponsiveSummary() throws Exception {
		report("ResponsiveSummary.html", RUN + "resp");
		run();
		assertEquals(List.of("null|R8|UAT|Safari|Responsive|375x667|6|5|1|0"), query(RESULT, RUN + "resp"));
	}

	@Test
	void importsGroupSummaryFromCountsTable() throws Exception {
		report("GroupSummary.html", RUN + "group");
		run();
		assertEquals(List.of("null|R9|QA|Firefox|Web||9|3|4|2"), query(RESULT, RUN + "group"));
	}

	@Test
	void importsApiReportWithHeadingText() throws Exception {
		Path reports = dir.resolve("Reports");
		report("overview-summary.html", reports.resolve("a/overview-summary.html"), RUN + "api", "Staging Results");
		report("overview-summary.html", reports.resolve("b/overview-summary.html"), RUN + "qa", "Results of qa run");
		run();
		// The same template gives "Staging Results" as the environment, kept whole, while "Results
		// of qa run" must come out as QA.
		assertEquals(List.of("build1|1.1|Staging Results||Api||20|17|3|0"), query(RESULT, RUN + "api"));
		assertEquals(List.of("build1|1.1|QA||Api||20|17|3|0"), query(RESULT, RUN + "qa"));
	}

	@Test
	void backsUpReportsAndImportsNothingOnSecondRun() throws Exception {
		report("WebSummary.html", RUN + "backup");
		Files.writeString(dir.resolve("Reports/notes.txt"), "not a report");
		report("WebSummary.html", dir.resolve("OldReports/earlier/WebSummary.html"), RUN + "old", "");
		run();
		// The first run moves Reports away, so the second finds nothing to import and the sprint
		// keeps one row.
		run();
		assertEquals(1, query(RESULT, RUN + "backup").size());
		// Reports already under OldReports must not be imported.
		assertEquals(List.of(), query(RESULT, RUN + "old"));
		// The report is expected in a folder named after the file, while other files go under
		// OldReports/Reports.
		assertTrue(Files.isRegularFile(dir.resolve("OldReports/WebSummary.html/WebSummary.html")));
		assertTrue(Files.isRegularFile(dir.resolve("OldReports/Reports/notes.txt")));
		assertFalse(Files.exists(dir.resolve("Reports")));
		assertFalse(Files.exists(dir.resolve("OldReports/notes.txt")));
	}

	// The rules the jobs rest on

	@Test
	void reusesAnExistingSprintName() throws Exception {
		report("WebSummary.html", RUN + "same");
		report("GroupSummary.html", RUN + "same");
		run();
		// count(*) comes back as the text "1" through query.
		assertEquals(List.of("1"), query("select count(*) from Sprint where sprint_name = ?", RUN + "same"));
		assertEquals(2, query(RESULT, RUN + "same").size());
	}

	@Test
	void databaseFailureIsPrintedAndRunGoesOn() throws Exception {
		// The 300 extra characters make the name long enough for the insert to fail. The test then
		// checks that the following report is still imported and that the failed file stays in
		// Reports.
		String tooLong = RUN + "x".repeat(300);
		report("WebSummary.html", dir.resolve("Reports/bad/WebSummary.html"), tooLong, "");
		report("GroupSummary.html", RUN + "after");
		run();
		assertEquals(List.of(), query(RESULT, tooLong));
		assertEquals(1, query(RESULT, RUN + "after").size());
		assertTrue(Files.isRegularFile(dir.resolve("Reports/bad/WebSummary.html")));
	}
}
