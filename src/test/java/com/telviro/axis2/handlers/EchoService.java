package com.telviro.axis2.handlers;

import org.apache.axiom.om.OMElement;

/**
 * The example services' class: answers with the body element it was given.
 */
public class EchoService {
	
	/**
	 * Returning it unchanged lets tests find the request body in replies.
	 */
	public OMElement echo(OMElement element) {
		return element;
	}
}
