/*
 * Lists four GSM band constants as plain values without frequency data.
 */
package com.telvovan.tech.gsm;

public enum GsmBand {
    GSM850,
    EGSM,
    DCS1800,
    PCS1900
}
