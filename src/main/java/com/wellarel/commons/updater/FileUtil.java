/*
 * Copies, moves and unpacks files for the updater. unpack extracts a zip archive into a root
 * directory and first moves each file it would overwrite into a backup directory. If any entry
 * fails, extraction stops and the backed-up files are moved back. The move overloads try a rename
 * first and otherwise copy the bytes and delete the source, recursing into directories. Most
 * failures are logged through FastLogger and reported as a false return.
 */
package com.wellarel.commons.updater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
	
	private static final int BUFFER_SIZE = 4096;
	public void CopyFile(String strSrc, String strDest){
		File inputFile = new File(strSrc);
        File outputFile = new File(strDest);

        // Open a stream for the file, and one tied to the output file; both are closed on leaving.
        try (FileInputStream in = new FileInputStream(inputFile);
             FileOutputStream out = new FileOutputStream(outputFile)) {

            // Copies one byte per read call; errors only print a message and are not reported to
            // the caller.
            int c;        
            // While there is more input, copy a byte to the output 
            // file.
            while ((c = in.read()) != -1)
              out.write(c);
            
            System.out.println("File Copied Successfully");
          }
          catch (Exception ex){
        	  System.out.println(ex.getMessage());
          }            
    }
	
	public static boolean move(String strSrc, String strDest){
		try {
				FileInputStream inputFile = new FileInputStream(strSrc);
				BufferedInputStream in = new BufferedInputStream(inputFile);
				File dest = new File(strDest);
				// Creates the destination's parent folders and removes any existing file, so the
				// copy starts from an empty file.
				dest.getParentFile().mkdirs();
				if(dest.exists())
					dest.delete();
				FileOutputStream fos = new FileOutputStream(dest); 
				BufferedOutputStream bout = new BufferedOutputStream(fos,1024);
				 
				byte buf[] = new byte[BUFFER_SIZE];
				int bytesRead;
				while ((bytesRead = in.read(buf)) != -1) {
					bout.write(buf, 0, bytesRead);
				}
				
				bout.close();
				in.close();
				// The copy has already succeeded, so a failed delete of the source is only logged
				// and the method still returns true, leaving the source in place.
				if(!new File(strSrc).delete()) {
					FastLogger.getLogger().warning(MessageFormat.format("FileUtil.move: couldn''t remove {0}", strSrc));
				}
				return true;
			} catch (Exception ex) {
				FastLogger.logStackTrace(ex);
				return false;
			}
	}


	public static boolean move(File srcFile, File destFile) {

		// A rename is tried first; when it fails, for example across file systems, directories are
		// moved entry by entry and single files are copied.
		if(!srcFile.renameTo(destFile)) {

			if(srcFile.isDirectory()) {
				for(File f : srcFile.listFiles()) {
					if(!move(f, new File(destFile, f.getName()))) {
						return false;
					}
				}
				// The source directory is deleted only after every child has moved; a failed child
				// returns false at once and leaves the rest behind.
				if(!srcFile.delete()) {
					FastLogger.getLogger().warning(MessageFormat.format("FileUtil.move: couldn''t remove {0}", srcFile.getAbsolutePath()));
				}
			}
			else {
				if(!destFile.getParentFile().isDirectory() && !destFile.getParentFile().mkdirs()) {
					FastLogger.getLogger().warning(MessageFormat.format("FileUtil.move: couldn''t create destination directory for {0}", destFile.getAbsolutePath()));
				}
				if(!move(srcFile.getAbsolutePath(), destFile.getAbsolutePath())) {
					return false;
				}
			}
		}

		return true;
	}

	public static boolean unpack(String archive, String root, String backup, Logger logger) {
		ZipFile zipfile = null;
		InputStream is = null;
		BufferedOutputStream dest = null;
		boolean failure = false;
		List<String> files = new ArrayList<String>();
		try {
			new File(backup).mkdirs();
			zipfile = new ZipFile(archive);
			logger.fine(MessageFormat.format("Unpacking archive ''{0}'' to ''{1}''", archive, root));
			// The loop condition stops at the first failed entry, so later entries are never
			// written.
			for (Enumeration entries = zipfile.entries(); (!failure && entries.hasMoreElements());) {
				ZipEntry zipentry = (ZipEntry) entries.nextElement();
				try {
					logger.fine(MessageFormat.format("  Unpacking {0}...", zipentry.getName()));
					if (zipentry.isDirectory()) {
						entryFile(root, zipentry.getName()).mkdirs();
					}
					else {
						byte[] buf = new byte[BUFFER_SIZE];
						{				
							File f = entryFile(root, zipentry.getName());
							// The name is recorded before writing, so a restore also covers an
							// entry that failed partway; restoreFiles skips names with no backup.
							files.add(zipentry.getName());
							f.getParentFile().mkdirs();
							if(f.exists()){
								// file exists, lets move them to the backup location
								if(!move(f.getAbsolutePath(), String.format("%s%s%s", backup, File.separator, zipentry.getName()))) {
									throw new IOException(MessageFormat.format("Unable to back up {0}", f.getAbsolutePath()));
								}
							}
							is = new BufferedInputStream(zipfile.getInputStream(zipentry));
							dest = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);
							int n;
			                while ((n = is.read(buf)) != -1) {
			                    dest.write(buf, 0 ,n);
			                } 								
						}
					}
				} catch (IOException ioe) {
					FastLogger.logStackTrace(ioe);
					failure = true;

				} finally {
					// The streams are closed after each entry, before the next entry reuses these
					// fields.
					if(dest != null) {
	                    dest.flush();
	                    dest.close();
	                    dest = null;
	                }
					if(is != null) {
						is.close();
						is = null;
					}
				}
			}
		} catch (IOException e) {
			logger.severe(MessageFormat.format("Error occurred accessing archive {0}", archive));
			FastLogger.logStackTrace(e);
			failure = true;
		} finally {
			try {
				if (zipfile != null) zipfile.close();
			} catch (IOException e) {
				FastLogger.logStackTrace(e);
			}
		}

		// Only files that had a backup are moved back; files that were new in the archive stay
		// extracted.
		if (failure) {
			logger.warning("Begin restore:");
			restoreFiles(files,backup,root,logger);
		}

		return !failure;
	}

	private static File entryFile(String root, String name) throws IOException {
		// Entry paths are resolved canonically and must stay inside root; a name such as "../x"
		// resolves outside and throws, and unpack counts that as a failed entry.
		String basePath = new File(root, ".").getCanonicalPath();
		File f = new File(root, name);
		String path = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException(MessageFormat.format("Archive entry ''{0}'' is outside of ''{1}''", name, root));
		}
		return f;
	}

	private static void restoreFiles(List<String> files, String backup, String root, Logger logger) {
		for(String filename : files) {
			File src = new File(backup,filename);
			File dest = new File(root,filename);
			if(!src.exists()) continue;
			logger.fine(MessageFormat.format("Restoring {0}", filename));
			move(src.getAbsolutePath(),dest.getAbsolutePath());
		}
	}
}
