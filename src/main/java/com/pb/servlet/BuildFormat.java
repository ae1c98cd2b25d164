/*
 * Resolves a report template from a request, compiles and fills it, and exports the filled print
 * as HTML, PDF, RTF, XLS, CSV, XML or ODT files or shows it in a viewer. Templates move from
 * .jrxml through compiled .jasper to a filled JasperPrint or a saved .jrprint, and each step
 * reuses an existing output file instead of rebuilding it. getParam starts the request path: it
 * looks up the report row, writes the stored template to disk, compiles it along with any child
 * reports, and reads its page settings into the thread-local fields. Every existence check and
 * file write goes through the shared static itemDao.
 */
package com.pb.servlet;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.factory.FactoryBean;
import com.pb.ifc.ItemDao;
import com.pb.service.ItemImpl;
import com.pb.service.ReportService;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.util.ItemHelper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Static helper that compiles, fills and exports JasperReports templates. The page fields below
 * are kept per thread and hold whatever the most recent setPage call of that thread read.
 */
public class BuildFormat {
	/**
	 * One shared instance that every static method uses for existence checks, folder creation,
	 * writes and deletes.
	 */
	public static ItemDao itemDao = new ItemImpl();
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	/**
	 * Key in getParam's result map for the report's display name.
	 */
	public static final String PRINT_NAME = "printName";
	/**
	 * Key in getParam's result map for the full path of the compiled .jasper.
	 */
	public static final String JRXML_PATH = "jrxmlPath";
	/**
	 * Key in getParam's result map for the merged request attributes and parameters.
	 */
	public static final String MAP_PARM = "mapParm";
	/**
	 * These three extensions are compared with the text after the last dot of a file name. That
	 * text has no leading dot, so a file "a/b.jasper" yields "jasper".
	 */
	public static final String HOUZUI_JRXML = "jrxml";
	public static final String HOUZUI_JASPER = "jasper";
	public static final String HOUZUI_JRPRINT = "jrprint";
	public static final String PRINT_INTO = "/PRINT_INTO";
	/**
	 * Each request thread reads its own value, which defaults to 15 until setPage runs on that
	 * thread. Container threads are reused, so a later request on the same thread sees the last
	 * values set there unless setPage runs again.
	 */
	public static final ThreadLocal<Integer> MarginLeft = ThreadLocal.withInitial(() -> 15);
	public static final ThreadLocal<Integer> MarginRight = ThreadLocal.withInitial(() -> 15);
	public static final ThreadLocal<Integer> MarginTop = ThreadLocal.withInitial(() -> 15);
	public static final ThreadLocal<Integer> MarginBottom = ThreadLocal.withInitial(() -> 15);
	public static final ThreadLocal<Integer> width = ThreadLocal.withInitial(() -> 0);
	public static final ThreadLocal<Integer> height = ThreadLocal.withInitial(() -> 0);
	/**
	 * Stores the report's orientation value minus one. JasperReports numbers PORTRAIT 1 and
	 * LANDSCAPE 2, so this holds 0 for portrait and 1 for landscape.
	 */
	public static final ThreadLocal<Integer> IsLandScape = ThreadLocal.withInitial(() -> 0);

	/**
	 * 判断是否有路径
	 */
	public static boolean hasPath(String sourceFileName) throws Exception {
		// Callers treat a true result as meaning the file is already present.
		return itemDao.hasFolder(sourceFileName);
	}

	/**
	 * 取得路径以外的文件名
	 */
	public static String getFileName(String sourceFileName) throws Exception {
		sourceFileName = itemDao.repPath(sourceFileName);
		// Takes the text after the last backslash and before the last dot, so "d:\rep\sales.jrxml"
		// gives "sales". A name with no dot makes the end index -1, which throws
		// StringIndexOutOfBoundsException.
		return sourceFileName.substring(sourceFileName.lastIndexOf("\\") + 1, sourceFileName.lastIndexOf("."));
	}

