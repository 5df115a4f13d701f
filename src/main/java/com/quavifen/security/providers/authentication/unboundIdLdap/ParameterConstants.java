/*
 * Holds the configuration property keys for the UnboundID LDAP provider as package-private
 * constants, so code in this package reads each setting by one shared name.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

public class ParameterConstants {
	
	
	// name of connection timeout property for ldap operations
	static final String UNBOUNDID_CONN_TIMEOUT_PROP_NAME 						= "ldap.unboundId.connection.timeout";
	// name of default response timeout property for ldap connections
	static final String UNBOUNDID_CONN_DEFAULT_RESPONSE_TIMEOUT_PROP_NAME 		= "ldap.unboundId.connection.defaultResponse.timeout";
	
	/**
	 * Keys for turning on the UnboundID SDK debug output and choosing its level and types.
	 */
	static final String UNBOUNDID_SDK_DEBUG_ENABLED_PROP_NAME 					= "ldap.unboundId.sdk.debug.enabled";
	static final String UNBOUNDID_SDK_DEBUG_LEVEL_PROP_NAME 					= "ldap.unboundId.sdk.debug.level";
	static final String UNBOUNDID_SDK_DEBUG_TYPES_PROP_NAME						= "ldap.unboundId.sdk.debug.types";
	
	/**
	 * Keys for how many times a failed search is retried and how long to wait between tries.
	 */
	static final String UNBOUNDID_SEARCH_RETRY_ATTEMPTS_PROP_NAME				= "ldap.unboundId.search.retry.attempts";
	static final String UNBOUNDID_SEARCH_RETRY_INTERVAL_PROP_NAME				= "ldap.unboundId.search.retry.interval";
	
	static final String UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME		= "ldap.unboundId.search.request.param.timeout";
	
}
