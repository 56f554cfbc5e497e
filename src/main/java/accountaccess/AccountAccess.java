package accountaccess;

/**
 * Access to the accounts on the device, as far as the client's admin role allows it.
 */
public interface AccountAccess {
}
