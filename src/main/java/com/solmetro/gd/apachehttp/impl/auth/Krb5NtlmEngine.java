/*
 * Adapts native NTLM message generation to Apache HttpClient's NTLMEngine interface. The
 * constructor runs the native init before any message can be built. Each generate method hands its
 * arguments to a native method, treats a null result as failure by logging nativeErrorCode and
 * throwing NTLMEngineException, and otherwise decodes the returned bytes into a String.
 */
package com.solmetro.gd.apachehttp.impl.auth;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Provides an implementation for NTLM authentication backed by native code
 */
final class Krb5NtlmEngine implements NTLMEngine {
    
    /**
     * Starts at zero and is included in the failure log text whenever a native call returns null.
     */
    protected int nativeErrorCode = 0;

    public Krb5NtlmEngine() {
        // Runs on every construction, so each engine instance triggers its own native
        // initialisation before any message call.
        ndkInit();        
    }
    /* Native call to init the NDK */ 
    native void ndkInit();
    
    /* Nativecall to generate the type 1 messgae */
    private native byte[] nativeGenerateType1Msg(String domain, String host);
    
    /* Native call to generate the type 3 message */
    private native byte[] nativeGenerateType3Msg(String username, String password, String domain, String host, byte[] type2Msg);
    
    
    @Override
    public String generateType1Msg(String domain, String host) throws NTLMEngineException {
        byte[] msg = null;
        
        msg = nativeGenerateType1Msg(domain, host);
        
        // Null is the native side's only failure signal here; there is no partial result to
        // return.
        if (msg == null) {
            GDLog.DBGPRINTF(16,
                    "Krb5NtlmEngine::matchAndThrow(): error:" + nativeErrorCode);
            throw new NTLMEngineException("Type 1 Generatation failed");
        }
        // Decodes with the platform default charset, so the result depends on that setting.
        String msgString = new String(msg);
        return msgString;
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String host,
                                   String challenge) throws NTLMEngineException {
        byte[] msg = null;
        GDLog.DBGPRINTF(16,
                "Krb5NtlmEngine::generateType3Msg() IN");
        
        // The challenge string is encoded with the platform default charset before it is passed to
        // native code.
        msg = nativeGenerateType3Msg(username, password, domain, host, challenge.getBytes());
        if (msg == null) {
            GDLog.DBGPRINTF(16,
                    "Krb5NtlmEngine::matchAndThrow(): error:" + nativeErrorCode);
            throw new NTLMEngineException("Type 3 Generatation failed");
        }
        GDLog.DBGPRINTF(16,
                "Krb5NtlmEngine::generateType3Msg() OUT: msg:" + msg);
        String msgString = new String(msg);
        return msgString;
    }
}
