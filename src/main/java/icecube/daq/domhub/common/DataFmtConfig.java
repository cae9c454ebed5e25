package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * The engineering data format of one DOM's hits: the number of fast ADC samples, and for each
 * of the four ATWD channels the sample size in bytes and the number of samples.
 */
public class DataFmtConfig implements Serializable
{
    private final String domID;
    private final int numFADCSamples;
    private final int[] atwdSampleSizes;
    private final int[] atwdNumSamples;

    public DataFmtConfig(String domID, int numFADCSamples, int[] atwdSampleSizes,
                         int[] atwdNumSamples)
    {
        this.domID = domID;
        this.numFADCSamples = numFADCSamples;
        this.atwdSampleSizes = atwdSampleSizes;
        this.atwdNumSamples = atwdNumSamples;
    }

    public String getDomID() { return domID; }

    public int getNumFADCSamples() { return numFADCSamples; }

    public int[] getAtwdSampleSizes() { return atwdSampleSizes; }

    public int[] getAtwdNumSamples() { return atwdNumSamples; }
}
