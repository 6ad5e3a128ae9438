/*
 * Checked exception whose single constructor passes a message up to Exception.
 */
package com.torbera.NY511.exceptions;

public class InvalidDatabaseException extends Exception {
	private static final long serialVersionUID = -7508032633290633875L;

	public InvalidDatabaseException( String msg ) {
		super( msg );
	}

}
