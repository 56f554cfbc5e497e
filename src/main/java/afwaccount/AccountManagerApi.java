package afwaccount;

/**
 * Management of the accounts on an Android Enterprise device by its admin.
 */
public interface AccountManagerApi {

    /** Tells the user, from the calling thread, that the enrollment set up no work account. */
    void notifyNoAccountsSync();

    /** Same notice, shown from its own thread so the caller does not wait. */
    void notifyNoAccounts();
}
