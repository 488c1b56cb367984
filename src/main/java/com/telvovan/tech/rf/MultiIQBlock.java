/*
 * Groups several IQBlocks and takes the first block's configuration, samples and channel as its
 * own, so the group can also be handled as a single IQBlock.
 */
package com.telvovan.tech.rf;

/**
 * This is a block of IQ data from multiple sources.
 */
public class MultiIQBlock extends IQBlock {
    protected IQBlock[] blocks;

    /**
     * Passing no blocks throws ArrayIndexOutOfBoundsException on blocks[0].
     */
    public MultiIQBlock(IQBlock... blocks) {
        super(blocks[0].getCenterFrequency(), blocks[0].getSampleRate(), blocks[0].getBandwidth(), blocks[0].getDecimation(), blocks[0].getIq(), blocks[0].getChannel());
        this.blocks = blocks;
    }

    public IQBlock[] getBlocks() {
        return blocks;
    }

    @Override
    public void setConfiguration(long centerFrequency, long sampleRate) {
        super.setConfiguration(centerFrequency, sampleRate);
        // Keeps every member block's configuration in step with the group's own.
        for (IQBlock b : blocks) {
            b.centerFrequency = centerFrequency;
            b.sampleRate = sampleRate;
            b.configurationAvailable = true;
        }
    }
}
