package com.cyvifen.android.utils;
public class Utils {}
