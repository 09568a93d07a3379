/*
 * Gives a node's position, size and stacking order as ints, plus typed lookups of named properties
 * and the raw format JSON; a title carries its own nested format.
 */
package com.ralrerix.android.model.rw;

import java.io.Serializable;

import org.json.JSONObject;

public interface RWNodeFormat extends Serializable {

	public abstract int getLeft();

	public abstract int getTop();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getZIndex();

	/**
	 * Check this before calling the typed getters, because the interface does not define what they
	 * return for an absent property.
	 */
	public abstract boolean hasProperty(String prop);

	public abstract boolean getBoolProperty(String prop);

	public abstract double getDoubleProperty(String prop);

	public abstract long getLongProperty(String prop);

	public abstract String getStringProperty(String prop);

    public JSONObject getFormatJSON();

	public abstract RWNodeFormat getTitleFormat();

}
