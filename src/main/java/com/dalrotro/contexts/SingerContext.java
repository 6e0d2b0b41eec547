/*
 * Singer record holding a name and an index string.
 */
package com.dalrotro.contexts;

public class SingerContext {
	public String singername;
	public String index;

	public String getSingerName() {
		return singername;
	}

	public String getIndex() {
		return index;
	}

}
