package com.telvovan.srfs.client;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * <p>
 * Parses a reply from a SrfsServer into tokens.
 * <p>
 * 
 */
public class SrfsCommandReply
{

	/**
	 * The command of the reply.
	 */
	protected String command = "";
	
	/**
	 * Key value pairs for all parsed tokens.
	 */
	protected HashMap<String, String> tokens = null;
	
	/**
	 * Create an empty Srfs Command Reply.
	 */
	protected SrfsCommandReply()
	{
		tokens = new HashMap<String, String>();
	}
	
	/**
	 * Get a list of all available token key names.
	 * @return all key names
	 */
	public String[] getKeyNames()
	{
		// Names come out in HashMap order, not the order they had in the reply.
		return tokens.keySet().toArray(new String[tokens.keySet().size()]);
	}
	
	/**
	 * Get the command.
	 * @return the command
	 */
	public String getCommand()
	{
		return command;
	}
	
	/**
	 * Check if the given name key value is available
	 * in this reply.
	 * @param name the name of a key in this reply
	 * @return true if the key is available; false otherwise
	 */
	public boolean isValueAvailable(String name)
	{
		// Parsed values are never null, so this tests only whether the key is present.
		return tokens.get(name) != null;
	}
	
	/**
	 * Get the value with the given name.
	 * @param name the name of the value
	 * @return the value, or null if the key is not available
	 */
	public String getString(String name)
	{
		return tokens.get(name);
	}
	
	/**
	 * Get the value with the given name as a float.
	 * @param name the name of the value
	 * @return the float value
	 * @throws IllegalArgumentException if the key is not available
	 */
	public float getFloat(String name) throws IllegalArgumentException
	{
		float r = Float.NaN;
		if (!isValueAvailable(name))
		{
			throw new IllegalArgumentException(name + " is not available");
		}
		else
		{
			try
			{
				// The key check comes first so that a missing key and a bad value give different
				// messages. Either way the caller gets IllegalArgumentException, never NaN.
				r = Float.parseFloat(getString(name));
			}
			catch(Exception e)
			{
				throw new IllegalArgumentException("Failed to parse " + name + " as a float: " + e + " (value = " + getString(name) + ")");
			}
		}
		return r;
	}
	
	/**
	 * Get the value with the given name as a double.
	 * @param name the name of the value
	 * @return the double value
	 * @throws IllegalArgumentException if the key is not available
	 */
	public double getDouble(String name)
	{
		double r = Double.NaN;
		if (!isValueAvailable(name))
		{
			throw new IllegalArgumentException(name + " is not available");
		}
		else
		{
			try
			{
				r = Double.parseDouble(getString(name));
			}
			catch(Exception e)
			{
				throw new IllegalArgumentException("Failed to parse " + name + " as a double: " + e + " (value = " + getString(name) + ")");
			}
		}
		return r;
	}
	
	/**
	 * Get the value with the given name as an integer.
	 * @param name the name of the value
	 * @return the integer value
	 * @throws IllegalArgumentException if the key is not available
	 */
	public int getInteger(String name)
	{
		int r = -1;
		if (!isValueAvailable(name))
		{
			throw new IllegalArgumentException(name + " is not available");
		}
		else
		{
			try
			{
				// Only a plain whole number in int range parses. "12.0" or "3000000000" end in
				// IllegalArgumentException.
				r = Integer.parseInt(getString(name));
			}
			catch(Exception e)
			{
				throw new IllegalArgumentException("Failed to parse " + name + " as an integer: " + e + " (value = " + getString(name) + ")");
			}
		}
		return r;
	}

	/**
	 * Get the value with the given name as a long.
	 * @param name the name of the value
	 * @return the long value
	 * @throws IllegalArgumentException if the key is not available
	 */
	public long getLong(String name)
	{
		long r = -1;
		if (!isValueAvailable(name))
		{
			throw new IllegalArgumentException(name + " is not available");
		}
		else
		{
			try
			{
				r = Long.parseLong(getString(name));
			}
			catch(Exception e)
			{
				throw new IllegalArgumentException("Failed to parse " + name + " as a long: " + e + " (value = " + getString(name) + ")");
			}
		}
		return r;
	}
	
