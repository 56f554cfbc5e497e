// Stand-in for the GD SDK's PKI CredentialException, thrown when the GD native library refuses a
// credential import operation.
package com.solmetro.gd.pki;

public class CredentialException extends Exception {
}
