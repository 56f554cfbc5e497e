package launcherutil;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class FileUtils {
	/**
	 * Write {@code bytes} to a file named {@code destPath}.
	 * The old file contents, if any, are lost.
	 * @param destPath Path of the file to write to.
	 * @param bytes The new file contents.
	 * @return True if the file was written, false if it could not be opened.
	 * @throws IOException If {@code bytes} could not be written.
	 */
	public static boolean writeBytes(String destPath, byte[] bytes) throws IOException {
		// Goes through the GD file classes, not java.io.File.
		File destFile = new File(destPath);
		boolean wasSuccessful = false;
		try {
			// false truncates any existing content instead of appending.
			FileOutputStream out = new FileOutputStream(destFile, false);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			wasSuccessful = true;
		} catch (FileNotFoundException ignored) {}
		return wasSuccessful;
	}
	
	public static boolean writeString(String destPath, String content) throws IOException {
		// Encodes with the platform default charset, the same one readString decodes with.
		return writeBytes(destPath, content.getBytes());
	}
	
	public static String readString(String src) {
		return readString(new File(src));
	}
	
	public static String readString(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(in);
			StringWriter writer = new StringWriter();
			char[] buffer = new char[4096];
			try {
			do {
				// read returns -1 at end of stream. Otherwise it returns the number of chars
				// filled, at most 4096.
				int tag = reader.read(buffer);
				if (-1 == tag)
					break;
				writer.write(buffer, 0, tag);
			} while (true);
			} finally {
				in.close();
			}
			return writer.toString();
		} catch (IOException e) {
			// Any read error, including a missing file, gives null rather than an exception.
			return null;
		}
	}

}
