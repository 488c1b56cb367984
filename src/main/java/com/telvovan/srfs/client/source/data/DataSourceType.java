/*
 * Kinds of data source that DataSourceFactory uses to choose a command client.
 */
package com.telvovan.srfs.client.source.data;

public enum DataSourceType {
    GENERIC, SIGNAL,
    FFT, IQ, GPS;
}
