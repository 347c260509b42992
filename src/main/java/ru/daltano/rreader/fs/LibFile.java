package ru.daltano.rreader.fs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Описание файла или папки,
 * так же хранит имена и пути файлов для хранения
 * внутренней информации для чтения файла и
 * дополнительных данных для чтения файла.
 */
public class LibFile implements Parcelable {

	/**
	 * For an archive, viewPath is the archive and path is its unpacked copy. For other files both
	 * are the same.
	 */
	private String viewPath; /** @param - Путь к файлу. */
	private String viewName; /** @param - Имя файла. */
	private String viewExt; /** @param - Расширение файла. */
	private String path; /** @param - Путь к файлу. */
	private boolean archive; /** @param - Является ли архивом. */
	private boolean hidden; /** @param - Является ли скрытым. */
	private boolean directory; /** @param - Является ли директорией. */
	private boolean supported; /** @param - Поддерживается ли форматом отображения. */
	private File contentFile; /** @param - Имя файла оглавления. */
	private File positionFile; /** @param - Имя файла со смещениями в файле. */
	private File remarksFile; /** @param - Имя файла с заметками. */
	private File file; /** @param - Файл. */
	private File viewFile; /** @param - Файл для отображения. */
	private File cacheDir; /** @param - Папка для кэша. */

	/**
	 * The cache file name is the name of the file read, then this extension, then the screen width
	 * if non-zero.
	 */
	private static final String EXT_CACHE = "cache";
	/** Разширение файла для хранения замечаний.*/
	public final static String EXT_REMARKS = "remarks";
	/** Разширение файла для хранения позиции.*/
	public final static String EXT_POSITION = "pos";
	/** Разширение файла для хранения оглавления.*/
	public final static String EXT_CONTENT = "cnt";

	public File getRemarksFile() {
		return remarksFile;
	}

	/**
	 * Length of the file actually read, which for an archive is the unpacked copy. File.length
	 * returns 0 while that copy does not exist.
	 */
	public long length() {
		return file.length();
	}

	public LibFile(String viewPath, String viewName, String path, String viewExt, boolean archive,
			boolean hidden, boolean supported, File libDir, File cacheDir) {
		super();
		this.cacheDir = cacheDir;
		this.viewPath = viewPath;
		this.viewName = viewName;
		this.viewExt = viewExt;
		this.path = path;
		this.archive = archive;
		this.hidden = hidden;
		this.directory = false;
		this.supported = supported;
		// Auxiliary names extend the full view name, so "a.fb2.zip" gives "a.fb2.zip.cnt",
		// "a.fb2.zip.pos" and "a.fb2.zip.remarks".
		this.contentFile = new File(libDir, viewName + "." + EXT_CONTENT);
		// KitKatFileSystem.service keeps files by the literal suffix "pos", so that check must
		// follow any change to EXT_POSITION.
		this.positionFile = new File(libDir, viewName + "." + EXT_POSITION);
		this.remarksFile = new File(libDir, viewName + "." + EXT_REMARKS);
		this.file = new File(path);
		this.viewFile = new File(viewPath);
	}

	/**
	 * Directory descriptor: contentFile, positionFile, remarksFile and cacheDir stay null, and
	 * supported is true.
	 */
	public LibFile(String viewPath, String viewName, String path) {
		this.viewPath = viewPath;
		this.viewName = viewName;
		this.viewExt = "";
		this.path = path;
		this.archive = false;
		this.hidden = false;
		this.directory = true;
		this.supported = true;
		this.file = new File(path);
		this.viewFile = new File(viewPath);
	}

	public File getViewFile() {
		return viewFile;
	}

	public void setViewFile(File viewFile) {
		this.viewFile = viewFile;
	}

	public boolean isSupported() {
		return supported;
	}

	public File getFile() {
		return file;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getViewName() {
		return viewName;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getViewExt() {
		return viewExt;
	}

	public String getViewPath() {
		return viewPath;
	}

	public String getPath() {
		return path;
	}

	public boolean isArchive() {
		return archive;
	}

	/**
	 * Получить файл для кэша.
	 * @return
	 */
	public File getCacheFile(int widthScreen) {
		// Width 0 gives "a.fb2.zip.cache" and width 720 gives "a.fb2.zip.cache720". clear relies
		// on the width-0 name being a prefix of all the others.
		return new File(cacheDir,
				  getFile().getName()
				+ "."
				+ EXT_CACHE
				+ (widthScreen == 0 ? "" : String.valueOf(widthScreen)));
	}

	/**
	 * Получить файл для оглавления.
	 * @return
	 */
	public File getContentFile() {
		return contentFile;
	}

	public File getPositionFile() {
		return positionFile;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in LibFile(Parcel) exactly.
		dest.writeString(this.viewPath);
		dest.writeString(this.viewName);
		dest.writeString(this.viewExt);
		dest.writeString(this.path);
		dest.writeByte((byte) (archive ? 1 : 0));
		dest.writeByte((byte) (hidden ? 1 : 0));
		dest.writeByte((byte) (directory ? 1 : 0));
		dest.writeByte((byte) (supported ? 1 : 0));
		writeFile(dest, contentFile);
		writeFile(dest, positionFile);
		writeFile(dest, remarksFile);
		writeFile(dest, file);
		writeFile(dest, viewFile);
		writeFile(dest, cacheDir);
	}

	private void writeFile(Parcel dest, File file) {
		// A null file is written as an empty string and read back as null. Paths come back
		// absolute.
		dest.writeString(file == null ? "" : file.getAbsolutePath());
	}

	protected LibFile(Parcel in) {
		this.viewPath = in.readString();
		this.viewName = in.readString();
		this.viewExt = in.readString();
		this.path = in.readString();
		this.archive = in.readByte() != 0;
		this.hidden = in.readByte() != 0;
		this.directory = in.readByte() != 0;
		this.supported = in.readByte() != 0;
		this.contentFile = readFile(in);
		this.positionFile = readFile(in);
		this.remarksFile = readFile(in);
		this.file = readFile(in);
		this.viewFile = readFile(in);
		this.cacheDir = readFile(in);
	}

	private File readFile(Parcel in) {
		String name = in.readString();
		return name.length() == 0 ? null : new File(name);
	}

	public static final Parcelable.Creator<LibFile> CREATOR = new Parcelable.Creator<LibFile>() {
		public LibFile createFromParcel(Parcel source) {return new LibFile(source);}
		public LibFile[] newArray(int size) {return new LibFile[size];}
	};

}
