package accountaccess;

/**
 * Account access without admin privileges.
 */
public class BasicAccountAccess implements AccountAccess {
}
