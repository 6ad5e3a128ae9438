/*
 * Holds one data-server reply: the raw bytes as received, the DataTable parsed from them, any
 * ErrorMessage, and cache metadata. setResponse records the compression flag. parseResponse then
 * buffers the stream into rawResponse once, and parseMe runs a SAX parse with XMLResponseHandler,
 * taking the table, error, response URL and conditional-navigation ids from it. Because
 * parsedResponse is transient, readObject parses rawResponse again after deserialization, so only
 * the raw bytes pass through the cache. Subclasses can change how a body is read by overriding
 * setResponse, and can add work after parsing through postParseResponse.
 */
package com.torbera.NY511.data;

import android.content.Context;

import com.torbera.NY511.cache.Cacheable;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.activity.ContactAccessor;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class DataServerResponse implements Cacheable, Serializable
{
	private static final long	serialVersionUID	= 6297531745773386760L;
	//the 'cacheCategory' is the ViewID (or NAVID) that generated this data.
	protected String			cacheCategory;
	protected String			cacheKey;
	protected Enums.ECachePolicy		cachePolicy;
	protected ErrorMessage		errorMessage;

	//isRawResponseCompressed means the data originated from the server and was gzipped.
	//it does not mean the cached data was compressed.
	protected boolean			isRawResponseCompressed;
	//parseResponse handled lazy parsing, but because of cache externalization,
	//any inherited classes CANNOT be sharing references that are used for this.
	//AND cannot be declared as "final" unless lazily initiated.
	protected transient DataTable	parsedResponse		= null;
	//rawResponse must be byte[] because it is serializable.
	protected byte[]			rawResponse;
	protected DataServerResponse		backupCachedResponse;
	protected boolean			sharedDataRequest;

	protected String			responseURL;
	protected String			requestService;

	/**
	 * Conditional navigation screen and view ids. They stay -1 until a parse copies them from
	 * XMLResponseHandler, and containsConditionalNavigation needs both to be above zero.
	 */
	protected int				cnsid				= -1;
	protected int				cnvid				= -1;
	/**
	 * TreeMap keeps entries sorted by key. Being final, shallowClone and the getters always work
	 * on this same live map, which callers can change through the returned reference.
	 */
	protected final TreeMap<String, String>		requestParams		= new TreeMap<String, String>();
	protected final TreeMap<String, String>		requestHeaders		= new TreeMap<String, String>();

	/**
	 * Automatically parses the response.
	 * @param response
	 * @param contentLength 
	 * @param isCompressed the http connection was compressed
	 */
	public void setResponse(InputStream response, int contentLength, boolean isCompressed)
	{
		// Set before parsing because parseMe reads this flag to decide whether to wrap the bytes
		// in a GZIPInputStream.
		isRawResponseCompressed = isCompressed;
		
		// An empty body is flagged, but parsing still runs; if parseMe completes, the handler's
		// error replaces this one.
		if (contentLength == 0)
			setError(new ErrorMessage(-3, AppController.getString(R.string.indecipherable_response)));
		
		parseResponse(response, contentLength);
		
		postParseResponse();
	}

	/**
	 * The parsed table, raw bytes and backup response are shared references, and only the
	 * ErrorMessage is copied. The request maps are merged into this object's existing entries
	 * rather than replaced.
	 */
	public void shallowClone(DataServerResponse inResp)
	{
		this.cacheCategory = inResp.cacheCategory;
		this.cacheKey = inResp.cacheKey;
		this.cachePolicy = inResp.cachePolicy;
		
		if (inResp.errorMessage == null)
			this.errorMessage = null;
		else
			this.errorMessage = new ErrorMessage(inResp.errorMessage);

		this.parsedResponse = inResp.parsedResponse;
		this.rawResponse = inResp.rawResponse;
		this.backupCachedResponse = inResp.backupCachedResponse;
		this.isRawResponseCompressed = inResp.isRawResponseCompressed;
		this.requestService = inResp.requestService;
		
		this.requestParams.putAll(inResp.requestParams);
		this.requestHeaders.putAll(inResp.requestHeaders);

		this.sharedDataRequest = inResp.sharedDataRequest;
		this.responseURL = inResp.responseURL;
	}
	
	/**
	 * Rebuilds the transient parsedResponse after deserialization; rawResponse is already
	 * restored, so parseResponse parses those bytes instead of reading a new stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// perform the default de-serialization first
		in.defaultReadObject();

		// add custom deserialization code
		if (rawResponse != null && rawResponse.length > 0)
			parseResponse(new ByteArrayInputStream(rawResponse), rawResponse.length);
	}

	public String getCacheCategory()
	{
		return cacheCategory;
	}

	@Override
	public String getCacheKey()
	{
		return cacheKey;
	}

	public ErrorMessage getError()
	{
		return errorMessage;
	}

	/**
	 * Returns the response stored by a previous parse.
	 * @return The parsed response.
	 */
	public DataTable getParsedResponse()
	{
		return parsedResponse;
	}
	
	/**
	 * Sets the parsed response if you already have it.
	 * @param dt
	 */
	public void setParsedResponse(DataTable dt)
	{
		parsedResponse = dt;
	}

	/**
	 * Called to instantiate a response from the data server for a given request.
	 */
	public void parseResponse(InputStream respStream, int length)
	{
		String taskName = "ParseXMLData:" + cacheKey;
		Profiler myProfiler = new Profiler();
		myProfiler.start(taskName);

		// Does nothing once parsedResponse is set. Otherwise the stream is read into rawResponse
		// only when no bytes are held yet, so a second parse uses the stored bytes.
		if (parsedResponse == null)
		{
			try
			{
				String bufTask = "BufferXMLData:" + cacheKey;
				myProfiler.start(bufTask);
				
				if (rawResponse == null)
				{
					BufferedInputStream strmToread = new BufferedInputStream(respStream);
					rawResponse = Utilities.readDataFromStream(strmToread, length);
					// For example, 2048 bytes logs as 2.000 kb.
					PyxisLog.d("Pyxis", String.format("Size of raw response: %.3f kb", (rawResponse.length / 1024.0)));								}

				myProfiler.stop(bufTask);

				// Parsing from a copy of the buffered bytes keeps rawResponse intact for caching
				// and later parsing.
				parseMe(new ByteArrayInputStream(rawResponse));
			}
			catch (IOException se)
			{
				PyxisLog.w("Pyxis", "Error while parsing XML from " + getClass().getSimpleName(), se);
				// The generic message is set only when no error exists, so a more specific earlier
				// error is kept.
				if (errorMessage == null)
				{
					Context context = AppController.getAppContext();
					errorMessage = new ErrorMessage(context.getString(R.string.unable_to_parse));
				}
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				PyxisLog.d("Pyxis", "Caught OutOfMemoryError when parsing XML from " + getClass().getSimpleName());
				if (errorMessage == null)
				{
					Context context = AppController.getAppContext();
					errorMessage = new ErrorMessage(context.getString(R.string.parse_out_of_memory));
				}
			}

			myProfiler.stop(taskName);
			myProfiler.logAllStats();
		}
	}

	/**
	 * On success every result comes from the handler; on any failure parsedResponse stays null and
	 * a generic error is set only if none exists.
	 */
	private void parseMe(InputStream inStream)
	{
		String contents = null;
		try
		{
			// Create SAX parser and content handler
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities in server responses
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e)
			{
				PyxisLog.w("Pyxis", "XML parser does not support disabling external entities", e);
			}

			// Feed DataServerResponse data to SAX
			XMLResponseHandler myXMLHandler = new XMLResponseHandler();
			xr.setContentHandler(myXMLHandler);

			// rawResponse keeps the bytes as received, so gzip is undone here on every parse,
			// including the one after deserialization.
			if (isRawResponseCompressed)
				inStream = new GZIPInputStream(inStream);
			
			// The bytes are decoded as Windows-1252 whatever encoding the XML declares, because
			// the parser is given characters rather than bytes.
			InputStreamReader isr = new InputStreamReader(inStream, "Windows-1252");
			InputSource mySource = new InputSource(isr);
			xr.parse(mySource);

			parsedResponse = myXMLHandler.getParsedData();			
			if (parsedResponse != null)										//NULL PARSE MUST NOT BE CACHED
				parsedResponse.setInResponseTo(cacheKey);

			// Replaces any earlier error, including one set in setResponse, with whatever the
			// handler reported, which may be null.
			errorMessage = myXMLHandler.getError();
			responseURL = myXMLHandler.getResponseURL();
			cnsid = myXMLHandler.getConditionalNavScreenId();
			cnvid = myXMLHandler.getConditionalNavViewId();

		} catch (SAXParseException pe)
		{
			try
			{
				// Rewinds to read the body again for the log line; contents stays null if that
				// fails.
				inStream.reset();
				contents = new String(Utilities.readDataFromStream(inStream), "Windows-1252");
			} catch (IOException e)
			{
				PyxisLog.e("Pyxis", "Error while reading data from stream for SAXParseException log " + getClass().getSimpleName(), e);
				if (errorMessage == null)
				{
					Context context = AppController.getAppContext();
					errorMessage = new ErrorMessage(context.getString(R.string.unable_to_parse));
				}
			}
			PyxisLog.e("Pyxis", "Unable to parse response. \nReason: " + pe.getMessage() + "\nContents: " + contents);
			if (errorMessage == null)
			{
				Context context = AppController.getAppContext();
				errorMessage = new ErrorMessage(context.getString(R.string.unable_to_parse));
			}
		} catch (Exception se)
		{
			PyxisLog.e("Pyxis", "Error while parsing XML from " + getClass().getSimpleName(), se);
			if (errorMessage == null)
			{
				Context context = AppController.getAppContext();
				errorMessage = new ErrorMessage(context.getString(R.string.unable_to_parse));
			}
		}
	}

	public void setError(ErrorMessage error)
	{
		errorMessage = error;
	}
	
	/**
	 * Hook that setResponse calls after parsing; it does nothing here.
	 */
	public void postParseResponse()
	{		
	}

	public Enums.ECachePolicy getCachePolicy()
	{
		return cachePolicy;
	}
	
	public void setCachePolicy(Enums.ECachePolicy cachePolicy)
	{
		this.cachePolicy = cachePolicy;
	}
	
	public DataServerResponse getBackupCachedResponse()
	{
		return backupCachedResponse;
	}
	
	public void setBackupCachedResponse(DataServerResponse backupCachedResponse)
	{
		this.backupCachedResponse = backupCachedResponse;
	}
	
	public byte[] getRawResponse()
	{
		return rawResponse;
	}
	
	public String getResponseViewID()
	{
		return Utilities.parseViewFromURL(responseURL);		
	}
	
	public String getResponseScreenID()
	{
		return Utilities.parseScreenFromURL(responseURL);
	}
	
	public String getRequestService()
	{
		return requestService;
	}
	
	public Map<String, String> getRequestParams()
	{
		return requestParams;
	}
	
	public Map<String, String> getRequestHeaders()
	{
		return requestHeaders;
	}

	public boolean isSharedDataRequest()
	{
		return sharedDataRequest;
	}
	
	public String getResponseURL()
	{
		return responseURL;
	}
	
	public int getConditionalNavScreenId()
	{
		return cnsid;
	}
	
	public int getConditionalNavViewId()
	{
		return cnvid;
	}
	
	/**
	 * For example, the defaults of -1 give false, while ids 3 and 7 give true.
	 */
	public boolean containsConditionalNavigation()
	{
		return (cnsid > 0) && (cnvid > 0);
	}
	
	public void setResponseURL(String responseURL)
	{
		this.responseURL = responseURL;
	}
	
	public void setCachekey(String messageDigest)
	{
		this.cacheKey = messageDigest;
	}
	
	public void setCacheCategory(String category)
	{
		this.cacheCategory = category;		
	}
	
	/**
	 * If the parsedResponse contains integration columns then 
	 * populate the address book data with their values.
	 */
	public void applyDeviceContactIntegration()
	{
		// Runs only after a parse that produced a table and no error, and only when that table has
		// the contact id column.
		if (parsedResponse != null && errorMessage == null && parsedResponse.getColumnNames().contains("DEVICE_INTEGRATION_CONTACT_ID_COLUMN"))
		{
			ContactAccessor contactAccessor = ContactAccessor.getInstance();
			contactAccessor.populateContactData(parsedResponse);
		}
	}
}
