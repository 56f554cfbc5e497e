package sender;

/**
 * The push sender id the server hands out.
 */
public class SenderInfo {

    private final String senderId;

    public SenderInfo(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }
}
