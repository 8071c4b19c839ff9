package app.updater;
public class ConfigKeys {}
