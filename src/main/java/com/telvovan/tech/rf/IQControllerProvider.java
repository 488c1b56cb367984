/*
 * Supplies the IQDataController used to tune center frequency and sample rate.
 */
package com.telvovan.tech.rf;

public interface IQControllerProvider {
    public IQDataController getIQDataController();
}
