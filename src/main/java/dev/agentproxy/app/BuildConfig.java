package dev.agentproxy.app;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.agentproxy.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20170;
  public static final String VERSION_NAME = "2.1.70+ci.20261201153800.g8b8e3ed";

}
