/*
 * Checked exception that carries an optional message.
 */
package com.telvovan.sa.client.fmc;

public class NckException extends Exception
{
	public NckException()
	{
		super();
	}
	
	public NckException(String mess)
	{
		super(mess);
	}
}
