/*
 * Calls action bar and menu item methods through reflection, so the code still runs where those
 * methods are absent: a lookup that finds nothing leaves the call out, and reflection errors are
 * logged under the RusReader tag instead of thrown.
 */
package ru.daltano.rreader.util;

import android.app.Activity;
import android.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LegacyUtil {
	
	/**
	 * Mirror MenuItem.SHOW_AS_ACTION_WITH_TEXT and SHOW_AS_ACTION_IF_ROOM. Combine them with |.
	 */
	public static int MenuItem_SHOW_AS_ACTION_WITH_TEXT = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
	public static int MenuItem_SHOW_AS_ACTION_IF_ROOM = MenuItem.SHOW_AS_ACTION_IF_ROOM;
	
	
	/**
	 * Делает актион панель активити возможной.
	 */
	public static void setVisibleActionBar(Activity activity, boolean visible)
	{
		// на уровнях выше нужно получить доступ к ActionBar объекту
		Method mGetActionBar = ReflectionUtil.findMethod(activity.getClass(), "getActionBar");
		
		if (mGetActionBar != null){
			try
			{
				Object bar = mGetActionBar.invoke(activity);
				String s = (visible?"show":"hide");
	
				// The action bar getter may return null, in which case nothing is shown or hidden.
				Method mState = bar == null ? null : ReflectionUtil.findMethod(bar.getClass(), s);
				if (mState!=null)
					mState.invoke(bar);
			}
			catch (IllegalAccessException ex)
			{
				ru.daltano.rreader.util.Log.e("RusReader", ex);
			}
			catch (InvocationTargetException ex)
			{
				ru.daltano.rreader.util.Log.e("RusReader", ex);
			}
		}
	}
	
	public static void MenuItem_setShowAsActionFlags(MenuItem mi,int flags)
	{
		// Looked up on the MenuItem interface and invoked on the given item with the flags boxed
		// to an Integer.
		Method m = ReflectionUtil.findMethod(MenuItem.class, "setShowAsActionFlags", int.class);
		if (m!=null)
		{
			try
			{
				m.invoke(mi,flags);
			}
			catch (IllegalAccessException ex)
			{
				ru.daltano.rreader.util.Log.e("RusReader", ex);
			}
			catch (InvocationTargetException ex)
			{
				ru.daltano.rreader.util.Log.e("RusReader", ex);
			}
		}
	}
}
