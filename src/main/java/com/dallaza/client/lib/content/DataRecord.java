/*
 * A recent-offer category as stored in the settings: its id, label, image bytes, position in the
 * settings document and AdItem flags.
 */
package com.dallaza.client.lib.content;

import java.io.Serializable;

public final class DataRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String label;
	private final byte[] data;
	private final int position;
	private final long flags;

	public DataRecord(int id, String label, byte[] data, int position, long flags) {
		this.id = id;
		this.label = label;
		this.data = data;
		this.position = position;
		this.flags = flags;
	}

	public final int getId() {
		return id;
	}

	public final String getLabel() {
		return label;
	}

	public final byte[] getData() {
		return data;
	}

	public final long getFlags() {
		return flags;
	}
}
