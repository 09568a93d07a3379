/*
 * Gives Apache HttpClient NTLM authentication: every call builds a new NTLMScheme whose NTLM
 * messages come from a JCIFSEngine.
 */
package com.ralrerix.android.network.ntlm;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Creates NTLM authentication schemes
 * 
 */
public class NTLMSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance(final HttpParams params) {
		return new NTLMScheme(new JCIFSEngine());
   }
}
