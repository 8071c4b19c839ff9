package com.cyvifen.android.netsvpn;

/**
 * Declares no members, so subclasses share only this type.
 */
public abstract class VpnStateBase {
}
