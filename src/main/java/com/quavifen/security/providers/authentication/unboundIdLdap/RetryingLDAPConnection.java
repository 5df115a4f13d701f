/*
 * Wraps an UnboundID LDAPConnection so that a failed search is retried a fixed number of times,
 * with a pause before each retry. search makes one attempt, then up to retryAttempts more, and
 * throws only after all of them fail.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryingLDAPConnection {

	private LDAPConnection ldapConnection = null;
	
	/**
	 * Counts retries after the first try; zero or less means a single search.
	 */
	private int retryAttempts = 0; 
	private int retryIntervalInMillis = 0;
	
    private static final Logger logger = LoggerFactory.getLogger(RetryingLDAPConnection.class);
    
	
	public RetryingLDAPConnection(LDAPConnection ldapConnection, int retryAttempts, int retryIntervalMillis) {
		
		this.ldapConnection = ldapConnection;
		
		this.retryAttempts = retryAttempts;
		
		this.retryIntervalInMillis = retryIntervalMillis;
	}

	public LDAPConnection getLdapConnection() {
		return ldapConnection;
	}


	public SearchResult search(SearchRequest searchRequest) throws LDAPSearchException {
		
		LDAPSearchException e = null;
		
		SearchResult searchResult = null;
		
		//do search first attempt
		try {
			
        	logger.error("RetryingLDAPConnection: executing search method.");

        	searchResult = ldapConnection.search(searchRequest);
			
		} catch (LDAPSearchException lse) {
			logger.error("Error executing search query.", lse);
			searchResult = null;
			e = lse;
		}
			
		
		if (searchResult == null)
		{
			// Example: retryAttempts 3 and an interval of 500 ms allow up to four searches and
			// about 1500 ms of waiting; the loop breaks on the first result.
			for(int retryAttemptNumber = 0; retryAttemptNumber < retryAttempts; retryAttemptNumber++)
			{

				try {
					Thread.sleep(retryIntervalInMillis);
				} catch (InterruptedException ie) {
					// An interrupt only cuts the current wait short; the retry still runs.
					logger.error("Thread interrupted during search retry wait:" , ie);
				}

	        	logger.error("RetryingLDAPConnection: Retrying search method.");
	        	
				try {
					
					searchResult = ldapConnection.search(searchRequest);
				}
				catch (LDAPSearchException lse) {
					logger.error("Error executing search query.", lse);
					searchResult = null;
					e = lse;					
				}
				
				if (searchResult != null) {
					break;
				}

			}
			
		}
		
		if (searchResult == null) {
			// The thrown exception wraps the last failure seen, so callers get the most recent
			// error's details.
			throw new LDAPSearchException(e);
		}
		
		return searchResult;
		
	}

}
