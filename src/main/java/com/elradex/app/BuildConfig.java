package com.elradex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yookassa";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "6.6.28";
  public static final String API_BASE = "https://api.service.example";
  public static final String PRODUCT_ID = "elradex_monthly";
  public static final String LEASE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsURuJIKNQKY6xpV6e8ksQT6b91xXmxurbfbxuKgbg5oYsRM1AYoQt23elqg9eb4pnywxyhHImIFYx4w7L3d2mf17zGpjPCsKQm8wIbisgSCkc8uxpvuVCt8iKbTjcQXh+OZ0uIV0vFicTRFJaZP5muQi4LY2oY5NLWVXvx9b/aKo6Qe0YmN40TKzQEddmxtB5dAWVtueAA5s18fZxkFIgt73i9e4+jkAlEhtYnfVceiZhoeOP7C7EFAbauLqYgRLVdBxkZTy7q62nLhG0s15Hg7EaWg66uplPCuf8Pr8WM37qkeev5dsh7z9r6a+rPGnFk/Z54+XCOZwRdutdNzh0dRmR47UydFrgpkDZyIYQtlbXiJiTHl65JRdrYidJe1nEd3OGpTXCRWjX1oGm/HsqXKSn4llIzcdn9iIueflxOB7kD6yo4GlgS9FYY6xeLdz+MUBz2Nlad5R4Wl3+nGrVoLmpnlvl3atMpyw2GlZJ8cJjheY00qOsQSIFB85ZmILAgMBAAE=";
  public static final boolean STORE_ENABLED = false;
  public static final String PAY_ENVIRONMENT = "production";
  public static final String PAY_PROVIDER = "yookassa";
}
