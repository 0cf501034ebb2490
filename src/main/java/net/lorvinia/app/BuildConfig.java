package net.lorvinia.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.1";
    private BuildConfig() {}
}
