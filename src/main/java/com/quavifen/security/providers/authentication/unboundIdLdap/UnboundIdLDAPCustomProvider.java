/*
 * Runs LDAP searches through a round-robin connection pool and turns each returned entry into a
 * map from attribute name to string values. doSearch picks the pool for the given LdapBean, builds
 * a search request whose timeout comes from the pool's fixed properties, runs it on a pooled
 * connection, and releases that connection normally or as dead on a search failure. The two
 * authentication entry points throw UnsupportedOperationException, and closeConnections resets the
 * shared pool.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import static com.quavifen.security.providers.authentication.unboundIdLdap.ParameterConstants.UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME;

import com.quavifen.messaging.runtime.ldap.ExternalLdapConProvider;
import com.quavifen.messaging.runtime.ldap.beans.LdapBean;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnboundIdLDAPCustomProvider implements ExternalLdapConProvider {

    private static final Logger logger = LoggerFactory.getLogger(UnboundIdLDAPCustomProvider.class);

    public UnboundIdLDAPCustomProvider() {
    }


    @Override
    public void doSearchAndAuthentication(LdapBean ldapBean, String password, String baseDN,
                                          String query, int scope) {
        throw new UnsupportedOperationException("doSearchAndAuthentication method" +
                " not supported by UnboundIdLDAPProvider");
    }

    @Override
    public void doAuthentication(LdapBean ldapBean, String userDN,
                                 String password, String baseDN) {
        throw new UnsupportedOperationException("doAuthentication method" +
                " not supported by UnboundIdLDAPProvider");
    }


    /**
     * Returns one map per matching entry; throws ProviderException when the pool is missing, the
     * filter is invalid, the search fails, or no entries match. A null baseDN becomes the empty
     * DN.
     */
    @Override
    public Collection<Map<String, String[]>> doSearch(LdapBean ldapBean, String query,
                                                      String baseDN, Collection<String> requiredAttributes,
                                                      int scope) {


        if(baseDN == null)
            baseDN = "";
        // These names become the requested attributes of the search, so only they come back in
        // each entry.
        String attributeNames[] = requiredAttributes.toArray(new String[0]);

        // Get the Round Robin connection pool.
        RoundRobinLdapConnectionPool rrConnPool = RoundRobinLdapConnectionPool.getInstance(ldapBean);
		if (rrConnPool == null) {
			throw new ProviderException(
					"LDAP Connection Pool is not initialized." +
                    " Check LDAP user credentials mentioned in the LDAP resource.");
		}

        // Construct the search request.
        Map<String, String> fixedEnvProps = rrConnPool.getFixedEnvProps();
        String strSearchTimeout = fixedEnvProps.get(
                UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME);
        // The property is read as milliseconds; a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        int searchTimeout = Integer.parseInt(strSearchTimeout);
        SearchRequest searchRequest = constructUnboundIdSearchRequest(baseDN, query, scope,
        		searchTimeout, attributeNames);
        Collection<Map<String, String[]>> resultAttributes = new ArrayList<Map<String, String[]>>(requiredAttributes.size());

 
        RetryingLDAPConnection ldapConnection = null;
        SearchResult searchResult = null;
        List<SearchResultEntry> searchEntriesList = null;
		try {
			// Get the LDAPConnection object in round-robbin fashion.
			ldapConnection = rrConnPool.getConnectionFromPoolInRoundRobinFashion();

			// Execute the search request.
			searchResult = ldapConnection.search(searchRequest);

			if(searchResult != null) {
				searchEntriesList = searchResult.getSearchEntries();
				if(searchEntriesList != null) {
					Iterator<SearchResultEntry> itrSearchEntries = searchEntriesList.iterator();
					while(itrSearchEntries.hasNext()) {
						SearchResultEntry searchResultEntry = itrSearchEntries.next();
						Map<String, String[]> searchResultMap = new HashMap<String, String[]>();
						Collection<Attribute> attributes = searchResultEntry.getAttributes();
						if(attributes != null) {
							Iterator<Attribute> itrAttributes = attributes.iterator();
							while(itrAttributes.hasNext()) {
								Attribute attribute = itrAttributes.next();
								String attribName = attribute.getBaseName();
								// Every attribute is taken as Other, so values stay the strings
								// the server returned.
								AttributeDataType dataType = AttributeDataType.Other;
								// add merges with values already stored under the same base name,
								// so cn;lang-en and cn both land under cn.
								add(attribName, getAttributeValues(attribute, dataType), searchResultMap);
							}
						}
						resultAttributes.add(searchResultMap);
					}
				}
			}

			// Release the LDAPConnection back to the pool.
			rrConnPool.releaseConnection(ldapConnection);
		} catch (LDAPSearchException e) {
			// A failed search hands the connection back as dead so the pool closes it and may
			// replace it.
			if(ldapConnection != null)
				rrConnPool.releaseDeadConnection(ldapConnection);
			logger.error("Unable to execute search query:" + 
					"message:" + e.getMessage(), e);
			throw new ProviderException("Unable to execute search query", e);
		} 


		// An empty match set is reported as an error rather than returned as an empty collection.
		if(resultAttributes == null || searchEntriesList == null || searchEntriesList.isEmpty()) {
			throw new ProviderException("LDAP search query returned no data");
		}else{
			logger.error("UnboundIdLDAPCustomProvider:doSearch: resultAttributes is :{}", resultAttributes);
			return resultAttributes;
		}
    }

    @Override
    public void closeConnections() {

    	RoundRobinLdapConnectionPool.resetConnectionPool();
    }

    /**
     * Puts the new values first and the ones already stored after them, so cn holding [a] plus [b]
     * becomes [b, a]. toArray(new String[0]) needs every element to be a String, which holds while
     * values come from getValues with the Other type.
     */
    private void add(String attribName, List<Object> values, Map<String, String[]> map) {

        String[] attrib = map.get(attribName);
        if (attrib != null) {
            for(int i = 0; i < attrib.length; i++)
                values.add(attrib[i]);
        }
        String[] arrValues = values.toArray(new String[0]);
        map.put(attribName, arrValues);
    }

    /**
     * Copies the attribute's string values through the type conversion, returning an empty list
     * when getValues gives null.
     */
    private List<Object> getAttributeValues(Attribute attribute, AttributeDataType dataType) {

        int noOfAttributeValues = attribute.size();
        List<Object> values = new ArrayList<Object>(noOfAttributeValues);
        String attrName = attribute.getBaseName();
        String[] allValues = attribute.getValues();
        if (allValues != null) {
            Object oValue = null;
            for (String value : allValues ) {
              logger.error("Attribute Name : " + attrName + " value : " + value);
              oValue = convertToAppropriateDataType(value, dataType);
              values.add(oValue);
            }
            return values;
        }
        return values;
    }

    /**
     * Boolean and Integer parse the string form, Other returns the value unchanged, and
     * NotResolved falls through to null.
     */
    private Object convertToAppropriateDataType(Object value, AttributeDataType dataType) {

        switch (dataType) {
            case Boolean:
                return Boolean.parseBoolean(value.toString());
            case Integer:
                return Integer.parseInt(value.toString());
            case Other:
                return value;
        }
        return null;
    }

	/**
	 * Scope 0 maps to BASE, 1 to ONE, and any other value to SUB.
	 */
	private SearchRequest constructUnboundIdSearchRequest(
			String baseDN, String strQuery, int intSearchScope, int intSearchTimeout, 
			String[] attributeNames) {
		SearchScope searchScope = null;
		if(intSearchScope == 0)
			searchScope = SearchScope.BASE;
		else if(intSearchScope == 1)
			searchScope = SearchScope.ONE;
		else
			searchScope = SearchScope.SUB;

		Filter searchFilter = null;
		try {
			// A filter that does not parse is logged and rethrown as ProviderException.
			searchFilter = Filter.create(strQuery);
		} catch (LDAPException e) {
			logger.error("Invalid Search Filter:" + strQuery, e);
			throw new ProviderException("Invalid Search Filter:" + strQuery);
		}
		// Aliases are never dereferenced during the search.
		DereferencePolicy dereferencePolicy = DereferencePolicy.NEVER;
		// No size limit, so every matching entry comes back.
		int sizeLimit = 0;
		// typesOnly false asks for values, not only attribute names. A timeout of 2500 ms becomes
		// (2500 + 999) / 1000 = 3 seconds on the server, and 0 stays 0, meaning no server-side
		// limit.
		boolean typesOnly = false;
		// The server-side time limit is in seconds, so the millisecond timeout is rounded up to them.
		SearchRequest searchRequest = new SearchRequest(baseDN, searchScope, 
				dereferencePolicy, sizeLimit, (intSearchTimeout + 999) / 1000, typesOnly, searchFilter, attributeNames);
		// The same millisecond value serves as the client response timeout.
		searchRequest.setResponseTimeoutMillis(intSearchTimeout);
		logger.error("UnboundIdLDAPCustomProvider:constructUnboundIdSearchRequest: searchRequest is :{}", searchRequest);
		return searchRequest;		
	}	

    /**
     * Selects how convertToAppropriateDataType converts values; doSearch passes only Other.
     */
    enum AttributeDataType {Boolean, Integer, Other, NotResolved};
}
