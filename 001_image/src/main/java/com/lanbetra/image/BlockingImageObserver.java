package com.lanbetra.image;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * An implementation of a blocking observer. Wait before
 * encoding.
 */
public class BlockingImageObserver implements ImageObserver
{
	/** flags indicating image loaded status */
	protected int flags;
	/** wait object */
	protected Object waiter;

	/**
	 * Create a new blocking image observer, default constructor.
	 */
	public BlockingImageObserver()
	{
		flags = 0;
		waiter = new Object();
	}

	/**
	 * Callback method for updated images.
	 * @param img Image that was updated.
	 * @param flags Indication of loading status.
	 * @param x top x coordinate of the image area updated.
	 * @param y top y coordinate of the image area updated.
	 * @param w width of the area that was updated.
	 * @param h height of the area that was updated.
	 * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int, int, int, int)
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
	{
		// set the loaded flags
		this.flags = flags;
		// still to load?
		return(isStillWorking());
	}

	/**
	 * Indicates if the image has been successfully loaded.
	 * @return true is the image is loaded successfully.
	 */
	public boolean isLoaded()
	{
		// check the flags
		return((flags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS);
	}

	/**
	 * Indicates if an error occured during the loading.
	 * @return true is the and error occured
	 */
	public boolean isError()
	{
		// check the flags
		return(((flags & ImageObserver.ABORT) == ImageObserver.ABORT) ||
			((flags &	ImageObserver.ERROR) == ImageObserver.ERROR));
	}

	/**
	 * Indicates if the image is still being loaded.
	 * @return true is the image is still being loaded
	 */
	public boolean isStillWorking()
	{
		// check the flags
		return(!isLoaded() && !isError());
	}

	/**
	 * Block calling thread until an error occurs, or the image
	 * is successfully loaded.
	 */
	public void block()
	{
		while(isStillWorking())
		{
			try
			{
				synchronized (waiter)
				{
  	            waiter.wait(200);
				}
			}
			catch (InterruptedException e)
			{
	         // interrupted, check the state again
			}
		}
	}
}

/* end of BlockingImageObserver */
