/*
 * Checked exception that XMLBuilder throws when a call breaks its element rules.
 */
package com.ralrerix.android.utils.xml;

public class XMLBuilderException extends java.lang.Exception
{
	private static final long serialVersionUID = 1L;

	public XMLBuilderException(String msg) {
		super(msg);
	}
}
