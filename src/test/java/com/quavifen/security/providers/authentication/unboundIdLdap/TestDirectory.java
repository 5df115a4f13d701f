/*
 * Runs an in-memory LDAP server for one test and lets that test steer and observe it. The object
 * is registered as the server's operation interceptor, so every search and simple bind passes
 * through the two overrides, which use fields the tests set and check. Tests build it in setup and
 * shut the server down themselves.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import com.quavifen.messaging.runtime.ldap.LdapSearchExample;
import com.quavifen.messaging.runtime.ldap.beans.LdapBean;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.InetAddress;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The directory of stubs/directory.ldif on loopback, admin cn=admin/secret. Records the server-side
 * connection of every search, and fails the next searchesToFail searches and bindsToFail binds.
 */
class TestDirectory extends InMemoryOperationInterceptor {

    /**
     * The server's request threads append to this list while the test thread reads or clears it,
     * so it is a copy-on-write list.
     */
    final List<Long> searchConnectionIds = new CopyOnWriteArrayList<Long>();
    volatile int searchesToFail = 0;
    volatile int bindsToFail = 0;
    final InMemoryDirectoryServer server;

    TestDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the system choose a free port, and tests read it back with
        // server.getListenPort().
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback",
                InetAddress.getLoopbackAddress(), 0, null));
        // The interceptor has to be in the config before the server is built from that config.
        config.addInMemoryOperationInterceptor(this);
        server = new InMemoryDirectoryServer(config);
        // The true argument clears the directory before the LDIF entries are added.
        server.importFromLDIF(true, "stubs/directory.ldif");
        server.startListening();
    }

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
        searchConnectionIds.add(request.getConnectionID());
        // This is a post-decrement. With searchesToFail at 1, the first search sees 1 > 0 and
        // fails, leaving 0, and the next one sees 0 and goes through. After that the count keeps
        // falling below zero, so no later search fails until a test sets the count again.
        if (searchesToFail-- > 0)
            throw new LDAPException(ResultCode.UNAVAILABLE, "search failed on purpose");
    }

    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        // Uses the same countdown as searches, but for simple binds.
        if (bindsToFail-- > 0)
            throw new LDAPException(ResultCode.UNAVAILABLE, "bind failed on purpose");
    }

    /** The example's resource over the given loopback ports, admin cn=admin. */
    LdapBean ldapBean(String password, long idleTimeout, int... ports) {
        StringJoiner hosts = new StringJoiner(",");
        for (int port : ports)
            hosts.add("127.0.0.1:" + port);
        return LdapSearchExample.ldapBean(hosts.toString(), "cn=admin", password, idleTimeout);
    }
}
