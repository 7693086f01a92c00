/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.belnovia.client;

public class WikidException extends Exception {
	
	public WikidException(String msg){
		super(msg);
	}
	
	public static void WikidException(byte code){
	}
}
