/*
 * Holds the network endpoint settings of one chip: a chip id plus source and destination MAC
 * address, IP address and port. The seven-argument constructor fills every field at once, and each
 * field then has its own getter and setter, so an instance is mutable after it is passed around.
 * QuadratiqClient takes and returns these objects for its chip A and chip B network configuration
 * calls. toString prints all seven fields for logging.
 */
package com.telvovan.srfs.client.source.signal.quadratiq;

public class QuadratiqNetworkConfig {
    protected String chipId;
    /**
     * Read through getSourceMacAddress but written through setSourceMacAdddress; the two method
     * names are spelled differently, as are the destination MAC pair.
     */
    protected String sourceMacAdddress;
    protected String sourceIpAddress;
    /**
     * Ports are plain ints with no range check, so any int, including negatives, is stored as
     * given.
     */
    protected int sourcePort;
    protected String destinationMacAdddress;
    protected String destinationIpAddress;
    protected int destinationPort;
    
    /**
     * No argument is checked, so null strings are stored and returned unchanged by the getters.
     */
    public QuadratiqNetworkConfig(String chipId, String sourceMacAdddress, 
                          String sourceIpAddress, int sourcePort, 
                          String destinationMacAdddress, String destinationIpAddress, 
                          int destinationPort) {
        this.chipId = chipId;
        this.sourceMacAdddress = sourceMacAdddress;
        this.sourceIpAddress = sourceIpAddress;
        this.sourcePort = sourcePort;
        this.destinationMacAdddress = destinationMacAdddress;
        this.destinationIpAddress = destinationIpAddress;
        this.destinationPort = destinationPort;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the word null, for example chipId=null when
        // the chip id was never given.
        return "QuadratiqNetworkConfig{" +
                "chipId=" + chipId +
                ", sourceMacAdddress=" + sourceMacAdddress +
                ", sourceIpAddress=" + sourceIpAddress +
                ", sourcePort=" + sourcePort +
                ", destinationMacAdddress=" + destinationMacAdddress +
                ", destinationIpAddress=" + destinationIpAddress +
                ", destinationPort=" + destinationPort +
                '}';
    }

    public String getChipId() {
        return chipId;
    }

    public void setChipId(String chipId) {
        this.chipId = chipId;
    }

    public String getSourceMacAddress() {
        return sourceMacAdddress;
    }

    public void setSourceMacAdddress(String sourceMacAdddress) {
        this.sourceMacAdddress = sourceMacAdddress;
    }

    public String getSourceIpAddress() {
        return sourceIpAddress;
    }

    public void setSourceIpAddress(String sourceIpAddress) {
        this.sourceIpAddress = sourceIpAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getDestinationMacAddress() {
        return destinationMacAdddress;
    }

    public void setDestinationMacAdddress(String destinationMacAdddress) {
        this.destinationMacAdddress = destinationMacAdddress;
    }

    public String getDestinationIpAddress() {
        return destinationIpAddress;
    }

    public void setDestinationIpAddress(String destinationIpAddress) {
        this.destinationIpAddress = destinationIpAddress;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(int destinationPort) {
        this.destinationPort = destinationPort;
    }
}
