/*
 * Each call returns a new NTLMScheme with its own JCIFSEngine, so schemes share no handshake
 * state; the HttpParams argument is never read.
 */
package com.torbera.NY511.communications.ntlm;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Gives HttpClient an NTLM scheme whose messages are made by JCIFSEngine.
 */
public class NTLMSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance(final HttpParams params) {
		return new NTLMScheme(new JCIFSEngine());
	}
}
