/*
 * Checks that a pool left idle is closed and reset by a background thread, with no further call
 * into the provider, and that a later search still works. One search builds the pool against a
 * fresh in-memory directory. The test then polls the pool's closed flag until a deadline.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavifen.messaging.runtime.ldap.ExternalLdapConProvider;
import com.quavifen.messaging.runtime.ldap.beans.LdapBean;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The idle-timeout thread starts once per JVM: surefire runs each test class in its own. */
class IdleConnectionsTimeoutThreadTest {

    private final ExternalLdapConProvider provider = new UnboundIdLDAPCustomProvider();
    private TestDirectory directory;

    @BeforeEach
    void startDirectory() throws Exception {
        directory = new TestDirectory();
    }

    @AfterEach
    void stop() {
        provider.closeConnections();
        directory.server.shutDown(true);
    }

    @Test
    void anIdlePoolIsResetWithoutAnyCall() throws Exception {
        LdapBean ldapBean = directory.ldapBean("secret", 1000, directory.server.getListenPort());
        provider.doSearch(ldapBean, "(uid=jdoe)", "dc=example,dc=com", List.of("uid"), 2);
        UnboundIdLDAPConnectionPool pool = RoundRobinLdapConnectionPool.getInstance(ldapBean).getLdapConnectionPool();

        // two checks 60 s apart, after at most one more 60 s sleep
        long deadline = System.currentTimeMillis() + 150000;
        // Polling every 500 ms ends the wait soon after the close. The 150000 ms deadline is two
        // 60 s periods (120 s) plus 30 s of margin.
        while (!pool.isClosed() && System.currentTimeMillis() < deadline)
            Thread.sleep(500);

        assertTrue(pool.isClosed());
        assertNull(RoundRobinLdapConnectionPool.getLastConnPoolAccessTime());
        // A reset is not final: the next search gets its one entry again, from a pool that is
        // built anew.
        assertEquals(1, provider.doSearch(ldapBean, "(uid=jdoe)", "dc=example,dc=com", List.of("uid"), 2).size());
    }
}
