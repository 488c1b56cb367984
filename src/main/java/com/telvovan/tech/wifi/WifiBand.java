package com.telvovan.tech.wifi;

/**
 * Enum for WiFi (802.11) band references
 *
 */
public enum WifiBand 
{
   /**
    * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
    * compareTo results.
    */
   A,
   B,
   G,
   N;
}
