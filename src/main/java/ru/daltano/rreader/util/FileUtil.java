/*
 * Static helpers for UTF-8 text files, raw byte copies and bounded reads, plus JSON files mapped
 * to and from beans through BeanJSONReaderWriter. Each method opens and closes its own streams,
 * closing in a finally block and ignoring errors from close, so a failure while reading or writing
 * propagates while a failed close is dropped.
 */
package ru.daltano.rreader.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.daltano.rreader.util.json.BeanJSONReaderWriter;
import ru.daltano.rreader.util.json.JSONReaderWriter;

/**
 * Утильные функции для работы с файлами
 * @lang ru
 */
public class FileUtil {

	public static final int BUFFER_SIZE = 8192;
	
	public static Writer writer(String filename) throws IOException {
		return writer(new File(filename));
	}
	
	public static Writer writer(File file) throws IOException{
		// The returned writer is buffered; the caller must close it for the data to reach the
		// file.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"utf-8"));
	}

	public static void write(String data, String filename) throws IOException {
		write(data,new File(filename));
	}
	
	/**
	 * Replaces any existing contents of the file.
	 */
	public static void write(String data, File file) throws IOException {
		Writer bw = null;
		try {
			bw = writer(file); 
			bw.write(data);
			// Flushing before close lets a write error surface as an exception, since errors from
			// close are swallowed below.
			bw.flush();
		} finally {
			if (bw!=null)
				try {
					bw.close();
				} catch (IOException e) {}
		}
	}

	public static void copy(File src, File dst) throws IOException {
		// Files over 1,310,720 bytes are copied with a 512 KiB buffer, smaller ones with 64 KiB.
		final int bs = (src.length()>1024*1280)?(64*8*1024):(64*1024);
		byte[] buffer = new byte[bs];
		int rb;
		InputStream is=null;
		OutputStream os=null;
		try{
			is = new FileInputStream(src);
			os = new FileOutputStream(dst);
			while ((rb=is.read(buffer))!=-1){
				os.write(buffer,0,rb);
			}
			os.flush();
		}
		finally {
			if (is!=null) try {is.close();} catch (IOException e) {};
			if (os!=null) try {os.close();} catch (IOException e) {};
		}
	}
	
	public static Reader reader(String filename) throws IOException {
		return reader(new File(filename));
	}
	
	public static Reader reader(File file) throws IOException{
		return new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
	}
	
	public static String read(String filename) throws IOException {
		return read(new File(filename));
	}
	
	public static String read(File file) throws IOException {
		Reader r = null;
		try {
			r = reader(file); 
			char[] buffer = new char[BUFFER_SIZE];
			int rch;

			// The byte length serves as starting capacity; UTF-8 never decodes to more chars than
			// bytes.
			StringBuilder sb = new StringBuilder((int)file.length());

			while ((rch = r.read(buffer))!=-1){
				sb.append(buffer,0,rch);
			}
			return sb.toString();
		} finally {
			if (r!=null)
				try {
					r.close();
				} catch (IOException e) {}
		}
	}

	/**
	 * Reads at most length bytes from the start of the file; a shorter file yields a shorter
	 * array.
	 */
	public static byte[] read(File file,int length) throws IOException {
		InputStream r = null;
		try {
			r = new FileInputStream(file); 
			byte[] buffer = new byte[BUFFER_SIZE];
			int rb;

			ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
			int l = (length<BUFFER_SIZE)?length:BUFFER_SIZE, total=0;

			while ((rb = r.read(buffer,0,l))!=-1 && total<length){
				bos.write(buffer,0,rb);
				total+=rb;

				// Each read is capped at the bytes still wanted, so no more than length bytes are
				// collected.
				l = (length-total<BUFFER_SIZE)?length-total:BUFFER_SIZE;
			}
			return bos.toByteArray();
		} finally {
			if (r!=null)
				try {
					r.close();
				} catch (IOException e) {}
		}
	}

	public static  <T> T readJson(File file,Class<T> returnClass) throws IOException, JSONException{
		JSONReaderWriter<T> bw = BeanJSONReaderWriter.getWrapper(returnClass);
		// The whole file is read into memory and parsed as a single JSON object.
		return bw.fromJson(new JSONObject(read(file)));		
	}

	public static  <T> void writeJson(File file,T object,String ... ignoredProperties) throws IOException, JSONException{
		// The object's runtime class selects the mapping, and the named properties are left out of
		// the output.
		JSONReaderWriter<T> bw = BeanJSONReaderWriter.getWrapper((Class<T>) object.getClass(),ignoredProperties);
		String json = bw.toJson(object).toString();
		write(json, file);		
	}
}
