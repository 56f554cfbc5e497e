package com.google.android.apps.work.dpcsupport;

/**
 * Immutable minimum versions and update permissions. Instances come only from Builder, because the
 * constructor is private.
 */
public class WorkingEnvironmentOptions {

  /** The minimum acceptable version of the play store. */
  public final int playStoreVersion;

  /** Whether or not the play store may be updated. */
  public final boolean allowPlayStoreUpdate;

  /** The minimum acceptable version of Play services. */
  public final int playServicesVersion;

  /** Whether or not Play services may be updated. */
  public final boolean allowPlayServicesUpdate;

  /** Whether or not the authenticator may be updated. */
  public final boolean allowAuthenticatorUpdate;

  public final boolean authenticated = true;

  private WorkingEnvironmentOptions(
      int playStoreVersion,
      boolean allowPlayStoreUpdate,
      int playServicesVersion,
      boolean allowPlayServicesUpdate,
      boolean allowAuthenticatorUpdate) {
    this.playStoreVersion = playStoreVersion;
    this.allowPlayStoreUpdate = allowPlayStoreUpdate;
    this.playServicesVersion = playServicesVersion;
    this.allowPlayServicesUpdate = allowPlayServicesUpdate;
    this.allowAuthenticatorUpdate = allowAuthenticatorUpdate;
  }

  /**
   * build() passes the fields as they stand. Both update flags start true, while
   * allowAuthenticatorUpdate starts false as the boolean default.
   */
  public static class Builder {
    private int playStoreVersion = 83301700;

    private int playServicesVersion = 12800000;

    private boolean allowPlayStoreUpdate = true;

    private boolean allowPlayServicesUpdate = true;

    private boolean allowAuthenticatorUpdate;

    public WorkingEnvironmentOptions build() {
      // This order differs from the field order in Builder and must match the constructor: store
      // version, store flag, services version, services flag, authenticator flag.
      return new WorkingEnvironmentOptions(
          playStoreVersion,
          allowPlayStoreUpdate,
          playServicesVersion,
          allowPlayServicesUpdate,
          allowAuthenticatorUpdate);
    }
  }
}
