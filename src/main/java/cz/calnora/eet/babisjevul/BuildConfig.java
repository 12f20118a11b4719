package cz.calnora.eet.babisjevul;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sk.meldelor.ekasa.elio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ekasa";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "4.02.00";
  public static final long BUILD_TIME = 1784530110701L;
  public static final boolean EKASA = true;
  public static final boolean ELIO = false;
}
