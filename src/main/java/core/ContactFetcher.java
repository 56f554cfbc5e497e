package core;

/**
 * Source of the contacts the platform may read for the client.
 */
public interface ContactFetcher {
}