	/**
	 * 编译.jrxml为.jasper
	 */
	public static void compiler(String sourceFileName, String destFileName) throws Exception {
		// The destination folder is created before any check. Compiling happens only when the
		// source exists and the destination does not, so an existing .jasper is never overwritten,
		// and a JRException is printed rather than thrown.
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName) && !hasPath(destFileName)) {
				JasperCompileManager.compileReportToFile(sourceFileName, destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 编译.jrxml为.jasper
	 */
	public static String compiler(String sourceFileName) throws Exception {
		// replace changes every ".jrxml" in the string, so "r/a.jrxml" becomes "r/a.jasper".
		String path = sourceFileName.replace(".jrxml", ".jasper");
		// An existing .jasper is returned without recompiling, so an edited .jrxml takes
		// effect only after the .jasper is removed. delete() does this. A JRException goes to
		// the caller, so no path of an unwritten .jasper is returned.
		if (!hasPath(path)) {
			// JasperCompileManager writes the .jasper next to the source and returns that file's
			// name.
			path = JasperCompileManager.compileReportToFile(sourceFileName);
		}
		return path;
	}

	/**
	 * 填充.jasper为jasperprint
	 */
	public static void fill(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		// Filling is skipped when the .jrprint already exists, so a saved print is kept even if
		// the data has changed since it was filled.
		if (hasPath(sourceFileName) && !hasPath(destFileName)) {
			itemDao.createFolderAndFile(destFileName);
			Connection connection = null;
			try {
				connection = ItemHelper.getConnection();
				String houzui = sourceFileName.substring(sourceFileName.lastIndexOf(".") + 1);
				if (HOUZUI_JRXML.equals(houzui)) {
					// A .jrxml source is compiled first, or its existing .jasper is reused. A
					// source with any other extension leaves the destination unwritten.
					JasperFillManager.fillReportToFile(compiler(sourceFileName), destFileName, map, connection);
				} else if (HOUZUI_JASPER.equals(houzui)) {
					JasperFillManager.fillReportToFile(sourceFileName, destFileName, map, connection);
				}
			} catch (JRException e) {
				e.printStackTrace();
			} finally {
				// Runs on success, on JRException and on any other exception, so the connection is
				// always returned.
				ItemHelper.closeConection(connection);
			}
		}
	}

	/**
	 * 填充.jrxml或.jasper为jasperprint for sourceFileName且有文件名
	 */
	public static JasperPrint fill(String sourceFileName, Map<String, Object> map) throws Exception {
		// An empty JasperPrint is returned when the source is missing or the extension is unknown.
		// A JRException from filling goes to the caller.
		JasperPrint jPrint = new JasperPrint();
		Connection connection = null;
		// The connection is opened only when the source exists. A .jrprint is loaded from disk,
		// and the connection opened for it goes unused before it is closed.
		if (hasPath(sourceFileName)) {
			try {
				connection = ItemHelper.getConnection();
				String houzui = sourceFileName.substring(sourceFileName.lastIndexOf(".") + 1);
				if (HOUZUI_JRXML.equals(houzui)) {
					jPrint = JasperFillManager.fillReport(compiler(sourceFileName), map, connection);
				} else if (HOUZUI_JASPER.equals(houzui)) {
					jPrint = JasperFillManager.fillReport(sourceFileName, map, connection);
				} else if (HOUZUI_JRPRINT.equals(houzui)) {
					jPrint = (JasperPrint) JRLoader.loadObject(new File(sourceFileName));
				}
			} finally {
				ItemHelper.closeConection(connection);
			}
		}
		return jPrint;
	}

	/**
	 * sourceFileName(文件名可以带路径)拿到页边距、页宽高和方向
	 */
	@SuppressWarnings("deprecation")
	public static void setPage(String jPrint, boolean root) throws JRException {
		JasperReport jReport = null;
		// With root false the context path is prepended, so "WEB-INF/x.jasper" resolves under the
		// web root. getParam passes true because compiler already returns a full path.
		jPrint = (!root ? getItemPath() : "") + jPrint;
		// Matches ".jasper" anywhere in the path. Any other file is compiled in memory on every
		// call, and nothing is written to disk.
		if (jPrint.lastIndexOf(".jasper") != -1) {
			jReport = (JasperReport) JRLoader.loadObject(new File(jPrint));
		} else {
			jReport = JasperCompileManager.compileReport(jPrint);
		}
		// Only the calling thread's values change, and they are read later on that same thread.
		MarginLeft.set(jReport.getLeftMargin());
		MarginRight.set(jReport.getRightMargin());
		MarginTop.set(jReport.getTopMargin());
		MarginBottom.set(jReport.getBottomMargin());
		width.set(jReport.getPageWidth());
		height.set(jReport.getPageHeight());
		IsLandScape.set(jReport.getOrientationValue().getValue() - 1);
	}

	/**
	 * for jasperprint,导出成html,常用
	 */
	public static void exportToHTML(JasperPrint jp, String destFileName) throws Exception {
		// The destination folder is created even when export fails. JRException is only printed.
		itemDao.createFolderAndFile(destFileName);
		try {
			exportHtml(jp, destFileName);
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * for sourceFileName,导出成html
	 */
	public static void exportToHTML(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		// The folder is created before the source check, so a missing source leaves only the empty
		// folder. Each call fills the report again; nothing is cached.
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				exportHtml(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出成pdf
	 */
	public static void exportToPDF(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		// Follows the same order as the HTML export: create the folder, check the source, fill,
		// then write to the file. JRException is printed, and any other exception is thrown.
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				exportPdf(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出成rtf
	 */
	public static void exportToRTF(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				exportRtf(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出成xls
	 */
	public static void exportToXLS(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		// Here the folder creation sits inside the try, but only JRException is caught, so a
		// failure there still reaches the caller as in the other exports.
		try {
			itemDao.createFolderAndFile(destFileName);
			if (hasPath(sourceFileName)) {
				exportXls(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出成csv
	 */
	public static void exportToCSV(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				exportCsv(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出成xml
	 */
	public static void exportToXML(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				exportXml(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 导出成odt
	 */
	public static void exportToODT(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				exportODT(getJasperPrint(sourceFileName, map), destFileName);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 供jasper_Viewer使用：填充sourceFileName并保存至destFileName并Viewer
	 */
	public static void JasperViewer(String sourceFileName, String destFileName, Map<String, Object> map) throws Exception {
		// The print is filled into destFileName and read back from it. Because filling skips an
		// existing file, an earlier .jrprint at that path is what gets shown.
		itemDao.createFolderAndFile(destFileName);
		try {
			if (hasPath(sourceFileName)) {
				JasperPrint jPrint = getJasperPrint(sourceFileName, destFileName, map);
				// Opens the JasperReports Swing viewer in the server process.
				JasperViewer.viewReport(jPrint);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 直接Viewer：填充sourceFileName并Viewer
	 */
	public static void JasperViewer(String sourceFileName, Map<String, Object> map) throws Exception {
		// Fills in memory and writes no file, unlike the three-argument overload.
		try {
			if (hasPath(sourceFileName)) {
				JasperPrint jPrint = getJasperPrint(sourceFileName, map);
				JasperViewer.viewReport(jPrint);
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充sourceFileName返回jasperPrint
	 */
	public static JasperPrint getJasperPrint(String sourceFileName, Map<String, Object> map) throws JRException, Exception {
		return fill(sourceFileName, map);
	}

	/**
	 * 填充sourceFileName保存至destFileName，再从destFileName读出jasperPrint
	 */
	public static JasperPrint getJasperPrint(String sourceFileName, String destFileName, Map<String, Object> map) throws JRException, Exception {
		// When the source is missing, nothing is filled, and whatever already sits at destFileName
		// is loaded; that load throws if the file is absent.
		if (hasPath(sourceFileName)) {
			itemDao.createFolderAndFile(destFileName);
			fill(sourceFileName, destFileName, map);
		}
		return (JasperPrint) JRLoader.loadObject(new File(destFileName));
	}

	/**
	 * 日期加时间
	 */
	public static String getDateString() {
		Date now = new Date();
		// Produces year_month_day_hour_minute_second_milliseconds with underscores, for use in
		// file names. SS pads milliseconds to at least two digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SS");
		return sdf.format(now);
	}

	/**
	 * 首字母大写并拼成"/XxxServlet"路径
	 */
	public static String getServlet(String str) {
		// "csv" becomes "/CsvServlet". An empty string throws StringIndexOutOfBoundsException.
		return "/" + str.substring(0, 1).toUpperCase() + str.substring(1, str.length()) + "Servlet";
	}

	/**
	 * 填充sourceFileName返回jasperPrint多页用List
	 */
	public static List<JasperPrint> getJasperPrintList(String path, Map<String, Object> map) throws Exception {
		List<JasperPrint> list = new ArrayList<JasperPrint>();
		// The list always holds exactly one print, which may be empty when the path is missing.
		list.add(fill(path, map));
		return list;
	}

	/**
	 * Each export method below sets the print and the output file name on a new exporter and
	 * writes the file. A JRException goes to the caller.
	 */
	public static void exportHtml(JasperPrint jp, String destFileName) throws JRException {
		JRHtmlExporter export = new JRHtmlExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		// Turns off spacer images, so the HTML lays out without extra image files.
		export.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
		export.exportReport();
	}

	public static void exportPdf(JasperPrint jp, String destFileName) throws JRException {
		JRPdfExporter export = new JRPdfExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	public static void exportRtf(JasperPrint jp, String destFileName) throws JRException {
		JRRtfExporter export = new JRRtfExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	public static void exportXls(JasperPrint jp, String destFileName) throws JRException {
		JRXlsExporter export = new JRXlsExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	public static void exportCsv(JasperPrint jp, String destFileName) throws JRException {
		JRCsvExporter export = new JRCsvExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	public static void exportXml(JasperPrint jp, String destFileName) throws JRException {
		JRXmlExporter export = new JRXmlExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	public static void exportText(JasperPrint jp, String destFileName) throws JRException {
		JRTextExporter export = new JRTextExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	public static void exportODT(JasperPrint jp, String destFileName) throws JRException {
		JROdtExporter export = new JROdtExporter();
		export.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		export.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName);
		export.exportReport();
	}

	/**
	 * 取得HttpServletRequest参数
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, Object> getParam(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, ServletException {
		Map<String, Object> retMap = new HashMap<String, Object>();
		Map<String, String> map = new HashMap<String, String>();
		// Both encodings are set before the first getParameter, so POST bodies are decoded as
		// UTF-8 and later writes use UTF-8.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		String urlId = null, ReportID = null;
		String allParam = request.getParameter("allParam");
		if (allParam != null && !"".equals(allParam.trim())) {
			// allParam holds pairs joined by "_fen", with key and value separated by "_pb".
			// "urlId_pb7_fenReportID_pb3" gives urlId=7 and ReportID=3. A piece without "_pb"
			// throws ArrayIndexOutOfBoundsException.
			String[] vs = allParam.split("_fen");
			String[] kv = null;
			for (int i = 0, len = vs.length; i < len; i++) {
				kv = vs[i].split("_pb");
				if (kv[0].equals("urlId")) {
					urlId = kv[1];
				} else if (kv[0].equals("ReportID")) {
					ReportID = kv[1];
				}
				map.put(kv[0], kv[1]);
			}
		} else {
			// Used only when allParam is absent or blank; the two ids are then read as separate
			// request parameters.
			urlId = String.valueOf(ItemHelper.isNull(request.getParameter("urlId"), 0));
			ReportID = String.valueOf(ItemHelper.isNull(request.getParameter("ReportID"), 0));
		}
		// Any failure in lookup, compiling or page setup goes to the servlet as a ServletException.
		try {
			ReportService sIfc = (ReportService) FactoryBean.getBean("report");
			Map<String, Object> reportWhere = new HashMap<String, Object>();
			reportWhere.put("urlId", urlId);
			reportWhere.put("ReportID", ReportID);
			// This lookup only supplies the display name. A missing row yields "not_ReportName"
			// instead of an exception here.
			Map<String, Object> report_table = sIfc.findRow(reportWhere);
			if (report_table != null) {
				retMap.put(PRINT_NAME, report_table.get("ReportName"));
			} else {
				retMap.put(PRINT_NAME, "not_ReportName");
			}
			if (null != sIfc) {
				// Returns the full path of the compiled .jasper, building it first if needed.
				// setPage then loads it with root true so the context path is not added twice.
				String jrxmlName = compiler(urlId, ReportID, sIfc);
				retMap.put(JRXML_PATH, jrxmlName);
				setPage(jrxmlName, true);
				sIfc = null;
				jrxmlName = null;
			} else {
				throw new ExceptionInMessage(Message.NULL_OBJ.getCode(), "报表操作对象为null");
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// Request attributes go in first and request parameters after them, so a parameter
		// replaces an attribute of the same name, and both replace allParam pairs. Values are
		// URL-decoded again, so "%2B" becomes "+" and "+" becomes a space.
		Enumeration enumeration = request.getAttributeNames();
		String parm = null;
		while (enumeration.hasMoreElements()) {
			parm = enumeration.nextElement().toString();
			map.put(parm, URLDecoder.decode(request.getAttribute(parm).toString(), "utf-8"));
			parm = null;
		}
		enumeration = null;
		enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			parm = enumeration.nextElement().toString();
			map.put(parm, URLDecoder.decode(request.getParameter(parm), "utf-8"));
			parm = null;
		}
		enumeration = null;
		retMap.put(MAP_PARM, map);
		map = null;
		return retMap;
	}

	/**
	 * 拿到地基路径
	 */
	public static String getItemPath() {
		return ItemHelper.getContextPath();
	}

	/**
	 * 复制文件到系统jrxm模版文件夹中
	 */
	public static String compiler(String urlId, String reportId, ReportService sIfc) throws NumberFormatException, Exception {
		// urlId "7" and reportId "3" give the cached path <context>WEB-INF/reports/7/3.jasper,
		// which is returned as it is when it exists.
		String reportsPath = getItemPath() + "WEB-INF/reports";
		String upJrxmlPath = reportsPath + "/" + urlId + "/" + reportId + "." + HOUZUI_JASPER;
		// Canonical paths reject ids such as "../x" before any file is read or written.
		checkInside(reportsPath, upJrxmlPath);
		if (!hasPath(upJrxmlPath)) {
			Map<String, Object> reportWhere = new HashMap<String, Object>();
			reportWhere.put("urlId", urlId);
			reportWhere.put("ReportID", reportId);
			Map<String, Object> sfr = sIfc.findRow(reportWhere);
			// Templates are written under the folder named by the jrxm_path property of
			// application.properties, relative to the context path.
			String jrxmPath = getItemPath() + ItemHelper.getPropertiesHelper().getProperties("/application.properties").getProperty("jrxm_path");
			// The file name uses ReportID from the row, not the reportId argument.
			String rootUpPath = jrxmPath + "/" + urlId + "/" + sfr.get("ReportID") + "." + HOUZUI_JRXML;
			checkInside(jrxmPath, rootUpPath);
			// Removing the old .jrxml and its .jasper makes the later compiler(rootUpPath) call
			// compile again, instead of returning a stale .jasper.
			delete(rootUpPath);
			String content = sfr.get("ReportBinFile").toString();
			// The template must declare name="<OriginalFleName>". With OriginalFleName "sales" and
			// ReportID "3", every name="sales" becomes name="3", so the report name matches the
			// file name.
			if (content.indexOf("name=\"" + sfr.get("OriginalFleName").toString() + "\"") != -1) {
				content = content.replace("name=\"" + sfr.get("OriginalFleName") + "\"", "name=\"" + sfr.get("ReportID") + "\"");
			} else {
				throw new ExceptionInMessage(Message.Report_SameFile.getCode(), "文件名称为:" + sfr.get("OriginalFleName") + ".jrxml的报表与内部name属性不符合，必须相同！");
			}
			// Child reports are compiled first, by recursion. Each child's OriginalFleName is then
			// replaced with its ReportID everywhere in the parent's text, so the parent references
			// the renamed child files.
			List<Map<String, Object>> childList = sIfc.getListByParentReportID(reportId);
			if (childList != null && childList.size() > 0) {
				for (Map<String, Object> map : childList) {
					compiler(map.get("urlId").toString(), map.get("ReportID").toString(), sIfc);
					content = content.replace(map.get("OriginalFleName").toString(), map.get("ReportID").toString());
					map = null;
				}
				childList = null;
			}
			itemDao.writerFile(rootUpPath, content, "UTF-8");
			// The returned path is the .jasper written next to rootUpPath.
			upJrxmlPath = compiler(rootUpPath);
			content = null;
			rootUpPath = null;
			sfr = null;
		}
		return upJrxmlPath;
	}

	/**
	 * 确认文件路径位于指定目录之内
	 */
	private static void checkInside(String baseFolder, String path) throws IOException {
		// Canonical paths resolve "..", so the prefix test compares real locations.
		String base = new File(baseFolder).getCanonicalPath();
		// The trailing separator keeps a sibling such as "/a/reports2" from passing for the base
		// "/a/reports".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(prefix)) {
			throw new IllegalArgumentException("报表路径不在目录内: " + path);
		}
	}

	/**
	 * Image图片转jpeg文件
	 * 
	 * @param fileLocation 绝对路径
	 * @param image 图片
	 */
	public static void createImage(String fileLocation, Image image) {
		// try-with-resources closes the file stream whether encoding succeeds or fails.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileLocation))) {
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
			// The image must be a BufferedImage. Any other type throws ClassCastException, which
			// is only printed; the file is closed either way.
			encoder.encode((BufferedImage) image);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * jrxml与jasper删除函数
	 */
	public static void delete(String jrxmlAndJasper) {
		// "x/3.jrxml" removes "x/3.jasper" and then "x/3.jrxml". Given a .jasper, the same file is
		// deleted twice. A name without a dot throws StringIndexOutOfBoundsException.
		String deletePath = jrxmlAndJasper.substring(0, jrxmlAndJasper.lastIndexOf(".")) + "." + HOUZUI_JASPER;
		itemDao.delete(deletePath);
		itemDao.delete(jrxmlAndJasper);
	}

}
