package com.cyvifen.android.interProcessCommunication;
public class IpcFlag {}
