/*
 * Builds the two client messages of the NTLM handshake that HttpClient's NTLMScheme asks for:
 * first the negotiate message from fixed flags, then the answer to the server's Base64 challenge.
 * Both are returned as Base64 text. The class keeps no state between calls, since its only field
 * is a static constant, so every step of a handshake can use the same engine.
 */
package com.torbera.NY511.communications.ntlm;

import com.torbera.NY511.constant.Constants;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * NTLM messages made by jcifs. Each message is Base64 without the "NTLM " prefix, which
 * NTLMScheme adds.
 */
public class JCIFSEngine implements NTLMEngine {

	/**
	 * The flags offered in the negotiate message: 56- and 128-bit keys, NTLM2 and NTLM session
	 * security, always sign, a request for the target name, and both OEM and Unicode strings.
	 */
	private static final int TYPE_1_FLAGS = Constants.NTLMSSP_NEGOTIATE_56
			| Constants.NTLMSSP_NEGOTIATE_128
			| Constants.NTLMSSP_NEGOTIATE_NTLM2
			| Constants.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
			| Constants.NTLMSSP_NEGOTIATE_NTLM
			| Constants.NTLMSSP_REQUEST_TARGET
			| Constants.NTLMSSP_NEGOTIATE_OEM
			| Constants.NTLMSSP_NEGOTIATE_UNICODE;

	public String generateType1Msg(final String domain, final String workstation)
			throws NTLMEngineException {
		final Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
		return Base64.encode(type1Message.toByteArray());
	}

	public String generateType3Msg(final String username, final String password,
			final String domain, final String workstation, final String challenge)
			throws NTLMEngineException {
		Type2Message type2Message;
		try {
			// A challenge jcifs cannot parse raises IOException, which is wrapped as the
			// NTLMEngineException that the interface declares, so HttpClient sees a normal
			// authentication failure.
			type2Message = new Type2Message(Base64.decode(challenge));
		} catch (final IOException e) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		// The answer carries the flags the server's challenge offered.
		final Type3Message type3Message = new Type3Message(type2Message, password, domain,
				username, workstation, type2Message.getFlags());
		// The domain, user and workstation travel in the answer as given, and the password is used
		// only to compute the responses.
		return Base64.encode(type3Message.toByteArray());
	}
}
