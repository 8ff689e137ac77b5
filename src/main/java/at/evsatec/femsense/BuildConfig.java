package at.evsatec.femsense;

public final class BuildConfig {
    public static final String APPLICATION_ID = "at.evsatec.femsense";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "fem04";
    public static final int VERSION_CODE = 76;
    public static final String VERSION_NAME = "2.0.10";
}
