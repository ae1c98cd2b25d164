/*
 * Exports a filled report list as an Excel workbook that the browser shows inline. doPost fills
 * the list, exports it into a FileBufferedOutputStream and closes it. It then sets the type, file
 * name and length from the buffered size, and copies the bytes to the response.
 */
package com.pb.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.FileBufferedOutputStream;

@SuppressWarnings("unchecked")
public class XlsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// PRINT_NAME and JRXML_PATH are read with toString(), so a missing value throws a
		// NullPointerException; the print name is read outside any try.
		Map<String, Object> retMap = BuildFormat.getParam(request, response);
		String printName = retMap.get(BuildFormat.PRINT_NAME).toString();
		Map<String, Object> map = (Map<String, Object>) retMap.get(BuildFormat.MAP_PARM);

		// Buffering the whole workbook lets the length be set before the body is sent.
		FileBufferedOutputStream fbos = new FileBufferedOutputStream();

		JRXlsExporter exporter = new JRXlsExporter();
		try {
			// A failure here answers an error; nothing is exported.
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, BuildFormat.getJasperPrintList(retMap.get(BuildFormat.JRXML_PATH).toString(), map));
		} catch (Exception e1) {
			throw new ServletException(e1);
		}
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fbos);
		try {
			exporter.exportReport();
			exporter = null;
		} catch (JRException e) {
			throw new ServletException(e);
		}
		fbos.flush();
		fbos.close();
		response.setContentType("application/vnd.ms-excel");
		// Example: a name of two Chinese characters becomes four gb2312 bytes, and each is sent as
		// one ISO-8859-1 header char.
		response.setHeader("Content-Disposition", "inline; filename=\"" + new String(printName.getBytes("gb2312"), "ISO_8859_1") + ".xls\"");
		response.setContentLength(fbos.size());
		ServletOutputStream ouputStream = response.getOutputStream();
		try {
			fbos.writeData(ouputStream);
		} finally {
			// Frees the buffer after its data is copied to the response, or when the copy fails.
			fbos.dispose();
		}
		// Flush or close errors are ignored once the data has been written.
		if (ouputStream != null) {
			try {
				ouputStream.flush();
				ouputStream.close();
				ouputStream = null;
				map = null;
				retMap = null;
			} catch (IOException ex) {
			}
		}
	}
}
