/*
 * Base for status elements: holds the alignment and a random per-instance identifier that keys the
 * element's cached drawing canvas.
 */
package ru.daltano.rreader.ui.status;

import java.util.UUID;

public abstract class AlignedStatusElement implements StatusElement {

	protected String uuid = UUID.randomUUID().toString();
	protected Align align;
	
	public AlignedStatusElement(Align align){ this.align=align; }
	
	public String getUuid(){ return uuid; }
}
