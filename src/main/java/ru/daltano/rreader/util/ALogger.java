/*
 * Logger that forwards to Android's log under a given tag, writing info messages only when the
 * static debug flag is set.
 */
package ru.daltano.rreader.util;

import ru.daltano.rreader.loader.Logger;

public class ALogger implements Logger {

	private static boolean debug = true;

	@Override
	public void i(final String mes){i("RusReader",mes);}

	@Override
	public void i(final String tag, final String mes){
		if(debug){
			// A null message is logged as the word null.
			if(mes == null){
				android.util.Log.i(tag ,"null");
			} else {
				android.util.Log.i(tag, mes);}}
	}

	@Override
	public void i(final String tag, final Exception e){i(tag,e.getMessage());}

	@Override
	public void e(final String tag, final String mes){
		if(mes == null){
			android.util.Log.e(tag,"exception contain null");}
		else {
			android.util.Log.e(tag,mes);}
	}

	@Override
	public void e(final String tag, final Exception e){
		e(tag,e.getMessage());
		// Logs the message first, then the full stack trace as a separate entry.
		e(tag,android.util.Log.getStackTraceString(e));}
}
