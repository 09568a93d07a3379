/*
 * Implements HttpClient's NTLM engine with jcifs. The type 1 negotiate message is built from fixed
 * flags, and the type 3 reply decodes the server's base64 type 2 challenge and answers it with the
 * given credentials. Both messages are returned base64-encoded.
 */
package com.ralrerix.android.network.ntlm;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for HttpClient's NTLMScheme, built by jcifs.
 */
public class JCIFSEngine implements NTLMEngine {
	private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
			| NtlmFlags.NTLMSSP_REQUEST_TARGET;

	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
	}

	public String generateType3Msg(String username, String password, String domain, String workstation,
			String challenge) throws NTLMEngineException {
		Type2Message type2;
		try {
			type2 = new Type2Message(Base64.decode(challenge));
		} catch (IOException e) {
			// A challenge that jcifs cannot parse becomes the NTLMEngineException the interface
			// declares, with the cause kept.
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		// The reply keeps the server's flags except the target type ones, which only a server sets.
		int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
		// jcifs takes the domain before the username, unlike this method's own parameter order.
		return Base64.encode(new Type3Message(type2, password, domain, username, workstation, flags).toByteArray());
	}
}
