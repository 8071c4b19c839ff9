package app.updater;
public class CyviFenPackages {}