	/**
	 * Get the value with the given name, or a default value.
	 * @param name the name of the value
	 * @param defaultValue the value to return if the name does not exist
	 * @return the value
	 */
	public String getString(String name, String defaultValue)
	{
		String r = tokens.get(name);
		if (r == null)
		{
			r = defaultValue;
		}
		return r;
	}
	
	/**
	 * Get the value with the given name as a float.
	 * @param name the name of the value
	 * @param defaultValue the value to use if the key is not available
	 * @return the float value
	 */
	public float getFloat(String name, float defaultValue)
	{
		float r = defaultValue;
		try
		{
			// A missing key gives a null string, which makes the parse throw. A missing key and an
			// unparsable value both fall back to defaultValue, and the same holds for the other
			// defaulted getters.
			r = Float.parseFloat(getString(name));
		}
		catch(Exception e)
		{
			r = defaultValue;
		}
		return r;
	}
	
	/**
	 * Get the value with the given name as a double.
	 * @param name the name of the value
	 * @param defaultValue the value to use if the key is not available
	 * @return the double value
	 */
	public double getDouble(String name, double defaultValue)
	{
		double r = defaultValue;
		try
		{
			r = Double.parseDouble(getString(name));
		}
		catch(Exception e)
		{
			r = defaultValue;
		}
		return r;
	}
			
	/**
	 * Get the value with the given name as an integer.
	 * @param name the name of the value
	 * @param defaultValue the value to use if the key is not available
	 * @return the integer value
	 */
	public int getInteger(String name, int defaultValue)
	{
		int r = defaultValue;
		try
		{
			r = Integer.parseInt(getString(name));
		}
		catch(Exception e)
		{
			r = defaultValue;
		}
		return r;
	}
	
	/**
	 * Get the value with the given name as a long.
	 * @param name the name of the value
	 * @param defaultValue the value to use if the key is not available
	 * @return the long value
	 */
	public long getLong(String name, long defaultValue)
	{
		long r = defaultValue;
		try
		{
			r = Long.parseLong(getString(name));
		}
		catch(Exception e)
		{
			r = defaultValue;
		}
		return r;
	}

	/**
	 * Parse a reply string to this class.
	 * @param reply the reply to parse
	 * @return null if the reply is null; otherwise this class with parsed values
	 */
	public static SrfsCommandReply parse(String reply)
	{
        SrfsCommandReply r = null;
        if (reply == null)
        {
        	return null;
        }
        else
        {
        	// Trimming also removes tabs and line ends around the reply, which the split on spaces
        	// alone would leave attached to the command or the last value.
        	reply = reply.trim();
        	r = new SrfsCommandReply();
	        StringTokenizer tokenizer = new StringTokenizer(reply, " ");
	        // The trimmed reply must hold at least one token. An empty or all-space reply makes
	        // nextToken throw NoSuchElementException here, outside the try below.
	        r.command = tokenizer.nextToken();
	        while(tokenizer.hasMoreTokens())
	        {
	        	try
	        	{
	        		String name = tokenizer.nextToken();
	        		// A name with no value after it makes this call throw. The exception is
	        		// printed, the loop ends because no tokens remain, and that name is not
	        		// stored.
	        		String value = tokenizer.nextToken();
	        		// Quoted values may span several tokens
	        		if (value.startsWith("\""))
	        		{
		        		// Joining stops at the first token ending in a quote, or at the end of the
		        		// reply if none does. The quotes stay in the value and runs of spaces
		        		// inside collapse to one, so name "a  b" is stored as "a b" with its
		        		// quotes.
		        		while(tokenizer.hasMoreTokens() && !value.endsWith("\""))
		    			{
		    				value = value + " " + tokenizer.nextToken();
		    			}
	        		}
	        		name = name.trim();
	        		value = value.trim();
	        		// A repeated name overwrites the earlier value.
	        		r.tokens.put(name, value);
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
        }
        return r;
	}
	
}
