package com.telvovan.mobile.tech;

//! Enumerated definition of supported technologies.
public enum TechnologyType {
    /**
     * Declaration order fixes ordinal values, so inserting or reordering constants changes them.
     */
    FRS,
    ATSC,
    GSM,
    UMTS,
    CDMA2K,
    WIFI,
    LTE,
    RF
}
