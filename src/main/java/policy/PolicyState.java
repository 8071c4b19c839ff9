package policy;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * The restriction state that redirect rules follow: the policy is restricted while the protection
 * runs at its high level.
 */
public abstract class PolicyState {

    public static boolean isRestricted() {

        return CyviFenApplication.ProtectionState.isProtectionLevelHigh();

    }
}
