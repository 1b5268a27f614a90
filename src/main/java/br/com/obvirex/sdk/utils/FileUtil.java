/*
 * Static file helpers covering app and external storage folders, free space, MD5 checksums,
 * reading text files and ZIP extraction. Storage paths come from the application context in
 * ApplicationSDK. The temp folder sits under the external files directory with the largest total
 * space and is created the first time it is asked for. DownloaderIntentService calls unzip after a
 * download; unzip checks each entry through entryTarget and reports success only if every entry
 * was written.
 */
package br.com.obvirex.sdk.utils;

import android.os.Build;
import android.os.StatFs;

import br.com.obvirex.sdk.ApplicationSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
	public static final String TEMP_FOLDER = "temp";
	
	public static File getFile(String nameFile){
		File file = getFilesDir();
		file = new File(file, nameFile);
		return file;
	}
	
	public static File getFileOnTempDir(String nameFile){
		File file = getTempFilesDir();
		file = new File(file, nameFile);
		return file;
	}
	
	public static File getSDFilesDir(){
		return maiorSpaceStorage(ApplicationSDK.getAppContext().getExternalFilesDirs(null));
	}
	
	public static File getFilesDir(){
		return ApplicationSDK.getAppContext().getFilesDir();
	}
	
	public static File getTempFilesDir(){
		File file = new File(getSDFilesDir() + File.separator + TEMP_FOLDER);
        if(!file.exists()) file.mkdir();
		return file;
	}
	
	public static File getTempFilesDirNew(){
		File file = new File(getSDFilesDir() + File.separator + TEMP_FOLDER);
		if(!file.exists()){
			file.mkdir();
		}
		return file;
	}
	
	/**
	 * Picks by total capacity, not free space, and on a tie the earlier entry wins. The array must
	 * hold at least one element. Example: sizes of 8, 32 and 32 GB return the second entry.
	 */
	public static File maiorSpaceStorage(File[] storages){
		File biggest = storages[0];
		long total = biggest.getTotalSpace();
		
		for(int i = 1; i < storages.length; i++){
			File file = storages[i];
			if(file.getTotalSpace() > total){
				total = file.getTotalSpace();
				biggest = file;
			}
		}
		return biggest;
	}
	
	@SuppressWarnings("deprecation")
	public static long getFreeSpace(){
		// File.getFreeSpace arrived in API 9; older systems fall back to available blocks times
		// block size from StatFs.
		if (Build.VERSION.SDK_INT >= 9){
			return getFilesDir().getFreeSpace();
		}
		else{
			StatFs stats = new StatFs(getFilesDir().getAbsolutePath());
			return stats.getAvailableBlocks() * stats.getBlockSize();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static long getTempFreeSpace(){
		if (Build.VERSION.SDK_INT >= 9){
			return getTempFilesDir().getFreeSpace();
		}else{
			StatFs stats = new StatFs(getTempFilesDir().getAbsolutePath());
			return stats.getAvailableBlocks() * stats.getBlockSize();
		}
	}
	
	public static String getFilesDirStr(){
		return getFilesDir().getPath();
	}
	
	/**
	 * Streams the file through MD5 in pieces of up to 1024 bytes, so memory use does not grow with
	 * file size. The result is the raw 16-byte digest.
	 */
	public static byte[] createChecksum(File file) throws Exception{
	    InputStream fis =  new FileInputStream(file);
	 
	    byte[] buffer = new byte[1024];
	    MessageDigest complete = MessageDigest.getInstance("MD5");
	    int numRead;
	 
	    do {
	        numRead = fis.read(buffer);
	        if (numRead > 0) {
	            complete.update(buffer, 0, numRead);
	        }
	    } while (numRead != -1);
	 
	    fis.close();
	    return complete.digest();
	}

	public static String getMD5Checksum(File file) throws Exception {
	    byte[] b = createChecksum(file);
	    String result = "";
	 
	    for (int i=0; i < b.length; i++) {
	        result +=
	             Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result;
	}
	
	public static String readFileToString(File file){
		BufferedReader reader = null;
		try{
			reader = new BufferedReader( new InputStreamReader(new FileInputStream(file)));
			StringBuilder builder = new StringBuilder();
			
		    // Lines are rejoined with the platform separator, so line endings become uniform and
		    // the text always ends with one separator, even if the file did not. An empty file
		    // gives "", and any exception returns null.
		    String sep = System.getProperty("line.separator");
		    String line;
			while((line = reader.readLine()) != null){
			    builder.append(line);
			    builder.append(sep);
			}
			reader.close();

			return builder.toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				if (reader != null) reader.close();
			}catch(IOException e){}
		}
	}
	
	/**
	 * Same reading rules as readFileToString, but for a file packaged in the app's assets; it
	 * returns null if the file cannot be opened.
	 */
	public static String readFileFromAssetsToString(String nomeArquivo){
		try{
			BufferedReader reader = new BufferedReader( new InputStreamReader(ApplicationSDK.getAppContext().getAssets().open(nomeArquivo)));
			StringBuilder builder = new StringBuilder();
			
		    String sep = System.getProperty("line.separator");
		    String line;
			while((line = reader.readLine()) != null){
			    builder.append(line);
			    builder.append(sep);
			}
			reader.close();

			return builder.toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public static boolean unzip(File file, String destFolder){
		boolean sucess = false;
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try{
			FileInputStream fin = new FileInputStream(file);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			// Entries are handled in archive order. Any exception, including a rejected entry
			// path, stops the loop and leaves sucess false, and files already written stay on
			// disk.
			while((ze = zin.getNextEntry()) != null){
				//Verify Directory
				if(ze.isDirectory()){
					entryTarget(destFolder, ze.getName());
					dirChecker(destFolder, ze.getName());
				} else{
					File target = entryTarget(destFolder, ze.getName());
					// A file may sit in a subfolder that has no entry of its own.
					target.getParentFile().mkdirs();
					fout = new FileOutputStream(target);
					byte[] buffer = new byte[1024];
					int count;
					// ZipInputStream returns -1 at the end of the current entry, so this loop
					// copies exactly one entry.
					while ((count = zin.read(buffer, 0, 1024)) >= 0)
					{
						fout.write(buffer, 0, count);
					}

					//close ZipEntry and FileOutputStream
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
			sucess = true;
		} catch(Exception e){
		} finally {
			try{
				if (fout != null) fout.close();
				if (zin != null) zin.close();
			}catch(IOException e){}
		}
		return sucess;
	}
	
	/**
	 * Resolves the entry to a canonical path and rejects it unless it is destFolder itself or lies
	 * below it. Example: destFolder "/data/out/" with name "../x" resolves to "/data/x", which
	 * lacks the "/data/out/" prefix, so an IOException is thrown. The name is appended directly,
	 * so destFolder needs a trailing separator.
	 */
	private static File entryTarget(String destFolder, String name) throws IOException {
		File base = new File(destFolder).getCanonicalFile();
		File target = new File(destFolder + name).getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Entrada fora da pasta de destino: " + name);
		}
		return target;
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file or an unreadable folder, so the recursion stops
		// there and only delete runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) deleteDir(f);
		}
		dir.delete();
	}

	public static void dirChecker(String destFolder, String name) {
		File f = new File(destFolder + name);
		if(!f.isDirectory()){
			f.mkdirs();
		}
	}
}
