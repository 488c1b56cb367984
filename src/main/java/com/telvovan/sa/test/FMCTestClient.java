package com.telvovan.sa.test;

import android.content.Context;

import com.telvovan.mobile.sa.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays recorded IQ from res/raw: interleaved I,Q int16, big-endian, read in blocks of
 * BLOCK_SIZE values and looping over the file.
 */
public class FMCTestClient
{
	public enum SampleDataType
	{
		/** res/raw/gsm1: GSM carriers, 880 MHz at 2 MS/s. */
		GSM,
		/** res/raw/tone1: one tone, 462.47 MHz at 4 MS/s. */
		TONE
	}
	
	/** Values returned per grabIQ: 1024 I,Q pairs. */
	protected static final int BLOCK_SIZE = 2048;
	
	protected final SampleDataType sampleDataType;
	protected final short[] samples;
	protected int position = 0;
	
	/**
	 * Plays res/raw/fmc_test_data, reported as GSM.
	 */
	public FMCTestClient(Context context)
	{
		this(context, SampleDataType.GSM, R.raw.fmc_test_data);
	}
	
	public FMCTestClient(Context context, SampleDataType type)
	{
		this(context, type, type == SampleDataType.TONE ? R.raw.tone1 : R.raw.gsm1);
	}
	
	protected FMCTestClient(Context context, SampleDataType type, int rawId)
	{
		this.sampleDataType = type;
		try
		{
			InputStream in = context.getResources().openRawResource(rawId);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					bytes.write(buf, 0, n);
				
				// Whole I,Q pairs only
				int count = (bytes.size() / 4) * 2;
				if (count == 0)
					throw new IllegalArgumentException("No IQ samples in raw resource " + rawId);
				samples = new short[count];
				ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(samples);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read raw resource " + rawId, e);
		}
	}
	
	public SampleDataType getSampleDataType()
	{
		return sampleDataType;
	}
	
	/**
	 * Returns the next BLOCK_SIZE values, wrapping to the start of the file at its end.
	 */
	public synchronized short[] grabIQ()
	{
		short[] iq = new short[BLOCK_SIZE];
		for (int i = 0; i < iq.length; i++)
		{
			iq[i] = samples[position];
			position = (position + 1) % samples.length;
		}
		return iq;
	}
}
