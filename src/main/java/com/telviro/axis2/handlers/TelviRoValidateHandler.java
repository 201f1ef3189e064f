/*
 * Validates the first element of each incoming SOAP body against an XML Schema named by the
 * service's validationSchema parameter, and takes the handler's response from its
 * validationPolicyOnError parameter. invoke reads both parameters, then loads and caches the
 * compiled Schema in a static map that every handler instance shares. It then serializes the body
 * element to bytes and validates them with a fresh Validator, whose ValidationErrorHandler records
 * errors and warnings. Schema errors yield the configured response. A missing validationSchema
 * parameter, an empty body, warnings, success, and any failure while loading or serializing all
 * yield CONTINUE.
 */
package com.telviro.axis2.handlers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ResourceUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TelviRoValidateHandler extends AbstractHandler implements Handler {
	
	private static final Log log = LogFactory.getLog(TelviRoValidateHandler.class);
	/**
	 * Keyed by the raw parameter string, so each distinct path string is compiled once. All reads
	 * and writes go through synchronized (schemaMap) in invoke.
	 */
	private static final Map<String, Schema> schemaMap = new HashMap<String, Schema>();
	/**
	 * Maps the upper-cased policy names accepted in validationPolicyOnError to handler responses.
	 * It is filled once in the static block and only read afterwards.
	 */
	private static final Map<String, InvocationResponse> policyMap = new HashMap<String, InvocationResponse>();
	
	static {
		policyMap.put("ABORT", InvocationResponse.ABORT);
		policyMap.put("CONTINUE", InvocationResponse.CONTINUE);
		policyMap.put("SUSPEND", InvocationResponse.SUSPEND);
	}
	
	/**
	 * Records problems as flags instead of throwing, so non-fatal problems do not stop validation
	 * and each one is logged with the service name. invoke checks the flags after validate
	 * returns.
	 */
	private static class ValidationErrorHandler implements ErrorHandler {
		
		private final String serviceName;
		private boolean hasError;
		private boolean hasWarning;
		
		public ValidationErrorHandler(String serviceName) {
			this.serviceName = serviceName;
		}
		
		public void error(SAXParseException exception) throws SAXException {
			log.error("Error validating message for service " + this.serviceName + ": " + exception.getMessage());
			this.hasError = true;
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			log.error("Fatal error validating message for service " + this.serviceName + ": " + exception.getMessage());
			this.hasError = true;
		}

		public void warning(SAXParseException exception) throws SAXException {
			log.info("Warning validating message for service " + this.serviceName + ": " + exception.getMessage());
			this.hasWarning = true;
		}

		public boolean hasError() { return this.hasError; }
		public boolean hasWarning() { return this.hasWarning; }
		
	};
    
    public TelviRoValidateHandler() { 
    	super();
    }
       
    public InvocationResponse invoke(MessageContext messageContext) {
    	
		AxisService axisService = messageContext.getAxisService();
		String serviceName = messageContext.getAxisService().getName();
		
		Parameter schemaParameter = axisService.getParameter("validationSchema");
		if (null == schemaParameter) {
			log.error("ValidationModule engaged for service " + serviceName + " without required 'validationSchema' parameter");
			return InvocationResponse.CONTINUE;
		}

		// Defaults to ABORT. A configured value is matched case-insensitively: for example,
		// 'suspend' becomes SUSPEND, while an unknown value such as 'skip' leaves ABORT in place.
		String responseOnError = "ABORT";
		Parameter policyParameter = axisService.getParameter("validationPolicyOnError");
		if (null != policyParameter) {
			String configPolicy = (String)policyParameter.getValue();
			if (policyMap.containsKey(configPolicy.toUpperCase())) {
				responseOnError = configPolicy.toUpperCase();
			}
		}
		
		String schemaPathString = (String)schemaParameter.getValue();
		try {
			
	    	Schema schema = null;
			// The lock makes the lookup and the compile-and-store one atomic step, so concurrent
			// first requests for a path compile it once. An unsynchronized HashMap could be
			// corrupted by concurrent puts.
			synchronized (schemaMap) {
				schema = schemaMap.get(schemaPathString);
				if (null == schema) {
					// A few ways to get a Schema object, but we might as well go
					// through a SchemaFactory for this.
					SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
					// Spring's ResourceUtils accepts classpath: locations, URLs and plain file
					// paths.
					URL schemaUrl = ResourceUtils.getURL(schemaPathString);
					// The resolved URL is passed as the system id so that relative includes and imports in
					// the schema resolve against it.
					try (InputStream schemaStream = schemaUrl.openStream()) {
						schema = schemaFactory.newSchema(new StreamSource(schemaStream, schemaUrl.toExternalForm()));
					}
					schemaMap.put(schemaPathString, schema);
				}
			}
	    	
	    	OMElement documentElement = null;
	    	// Only the first element child is validated. Text or comment nodes before it are
	    	// skipped, and later sibling elements are never checked.
	    	Iterator bodyChildIterator = messageContext.getEnvelope().getBody().getChildElements();
	    	while (bodyChildIterator.hasNext()) {
	    		OMNode node = (OMNode)bodyChildIterator.next();
	    		if (node.getType() == OMNode.ELEMENT_NODE) {
	    			documentElement = (OMElement)node;
	    			break;
	    		}
	    	}
	    	
	    	if (null != documentElement) {
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		// Forces the element to be fully read from the incoming stream before it is
	    		// written to the byte buffer.
	    		documentElement.build();
	    		documentElement.serialize(baos);
	    		byte[] documentBytes = baos.toByteArray();
	    		
	    		// A new Validator is created per message because Validator instances are not
	    		// thread-safe, while the cached Schema is shared across threads.
	    		Validator validator = schema.newValidator();
	    		ValidationErrorHandler errorHandler = new ValidationErrorHandler(serviceName);
	    		validator.setErrorHandler(errorHandler);
	    		boolean validationFailed = false;
	    		try {
	    			validator.validate(new SAXSource(new InputSource(new ByteArrayInputStream(documentBytes))));
	    		}
	    		catch (SAXException e) {
	    			// Some problems surface as a thrown exception rather than only through the
	    			// error handler. Both paths count as failure and lead to the configured policy
	    			// response.
	    			log.error("Error validating message for service " + serviceName + ": " + e.getMessage());
	    			validationFailed = true;
	    		}
	    		
	    		if (validationFailed || errorHandler.hasError()) {
	    			log.error("Document text:\n" + new String(documentBytes, "UTF-8"));
	    			return policyMap.get(responseOnError);
	    		} 
	    		else {
	    			if (errorHandler.hasWarning()) {
	    				log.info("Document text:\n" + new String(documentBytes, "UTF-8"));
	    			}
	    			else {
	    				log.info("Successfully validated '" + documentElement.getLocalName() + "' body element for service " + serviceName);
	    				if (log.isDebugEnabled()) {
	    					log.debug("Document text:\n" + new String(documentBytes, "UTF-8"));
	    				}
	    			}
	    		}
	    	}
		}
		catch (Exception e) {
			// Failures in schema lookup, compilation, serialization or decoding land here, and the
			// message then passes through unvalidated with CONTINUE.
			log.error("Error in validation configuration for service " + serviceName, e);
		}

    	return InvocationResponse.CONTINUE;
    }
        
}
