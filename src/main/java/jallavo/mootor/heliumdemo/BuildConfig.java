package jallavo.mootor.heliumdemo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
