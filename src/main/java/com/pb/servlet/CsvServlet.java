/*
 * Serves a report as a CSV download for GET and POST alike. BuildFormat.getParam resolves the
 * report path, display name and merged request parameters. The report is then filled in memory and
 * exported into a file-backed buffer. The buffer is sent with its length and a file name in the
 * headers.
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
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.util.FileBufferedOutputStream;

/**
 * Servlet implementation class CsvServlet
 */
public class CsvServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** 
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET is handled by doPost, so both methods produce the same response.
		this.doPost(request, response);
	}

	/**
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, Object> retMap = BuildFormat.getParam(request,response);
		// getParam always stores a name here, falling back to "not_ReportName" when no report row
		// exists.
		String printName = retMap.get(BuildFormat.PRINT_NAME).toString();
		Map<String,Object> map = (Map<String, Object>) retMap.get(BuildFormat.MAP_PARM);
		// The buffer holds the whole export before anything is sent, so its size is known when
		// Content-Length is set.
		FileBufferedOutputStream fbos = new FileBufferedOutputStream();
		JRCsvExporter exporter = new JRCsvExporter();
		 try {
			 // A fill failure answers an error, and nothing is exported.
			 exporter.setParameter(JRExporterParameter.JASPER_PRINT, BuildFormat.fill(retMap.get(BuildFormat.JRXML_PATH).toString(), map));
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
		// The buffer is closed before size and writeData are used, so the full exported data is
		// counted and copied.
		fbos.flush();
		fbos.close();
		response.setContentType("application/csv");
		// The name is encoded to GB2312 bytes and re-read as ISO-8859-1, so the header carries
		// those raw bytes unchanged.
		response.setHeader("Content-Disposition", "inline; filename=\"" + new String(printName.getBytes("gb2312"),"ISO_8859_1") + ".csv\"");
		// The length is set before the output stream is obtained and written to.
		response.setContentLength(fbos.size());
		ServletOutputStream ouputStream = response.getOutputStream();
		try {
			fbos.writeData(ouputStream);
		} finally {
			// Releases the buffer once its data has been written to the response, or writing failed.
			fbos.dispose();
		}
		ouputStream.flush();
		
		if (ouputStream != null) {
            try {
                ouputStream.flush();
                ouputStream.close();
                ouputStream=null;
                map=null;
                retMap=null;
            } catch (java.io.IOException e) {
            }
        }
		
		
	}

}
