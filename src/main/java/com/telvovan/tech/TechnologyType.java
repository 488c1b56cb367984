package com.telvovan.tech;

/**
 * Allows you to identify the type of technology that a particular Module or ModulePlugin supports.
 */
public enum TechnologyType {
    /**
     * Constant order fixes ordinal(); reordering changes stored or compared ordinal values.
     */
    GSM,
    UMTS,
    CDMA2K,
    WIFI,
    WIMAX,
    LTE;
}
