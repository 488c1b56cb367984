/*
 * Declares what a Sidekiq receiver client offers: reading and setting the data flow mode, the gain
 * control mode and the gain, checking decimation support, GPS fix and temperature, and reading or
 * applying a whole SidekiqRxConfig at once. Mode values are the enums nested in
 * SidekiqRxCommandClient.
 */
package com.telvovan.srfs.client.source.signal.sidekiq;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SrfsClient;

public interface SidekiqClient extends SrfsClient {
    SidekiqRxCommandClient.DataFlowMode getDataFlowMode() throws CommandFailedException;
    void setDataFlowMode(SidekiqRxCommandClient.DataFlowMode mode) throws CommandFailedException;

    boolean isAutomaticGainControlEnabled() throws CommandFailedException;
    void setAutomaticGainControlEnabled(boolean enabled) throws CommandFailedException;
    void setRxGain(int gain) throws CommandFailedException;
    int getGain() throws CommandFailedException;
    boolean isDecimationAvailable();
    boolean isGpsFixAcquired() throws CommandFailedException;
    int getTemp() throws CommandFailedException;
    SidekiqRxConfig getConfiguration() throws CommandFailedException;
    void setConfiguration(SidekiqRxConfig config) throws CommandFailedException;
}
