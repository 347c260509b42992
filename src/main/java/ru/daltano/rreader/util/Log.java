package ru.daltano.rreader.util;

/**
 * Утилитный класс для управления логами
 * @lang ru
 */
public class Log {

	/**
	 * Never changed here, so i always logs.
	 */
	private static boolean debug = true;

	 /**
	 * @param mes Сообщение
	 * @lang ru
	 */	
	public static void i(String mes){i("RusReader",mes);}
	
	 /**
	 * Записывает сообщение <tt>'mes'</tt> в журнал 
	 * c тэгом <tt>'tag'</tt>
	 * @param tag Тэг
	 * @param mes Текст
	 * @lang ru
	 */	
	public static void i(String tag, String mes){
		if(debug){
			if(mes == null){
				android.util.Log.i(tag ,"null");
			} else {
				android.util.Log.i(tag, mes);}}
	}

	 /**
	 * @param tag Тэг
	 * @param e Исключение
	 * @lang ru
	 */	
	public static void i(String tag, Exception e){i(tag,e.getMessage());}

	 /**
	 * @param tag Тэг
	 * @param mes Сообщение
	 * @lang ru
	 */	
	public static void e(String tag, String mes){
		// Errors are logged regardless of debug, and a null message becomes fixed text.
		if(mes == null){
			android.util.Log.e(tag,"exception contain null");}
		else {
			android.util.Log.e(tag,mes);}
	}

	 /**
	 * @param tag Тэг
	 * @param e Исключение
	 * @lang ru
	 */	
	public static void e(String tag, Exception e){
		e(tag,e.getMessage());
		// The stack trace follows as a separate entry.
		e(tag,android.util.Log.getStackTraceString(e));}
}
