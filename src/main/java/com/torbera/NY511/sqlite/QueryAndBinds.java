/*
 * Pairs an SQL query string with its string bind values, substituting an empty list for null binds
 * so getBinds never returns null.
 */
package com.torbera.NY511.sqlite;

import java.util.ArrayList;

public class QueryAndBinds {

	private final String query;
	private final ArrayList<String> binds;

	public QueryAndBinds(String query, ArrayList<String> binds) {
		this.query = query;
		// The caller's list is stored, not copied, so later changes to it show through getBinds.
		this.binds = (binds == null) ? new ArrayList<String>() : binds;
	}

	/**
	 * @return the query
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * @return the binds
	 */
	public ArrayList<String> getBinds() {
		return binds;
	}
}
