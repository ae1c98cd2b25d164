/*
 * Implements ItemDao with java.io and java.nio: existence checks, slash conversion, parent-folder
 * creation, recursive deletion and encoded file writing, where writerFile creates missing parent
 * folders before writing.
 */
package com.pb.service;

import com.pb.ifc.ItemDao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ItemImpl implements ItemDao {

	@Override
	public boolean hasFolder(String path) {
		// True for plain files as well as folders.
		return new File(path).exists();
	}

	@Override
	public String repPath(String path) {
		return path.replace("/", "\\");
	}

	// 只建文件夹，文件由调用者写
	@Override
	public void createFolderAndFile(String path) {
		// Resolving to an absolute path first gives a bare name such as "a.txt" a parent folder to
		// create.
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	@Override
	public void delete(String path) {
		File file = new File(path);
		// listFiles is null for a plain file or a missing path, which ends the recursion; children
		// go first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child.getPath());
			}
		}
		file.delete();
	}

	@Override
	public void writerFile(String path, String text, String encoding) throws IOException {
		createFolderAndFile(path);
		// Overwrites any existing file; an unknown encoding name fails as an IOException.
		Files.write(new File(path).toPath(), text.getBytes(encoding));
	}
}
