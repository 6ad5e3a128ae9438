// Stand-in for Android's SAXParserFactory, chosen through the system property
// javax.xml.parsers.SAXParserFactory in the build. Android's parser reports element local names,
// which data/XMLResponseHandler reads; the JVM's default parser reports them only with namespace
// processing on, so this factory is the JDK's own with namespace processing on.
package com.torbera.NY511.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory
{
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory()
	{
		jdk.setNamespaceAware(true);
	}

	/**
	 * Parsers always come out namespace-aware, since this factory's own setNamespaceAware and
	 * setValidating never reach jdk, unlike a normal SAXParserFactory.
	 */
	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
	{
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		return jdk.getFeature(name);
	}
}
