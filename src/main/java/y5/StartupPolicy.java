package y5;

import logging.MessageLog;

import logging.LogLevel;

//*** Allows object policies to be enforced once on object startup.
//*** For circumstances where on-going policing is not required or possible.
public final class StartupPolicy implements PolicyHandler {
	// Constructors
	public StartupPolicy()  {
		this(null);		// Delegate.
	}

	public StartupPolicy(String arg) {
		// The argument is only checked for presence and is otherwise ignored.
		if (arg != null)
			MessageLog.log(LogLevel.WARN, "Startup policy does not support arguments");
	}

	// Accepts any signature.
	@Override
	public boolean verifySignature(byte[] signature) {
		return true;
	}

	// Check if the policy matches the given name.
	@Override
	public boolean matches(String name) {
		// Never matches any name, so a lookup by name never selects this policy.
		return false;
	}

	// Reset policy state.
	@Override
	public void reset() {
	}
}
