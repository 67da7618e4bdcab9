package ir.pelnenex.taxi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.pelnenex.taktaxi.passenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taktaxiPassenger";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.12";
  public static final String APP_ROLE = "passenger";
  public static final String TENANT_SLUG = "pelnenex-demo";
  public static final String SERVICE_MODE = "taxi";
  public static final boolean STRICT_GPS_DISPATCH = true;
  public static final String BASE_URL = "https://backend.example/";
  public static final String BRAND_TINT = "#EDF1FD";
  public static final String BRAND_PRIMARY = "#2748C6";
  public static final String BRAND_PRIMARY_DARK = "#203BA5";
  public static final String BRAND_SPLASH_TOP = "#2748C6";
  public static final String BRAND_SPLASH_BOTTOM = "#15243A";
  public static final boolean DEMO_MODE = true;
  public static final boolean DEMO_SIMULATED_GPS = false;
  public static final double DEMO_LAT = 35.6892;
  public static final double DEMO_LNG = 51.389;
}
