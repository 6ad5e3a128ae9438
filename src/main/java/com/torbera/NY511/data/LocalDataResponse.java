/*
 * Concrete DataServerResponse that adds nothing, using the inherited XML parsing and caching
 * unchanged.
 */
package com.torbera.NY511.data;

public class LocalDataResponse extends DataServerResponse 
{
	private static final long serialVersionUID = -4644891034340330429L;
}
