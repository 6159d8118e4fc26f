package tw.telvaro.android.games.bombking;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
