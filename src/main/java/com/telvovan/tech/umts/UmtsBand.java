package com.telvovan.tech.umts;

/**
 * Enum for UMTS (3G) band references
 *
 */
public enum UmtsBand 
{
   /**
    * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
    * compareTo results.
    */
   BANDI,
   BANDII,
   BANDIII,
   BANDIV,
   BANDV,
   BANDVI,
   BANDVII,
   BANDVIII,
   BANDIX,
   BANDX;
}
