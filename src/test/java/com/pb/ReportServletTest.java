/*
 * Tests the report servlets and BuildFormat against four pReport rows stored under url id 91,
 * whose jrxml sources come from test resources. Each test starts with the compile folder under
 * WEB-INF/reports/91 removed, so compilation runs afresh. The servlet tests call service directly
 * with a mock request that by default prints report 71 with minId 1, and they check the output
 * format, its content or the error raised. The remaining tests cover compile caching and name
 * checks, file exports, the jrprint cache and per-thread page settings.
 */
package com.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.service.ReportService;
import com.pb.servlet.BuildFormat;
import com.pb.servlet.CsvServlet;
import com.pb.servlet.ImageServlet;
import com.pb.servlet.OdtServlet;
import com.pb.servlet.PdfServlet;
import com.pb.servlet.RtfServlet;
import com.pb.servlet.XlsServlet;
import com.util.ItemHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import net.sf.jasperreports.engine.JRException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ReportServletTest extends WebTestBase {
	/**
	 * Every seeded report shares this url id, which also names the compile folder.
	 */
	private static final String URL_ID = "91";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Autowired
	ReportService report;

	@Before
	public void seed() throws Exception {
		clear("pReport", "pOpenTree");
		// Language 1 is kept and English is added as 2, so the report prints two rows for minId 1
		// and one for minId 2.
		jdbcTemplate.update("delete from pLang where lId <> '1'");
		jdbcTemplate.update("insert into pLang (lId, lName) values ('2', 'English')");
		jdbcTemplate.update("insert into pOpenTree (id, url) values ('1', '/a.jsp'), ('2', '/b.jsp')");
		// Report 74 stores a source whose original file name, other, differs from its report name,
		// and report 73 is the subreport of 72.
		addReport("71", "langs", "langs", null);
		addReport("72", "treeParent", "treeParent", null);
		addReport("73", "treeChild", "treeChild", "72");
		addReport("74", "langs", "other", null);
		// Removing the compiled files makes each test compile from the stored source.
		BuildFormat.itemDao.delete(ItemHelper.getContextPath() + "WEB-INF/reports/" + URL_ID);
	}

	private void addReport(String id, String file, String originalName, String parentId) throws Exception {
		// The jrxml text is stored in ReportBinFile as the report source.
		jdbcTemplate.update("insert into pReport (ReportID, urlId, ReportName, ReportBinFile, OriginalFleName, ParentReportID) values (?,?,?,?,?,?)",
				id, URL_ID, file, new String(Files.readAllBytes(resource(file).toPath()), StandardCharsets.UTF_8), originalName, parentId);
	}

	private File resource(String file) throws Exception {
		return new File(getClass().getResource("/reports/" + file + ".jrxml").toURI());
	}

	private MockHttpServletResponse print(HttpServlet servlet, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(wac.getServletContext(), "GET", "/");
		request.setParameter("urlId", URL_ID);
		request.setParameter("ReportID", "71");
		request.setParameter("minId", "1");
		// Extra arguments come in name-value pairs and replace the defaults, because setParameter
		// overwrites an existing value.
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	private String head(MockHttpServletResponse response, int length) {
		// ISO-8859-1 maps each byte to one char, so binary headers compare as strings.
		return new String(response.getContentAsByteArray(), 0, length, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void pdfServlet() throws Exception {
		MockHttpServletResponse response = print(new PdfServlet());
		assertTrue(response.getContentType().startsWith("application/pdf"));
		// The PDF is sent inline under the report's name.
		assertEquals("inline; filename=\"langs.pdf\"", response.getHeader("Content-Disposition"));
		assertEquals("%PDF", head(response, 4));
	}

	@Test
	public void xlsServlet() throws Exception {
		// The first four bytes must equal a fixed signature.
		assertEquals("\u00d0\u00cf\u0011\u00e0", head(print(new XlsServlet()), 4));
	}

	@Test
	public void rtfServlet() throws Exception {
		assertEquals("{\\rtf", head(print(new RtfServlet()), 5));
	}

	@Test
	public void odtServlet() throws Exception {
		MockHttpServletResponse response = print(new OdtServlet());
		// An ODT file is a zip package, so it starts with PK and names its content.xml entry.
		assertEquals("PK", head(response, 2));
		assertTrue(head(response, response.getContentLength()).contains("content.xml"));
	}

	@Test
	public void csvServletHoldsTheFilledRows() throws Exception {
		// minId 1 prints both language rows; the second call blanks urlId and ReportID, supplies
		// them through allParam instead, and sets minId 2 so only English is left.
		assertEquals("1,中文\n2,English\n", print(new CsvServlet()).getContentAsString(StandardCharsets.UTF_8));
		assertEquals("2,English\n", print(new CsvServlet(), "urlId", "", "ReportID", "", "allParam",
				"urlId_pb" + URL_ID + "_fenReportID_pb71", "minId", "2").getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	public void imageServletWritesOnePictureAPage() throws Exception {
		// Each pair holds a requested format and the extension expected on the image file; the
		// format containing a slash is expected to fall back to .jpg.
		for (String[] format : new String[][] { { "png", ".png" }, { "p/ng", ".jpg" } }) {
			String page = print(new ImageServlet(), "ImageFormat", format[0]).getContentAsString(StandardCharsets.UTF_8);
			// The page links each picture under delImage, with a file name starting jrxml1_.
			Matcher img = Pattern.compile("<img src=\"\\.\\./(delImage/jrxml1_[0-9_]+\\.(png|jpg))\" />").matcher(page);
			assertTrue(page, img.find());
			assertTrue(img.group(1).endsWith(format[1]));
			// The written file is read back from the web root, and both formats must start with
			// the same two bytes.
			byte[] picture = Files.readAllBytes(new File(ItemHelper.getContextPath() + img.group(1)).toPath());
			assertEquals((byte) 0xFF, picture[0]);
			assertEquals((byte) 0xD8, picture[1]);
		}
	}

	@Test
	public void aReportThatCannotBeFilledAnswersAnError() throws Exception {
		String langs = new String(Files.readAllBytes(resource("langs").toPath()), StandardCharsets.UTF_8);
		// Pointing the query at a table that does not exist makes filling fail.
		jdbcTemplate.update("insert into pReport (ReportID, urlId, ReportName, ReportBinFile, OriginalFleName) values ('75', ?, 'bad', ?, 'langs')",
				URL_ID, langs.replace("from pLang", "from noSuchTable"));
		// Each of the five servlets must surface the fill failure as a ServletException wrapping a
		// JRException.
		for (HttpServlet servlet : new HttpServlet[] { new PdfServlet(), new XlsServlet(), new RtfServlet(), new OdtServlet(), new CsvServlet() }) {
			try {
				print(servlet, "ReportID", "75");
				fail(servlet.getClass().getSimpleName());
			} catch (ServletException e) {
				assertTrue(e.getCause() instanceof JRException);
			}
		}
	}

	@Test
	public void compiledReportIsRenamedAndCached() throws Exception {
		String jasper = BuildFormat.compiler(URL_ID, "71", report);
		assertEquals(ItemHelper.getContextPath() + "WEB-INF/reports/" + URL_ID + "/71.jasper", jasper);
		// The jrxml copy next to the .jasper has its name attribute set to the report id 71.
		String jrxml = new String(Files.readAllBytes(new File(jasper.replace(".jasper", ".jrxml")).toPath()), StandardCharsets.UTF_8);
		assertTrue(jrxml.contains("name=\"71\""));
		// Corrupting the stored source after compiling shows that the next compile and print reuse
		// the cached .jasper.
		jdbcTemplate.update("update pReport set ReportBinFile = 'broken' where ReportID = '71'");
		assertEquals(jasper, BuildFormat.compiler(URL_ID, "71", report));
		assertEquals("1,中文\n2,English\n", print(new CsvServlet()).getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	public void parentPrintsItsSubreport() throws Exception {
		// Report 72 prints both tree urls through its subreport, which is compiled to 73.jasper
		// along the way.
		assertEquals("/a.jsp\n/b.jsp\n", print(new CsvServlet(), "ReportID", "72").getContentAsString(StandardCharsets.UTF_8));
		assertTrue(new File(ItemHelper.getContextPath() + "WEB-INF/reports/" + URL_ID + "/73.jasper").exists());
	}

	@Test
	public void wrongNameOrPathIsRefused() throws Exception {
		try {
			// Report 74's name mismatch gives the Report_SameFile code.
			BuildFormat.compiler(URL_ID, "74", report);
			fail();
		} catch (ExceptionInMessage e) {
			assertEquals(Message.Report_SameFile.getCode(), e.getCode());
		}
		try {
			// A url id that climbs out of the reports folder is rejected with a message naming it.
			BuildFormat.compiler("../../..", "71", report);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("../../.."));
		}
	}

	@Test
	public void fileExports() throws Exception {
		String jasper = tmp.getRoot() + "/langs.jasper";
		// This overload compiles a jrxml file to a given .jasper path, outside the database flow.
		BuildFormat.compiler(resource("langs").getPath(), jasper);
		Map<String, Object> params = new HashMap<String, Object>(Collections.singletonMap("minId", "1"));
		String[] types = { "pdf", "html", "rtf", "xls", "csv", "xml", "odt" };
		for (String type : types) {
			String dest = tmp.getRoot() + "/out/langs." + type;
			switch (type) {
			case "pdf": BuildFormat.exportToPDF(jasper, dest, params); break;
			case "html": BuildFormat.exportToHTML(jasper, dest, params); break;
			case "rtf": BuildFormat.exportToRTF(jasper, dest, params); break;
			case "xls": BuildFormat.exportToXLS(jasper, dest, params); break;
			case "csv": BuildFormat.exportToCSV(jasper, dest, params); break;
			case "xml": BuildFormat.exportToXML(jasper, dest, params); break;
			default: BuildFormat.exportToODT(jasper, dest, params);
			}
			// Each export must write a non-empty file inside an out folder that did not exist
			// beforehand.
			assertTrue(type, new File(dest).length() > 0);
		}
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot() + "/out/langs.html").toPath()), StandardCharsets.UTF_8).contains("English"));

		String jrprint = tmp.getRoot() + "/langs.jrprint";
		assertEquals(4, BuildFormat.getJasperPrint(jasper, jrprint, params).getPages().get(0).getElements().size());
		params.put("minId", "2");
		// the .jrprint is written once and then read back, not filled again
		assertEquals(4, BuildFormat.getJasperPrint(jasper, jrprint, params).getPages().get(0).getElements().size());
		// A direct fill with minId 2 gives two elements against four for the cached print.
		assertEquals(2, BuildFormat.fill(jasper, params).getPages().get(0).getElements().size());

		// setPage stores page values in thread-locals, here width 300 and top margin 10 for this
		// report.
		BuildFormat.setPage(jasper, true);
		assertEquals(300, (int) BuildFormat.width.get());
		assertEquals(10, (int) BuildFormat.MarginTop.get());
		// another thread's request keeps its own page
		int[] otherWidth = new int[1];
		Thread other = new Thread(() -> otherWidth[0] = BuildFormat.width.get());
		other.start();
		other.join();
		// A thread that never called setPage reads 0.
		assertEquals(0, otherWidth[0]);
		// getFileName strips the folder and extension, and getServlet maps a format to its servlet
		// path.
		assertEquals("langs", BuildFormat.getFileName(jasper));
		assertEquals("/PdfServlet", BuildFormat.getServlet("pdf"));
	}
}
