/*
 * Receives the Activity that a controller should work with.
 */
package ru.daltano.rreader.controller;

import android.app.Activity;

public interface IController
{
	void setActivity(Activity activity);
}
