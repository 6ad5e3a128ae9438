/*
 * Holds an image fetched from the data server as a decoded Bitmap, keyed for caching by the
 * request's screen ID and message digest. setResponse unzips the stream if needed, reads the
 * bytes, decodes them, marks the response parsed and drops rawResponse. Because the bitmap field
 * is transient, writeObject re-encodes it as full-quality JPEG into rawResponse. readObject then
 * feeds those bytes back through setResponse to rebuild the bitmap.
 */
package com.torbera.NY511.data;

import android.graphics.Bitmap;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;

public class AsyncImageResponse extends DataServerResponse{
	private static final long serialVersionUID = 3808390070766741313L;
	
	/**
	 * Transient, so after deserialization it exists only if readObject rebuilt it from
	 * rawResponse.
	 */
	protected transient Bitmap parsedImage;
	protected boolean parsed;
	
	public AsyncImageResponse(DataServerRequest dsRequest){
		cacheCategory = dsRequest.getScreenID();
		cacheKey = dsRequest.getMessageDigest();
		requestService = dsRequest.getService();
		parsed = false;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if(rawResponse != null && rawResponse.length > 0){
			//at this point, rawResponse is not null and not an empty array.
			parsed = false;
			setResponse(new ByteArrayInputStream(rawResponse), rawResponse.length, isRawResponseCompressed);
		}
    }//End ReadObject method
    
    private void writeObject(ObjectOutputStream out) throws IOException {
    	if(parsed && parsedImage != null){
    		ByteArrayOutputStream newRaw = new ByteArrayOutputStream();
        	parsedImage.compress(Bitmap.CompressFormat.JPEG, 100, newRaw);
        	rawResponse = newRaw.toByteArray();
        	// The JPEG bytes are not gzipped, so the flag is cleared; readObject passes it to
        	// setResponse, which would otherwise wrap them in a GZIPInputStream.
        	parsed = false;
        	isRawResponseCompressed = false;
    	}
		out.defaultWriteObject();
    }//End WriteObject method
	
	@Override
	public void setResponse(InputStream response, int contentLength, boolean isCompressed) {
		isRawResponseCompressed = isCompressed;
		
		try {
			if(isCompressed)
				response = new GZIPInputStream(response);
			
			//Need a buffered stream of a reasonable size
			BufferedInputStream strmToread = new BufferedInputStream(response,contentLength);
			
			//off-load to heap
			try {
				byte[] imageBytes = Utilities.readDataFromStream(strmToread, contentLength);
				parsedImage = Utilities.decodeImage(imageBytes);
			} catch (OutOfMemoryError e) {
				//We ran out of heap when loading new bitmap
				System.gc();
				// A placeholder replaces the image on heap exhaustion, and parsed still becomes
				// true below.
				parsedImage = StyleFactory.getErrorBitmap();
				PyxisLog.d("Pyxis", "Caught OutOfMemoryError when trying to parse an image from a response.");
			}
			
			parsed = true;
			rawResponse = null;
		} catch (IOException e) {
			// something happened while trying to prepare the (compressed) input stream
			PyxisLog.d("Pyxis","Error parsing image response", e);
			// On IOException parsed and rawResponse are left as they were.
			setError(new ErrorMessage(-1, e.toString()));
		} 
		
	}
	
	public Bitmap getBitmap(){
		return parsedImage;
	}
	
}
