package com.dralato.sdk;

/**
 * Snapshot built by BG.updateState. Each update replaces the instance, so references held
 * elsewhere go stale.
 */
public class BGUserInfo
{
    /*
        Identifier of this user.
     */
    public String userId;

    /*
        The Goji screen name for this user.
     */
    public String screenName;
    /*
        Locale code of this user.
     */
    public String localeCode;

    /*
        Profile label for this combination of user and machine.
     */
    public String userAppProfile;

    /*
     * Returns whether the d-pad (or other analog stick) is configured
     * to be the right hand mouse or the left one.
     */
    boolean menuControlOnRight;

    public String machineType;

    /**
     * Always set. When there is no user info, the other fields stay null except localeCode, which
     * is en_US.
     */
    public BG.BGLoginState loginState;
}
