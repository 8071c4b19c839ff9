package app.updater;
public class SettingFlags {}
