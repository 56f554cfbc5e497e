package app.jsonstore;

/**
 * JSON error body of a store service response: {"code": n}.
 */
public class ErrorBody {

    private int code;

    public int getCode() {
        return code;
    }
}
