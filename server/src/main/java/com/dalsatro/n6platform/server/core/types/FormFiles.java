/*
 * Holds the files of a multipart/form-data POST: FormFiles wraps the list it is given, and each
 * nested File keeps its name, modification time, content bytes, size and type exactly as passed
 * in.
 */
package com.dalsatro.n6platform.server.core.types;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Files of POST data in multipart/form-data format.
 */

public class FormFiles {
	private final List<File> files;
	
	public FormFiles(List<File> files) {
		this.files = files;
	}
	
	public List<File> getFiles() {
		return files;
	}
	
	
	
	public static class File {
		private final String name;
		private final Date modifiedTime;
		private final byte[] content;
		private final Long size;
		private final String type;
		
		public File(String name, Date modifiedTime, byte[] content, Long size, String type) {
			this.name = name;
			this.modifiedTime = modifiedTime;
			this.content = content;
			this.size = size;
			this.type = type;
		}
		
		public String getName() {
			return name;
		}
		
		public Date getModifiedTime() {
			return modifiedTime;
		}
		
		public InputStream getContent() {
			// Each call wraps the same array in a fresh stream, so the content can be read more
			// than once, each time from the start.
			return new ByteArrayInputStream(content);
		}
		
		public byte[] getRawContent() {
			return content;
		}
		
		public Long getSize() {
			// The size is stored as given and is not computed from the content array, so the two
			// can differ.
			return size;
		}
		
		public String getType() {
			return type;
		}
		
	}
	
}
