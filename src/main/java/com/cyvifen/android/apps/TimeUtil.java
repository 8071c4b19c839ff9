package com.cyvifen.android.apps;
public class TimeUtil {}
