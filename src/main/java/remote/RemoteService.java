package remote;

import java.util.List;

/**
 * Interface for sending messages to a remote service.
 */

public interface RemoteService {

    /**
     * Every failure of either operation surfaces as UnknownErrorException.
     */
    void send(final String userId, String sourceType, String device,
              final List<String> body, List<Integer> msgUuid) throws UnknownErrorException;

    void reset() throws UnknownErrorException;
}
