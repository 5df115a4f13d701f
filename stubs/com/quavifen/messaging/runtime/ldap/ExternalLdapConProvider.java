package com.quavifen.messaging.runtime.ldap;

import com.quavifen.messaging.runtime.ldap.beans.LdapBean;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the messaging runtime's interface through which it loads an external LDAP
 * provider; the runtime itself can't be had. Only the methods that the provider overrides.
 */
public interface ExternalLdapConProvider {

    void doSearchAndAuthentication(LdapBean ldapBean, String password, String baseDN,
                                   String query, int scope);

    void doAuthentication(LdapBean ldapBean, String userDN, String password, String baseDN);

    Collection<Map<String, String[]>> doSearch(LdapBean ldapBean, String query, String baseDN,
                                               Collection<String> requiredAttributes, int scope);

    void closeConnections();
}
