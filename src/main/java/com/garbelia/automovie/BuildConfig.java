package com.garbelia.automovie;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.garbelia.automovie";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 18;

  public static final String VERSION_NAME = "1.261016.1523";

  public static final String BASE_URL = "https://video.host.example";

  public static final String START_PATH = "/m/";
}
