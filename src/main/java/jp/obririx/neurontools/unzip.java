/*
 * Extracts each entry of a zip archive into an output directory, creating folders as needed and
 * skipping any entry whose canonical path would land outside that directory. The outcome is kept
 * in a static counter that each call resets and that getExtractedFileNum reads afterwards, so the
 * counter reflects only the most recent extraction across all callers.
 */
package jp.obririx.neurontools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class unzip {

	static String TAG = "neuron";
	static int BUFFER_SIZE = 4096;
	/**
	 * Number of entries written by the last call, with directories counted and skipped entries not
	 * counted; -1 if that call hit an exception.
	 */
	static int extractedFiles = 0;

	public static void unzipFile(String zipFile, String outputPath, boolean overwrite) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];

		extractedFiles = 0;

		try {
			// The trailing slash lets outputPath + entry name form a child path, so an entry
			// "a.txt" becomes ".../out/a.txt" rather than ".../outa.txt".
			if (!outputPath.endsWith("/")) {
				outputPath += "/";
			}
			File dir = new File(outputPath);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			// Canonical form resolves "..", ".", and symlinks, so the prefix test below compares
			// real locations.
			String basePath = dir.getCanonicalPath();

			// zipFileの読みだし
			ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));

			BufferedOutputStream outMedia;
			int readByte;

			try {
				ZipEntry zipEntry;

				// ZIP内ファイルの読み取りループ
				while ((zipEntry = inZip.getNextEntry()) != null) {
					String entryPath = outputPath + zipEntry.getName();
					File outFile = new File(entryPath);

					// 出力先の外を指すエントリは展開しない
					String outPath = outFile.getCanonicalPath();
					// Example: with base /data/out, the entry "../x" resolves to /data/x, which is
					// neither equal to the base nor under "/data/out/", so it is skipped and not
					// counted.
					if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
						continue;
					}

					if (zipEntry.isDirectory()) {
						// ディレクトリの場合
						if (!outFile.isDirectory()) {
							// 対象フォルダがない場合
							outFile.mkdirs();
						}
					} else {
						// ファイルの場合
						File parentFolder = outFile.getParentFile();
						if (parentFolder != null && !parentFolder.isDirectory()) {
							parentFolder.mkdirs();
						}

						// An existing file is left untouched and not counted unless overwrite is
						// true, in which case it is deleted and rewritten.
						if (outFile.isFile()) {
							if (!overwrite) {
								continue;
							} else {
								outFile.delete();
							}
						}

						outMedia = new BufferedOutputStream(new FileOutputStream(outFile, false), BUFFER_SIZE);
						try {
							while ((readByte = inZip.read(buf, 0, BUFFER_SIZE)) != -1) {
								outMedia.write(buf, 0, readByte);
							}
							inZip.closeEntry();
						} finally {
							outMedia.flush();
							outMedia.close();
						}
					}
					++extractedFiles;
				}
			} finally {
				inZip.close();
			}
		} catch (Exception e) {
			// Any failure, including I/O errors, is logged instead of thrown, so callers learn of
			// it only through getExtractedFileNum returning -1.
			extractedFiles = -1;
			Log.e(TAG, "Unzip exception", e);
		}
	}

	public static int getExtractedFileNum() {
		return extractedFiles;
	}

	/**
	 * Shorthand that never overwrites existing files.
	 */
	public static void unzipFile(String zipFile, String outputPath) throws IOException {
		unzipFile(zipFile, outputPath, false);
	}
}
