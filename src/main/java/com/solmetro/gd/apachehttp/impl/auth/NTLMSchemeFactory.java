/*
 * Supplies HttpClient with NTLM schemes whose messages are built natively; the params argument is
 * not read.
 */
package com.solmetro.gd.apachehttp.impl.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory
{
    @Override
    public AuthScheme newInstance(HttpParams params) {
    NTLMScheme schema;

        // Each call builds a fresh engine, so native init repeats per scheme.
        schema = new NTLMScheme(new Krb5NtlmEngine());
        return schema;
    }
}
