/*
 * A record that EventStorage keeps in one file of the application's storage: getFileName names
 * the file, and the payload is written and read back with Java serialization.
 */
package com.dallaza.client.lib.content;

import java.io.Serializable;

public abstract class AbstractStorable {
	public abstract String getFileName();

	public abstract Serializable getPayload();

	public abstract void setPayload(Serializable payload);
}
