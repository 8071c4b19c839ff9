package com.cyvifen.android.netsvpn;
public class CyviFenApplication extends android.app.Application {}
