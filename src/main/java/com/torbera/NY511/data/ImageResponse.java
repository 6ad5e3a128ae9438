/*
 * Handles image downloads. setResponse unzips the body when needed, decodes it straight into a
 * Bitmap and drops the raw bytes. getBitmap decodes rawResponse on its first call only when
 * nothing has been decoded yet. The parsed flag and parsedImage come from AsyncImageResponse and
 * are shared by both paths.
 */
package com.torbera.NY511.data;

import android.graphics.Bitmap;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ImageResponse extends AsyncImageResponse
{
	private static final long	serialVersionUID	= 644332287628687702L;

	public ImageResponse(DataServerRequest dsRequest)
	{
		super(dsRequest);
	}
	
	/**
	 * Note: Consumers of this method are responsible for freeing memory that they no longer need
	 * by setting the value to null.
	 */
	@Override
	public Bitmap getBitmap()
	{
		// Decodes at most once; later calls return the stored bitmap, even when decoding returned
		// null.
		if (!parsed)
		{
			PyxisLog.d("Pyxis", "Parsing Bitmap image");
			parsedImage = Utilities.decodeImage(rawResponse, false);
			parsed = true;
		}

		return parsedImage;
	}

	@Override
	public void setResponse(InputStream response, int contentLength, boolean isCompressed)
	{
		isRawResponseCompressed = isCompressed;
		try
		{
			if (isCompressed)
				response = new GZIPInputStream(response);
			
			BufferedInputStream strmToread = new BufferedInputStream(response, contentLength);
			parsedImage = Utilities.decodeImage(Utilities.readDataFromStream(strmToread, contentLength), false);
			parsed = true;
			// The raw bytes are not kept once decoded, leaving only the bitmap in memory.
			rawResponse = null;
			
		} catch (IOException e)
		{
			PyxisLog.d("Pyxis", "Error parsing image response", e);
			setError(new ErrorMessage(-1, e.toString()));
		}
	}
}
