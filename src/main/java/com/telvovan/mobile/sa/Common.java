package com.telvovan.mobile.sa;

public class Common {

  /**
   * The low frequency limit.
   */
  public static final long MIN_FREQ = 300000000;
  /**
   * The high frequency limit.
   */
  public static final long MAX_FREQ = 1000000000;
  
  /**
   * The resolution (Hz) for a large window in frequency.
   */
  public static final long LARGE_SPECTRUM_RESOLUTION = 100000L;
  
  /**
   * Private constructor: this class holds only constants and is never instantiated.
   */
  private Common() {}
}
