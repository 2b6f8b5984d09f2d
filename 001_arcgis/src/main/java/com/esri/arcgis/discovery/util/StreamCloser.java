/*
 * Closes streams, channels, files and S3 objects asynchronously by submitting one task per call to
 * an executor, so the caller does not wait on a slow close. Each task skips a null target and
 * swallows any exception that close throws. The constructor picks an unbounded cached pool for a
 * non-positive thread count, and otherwise a pool capped at that count. stop shuts the pool down
 * with shutdownNow, which interrupts running closes and drops queued ones.
 */
package com.esri.arcgis.discovery.util;

import com.amazonaws.services.s3.model.S3Object;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StreamCloser
{
	private ExecutorService executor = null;
	private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

	public StreamCloser(int numOfCloserThreads)
	{
		if (numOfCloserThreads <= 0)
		{
			this.executor = Executors.newCachedThreadPool();
		}
		else
		{
			// A core size of zero lets every thread end after one idle minute. Waiting tasks sit
			// in taskQueue, which has no capacity limit.
			this.executor = new ThreadPoolExecutor(0, numOfCloserThreads, 1L, TimeUnit.MINUTES, this.taskQueue);
		}
	}

	public void stop()
	{
		if (this.executor != null)
		{
			this.executor.shutdownNow();
		}
		this.executor = null;
	}

	public void close(final InputStream in)
	{
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					// The null check runs inside the task, so close(null) still submits a task.
					if (in != null)
						in.close();
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	public void close(final OutputStream out)
	{
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if (out != null)
						out.close();
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	public void close(final RandomAccessFile raf)
	{
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if (raf != null)
						raf.close();
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	public void close(final S3Object s3Object)
	{
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if (s3Object != null)
						s3Object.close();
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	public void close(final Closeable closeable)
	{
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if (closeable != null)
						closeable.close();
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}

	public void close(final FileChannel fc)
	{
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					if (fc != null)
						fc.close();
				}
				catch (Exception ignored)
				{
				}
			}
		});
	}
}
