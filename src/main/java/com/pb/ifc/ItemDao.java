/*
 * Declares the file-system operations that ItemImpl implements over path strings.
 */
package com.pb.ifc;

import java.io.IOException;

/*
 * 文件与文件夹操作
 */
public interface ItemDao {
	boolean hasFolder(String path);

	String repPath(String path);

	void createFolderAndFile(String path);

	void delete(String path);

	void writerFile(String path, String text, String encoding) throws IOException;
}
