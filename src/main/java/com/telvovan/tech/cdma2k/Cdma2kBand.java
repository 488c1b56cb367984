/*
 * Lists eighteen band constants, BC0 through BC17, carrying no data.
 */
package com.telvovan.tech.cdma2k;

public enum Cdma2kBand {
    BC0,
    BC1,
    BC2,
    BC3,
    BC4,
    BC5,
    BC6,
    BC7,
    BC8,
    BC9,
    BC10,
    BC11,
    BC12,
    BC13,
    BC14,
    BC15,
    BC16,
    BC17;
}
