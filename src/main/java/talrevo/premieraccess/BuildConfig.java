package talrevo.premieraccess;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
