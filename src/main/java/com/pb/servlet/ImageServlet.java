/*
 * Renders a filled report as an HTML preview page that holds one image per report page. doPost
 * takes the report path and parameter map from BuildFormat.getParam and fills a JasperPrint. It
 * then clears the old image folder and passes each page image to getImage, which writes it to a
 * file and prints an img tag for it.
 */
package com.pb.servlet;

import com.util.ItemHelper;

import java.awt.Image;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

@SuppressWarnings("unchecked")
public class ImageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Map<String, Object> retMap = BuildFormat.getParam(request, response);
		Map<String, Object> map = (Map<String, Object>) retMap.get(BuildFormat.MAP_PARM);
		try {
			// Each request has its own extension, .jpg unless ImageFormat names another.
			String imageFormat = ".jpg";
			String image_format = request.getParameter("ImageFormat");
			// 只接受字母数字扩展名，避免路径穿越和HTML注入
			if (image_format != null && !image_format.matches("[A-Za-z0-9]+")) {
				image_format = null;
			}
			imageFormat = (image_format != null ? "." + image_format : imageFormat);
			JasperPrint jPrint = BuildFormat.getJasperPrint(retMap.get(BuildFormat.JRXML_PATH).toString(), map);
			PrintWriter out = response.getWriter();
			out.print("<html><head><title>图片打印预览</title></head>"
					+ "	<body><div id=\"imgId\" style=\"display: block;\">图片正在生成中..........</div>");
			// 删除旧的图片目录
			BuildFormat.itemDao.delete(ItemHelper.getContextPath() + "delImage");
			// 逐页生成图片并输出
			for (int i = 0; i < jPrint.getPages().size(); i++) {
				// Pages are indexed from 0 and drawn at zoom 1F, their natural size; files are
				// numbered i + 1.
				Image image = JasperPrintManager.printPageToImage(jPrint, i, 1F);
				getImage(image, out, i + 1, imageFormat);
			}
			// Runs after every img tag is written, hiding the placeholder text.
			out.print("</body></html><script type=\"text/javascript\">document.getElementById(\"imgId\").style.display=\"none\";</script>");
			map = null;
			retMap = null;
			out.flush();
			out.close();
		} catch (Exception e) {
			// Any failure, such as a missing report path, leaves as a ServletException.
			throw new ServletException(e);
		}
	}

	private void getImage(Image image, PrintWriter out, int i, String imageFormat) {
		// 图片路径 delImage/jrxml{页码}_{日期}{格式}
		String imagePath = "delImage/jrxml" + i + "_" + BuildFormat.getDateString() + imageFormat;
		String imageUrl = ItemHelper.getItemPath() + imagePath;
		BuildFormat.itemDao.delete(imageUrl);// 删除该图片路径下的文件，如果存在
		BuildFormat.itemDao.createFolderAndFile(imageUrl);// 生成文件夹以及文件
		BuildFormat.createImage(imageUrl, image);
		// The file lives under the item path, while the tag links it one level up through "../".
		out.print("<img src=\"../" + imagePath + "\" /><br/>");
	}
}
