/*
 * Lets the container hand the Application to objects it constructs.
 */
package ru.daltano.rreader.container;

import android.app.Application;

public interface IApplicationAware {
	void setApplication(Application application);
}
