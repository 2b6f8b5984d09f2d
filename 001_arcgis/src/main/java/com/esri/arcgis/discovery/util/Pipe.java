package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies an input stream (a process's output) to an output stream until the input ends.
 */
public class Pipe extends Thread
{
	private final InputStream in;
	private final OutputStream out;

	public Pipe(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try
		{
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				if (out != null)
				{
					out.write(buffer, 0, n);
					out.flush();
				}
			}
		}
		catch (IOException e)
		{
			// the process ended or the stream was closed
		}
	}
}
