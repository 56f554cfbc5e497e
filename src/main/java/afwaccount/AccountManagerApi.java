package afwaccount;

/**
 * Management of the accounts on an Android Enterprise device by its admin.
 */
public interface AccountManagerApi {
}
