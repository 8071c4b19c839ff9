/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.cyvifen.android.netsvpn;

public abstract class BaseHolder {

}
