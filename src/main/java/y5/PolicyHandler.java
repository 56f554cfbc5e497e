package y5;

//*** Abstracts the policy details, such as scheduling, from the signature handling.

public interface PolicyHandler {
	// Verify the signature using policy specific information.
	boolean verifySignature(byte[] signature);

	// Check if the policy matches the given name.
	boolean matches(String name);

	// Reset policy state.
	void reset();
}
