/*
 * Tests UnboundIdLDAPCustomProvider through the ExternalLdapConProvider interface, against a fresh
 * in-memory directory for each test. It covers entry mapping, scopes, error messages, retries with
 * dead-connection replacement, concurrent searches, failover between hosts, and pool setup, reset
 * and settings. The pool is reached through static RoundRobinLdapConnectionPool methods, so each
 * test ends with closeConnections, and the next search then builds a pool against the new
 * directory.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavifen.messaging.runtime.ldap.ExternalLdapConProvider;
import com.quavifen.messaging.runtime.ldap.beans.LdapBean;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UnboundIdLDAPCustomProviderTest {

    private final ExternalLdapConProvider provider = new UnboundIdLDAPCustomProvider();
    private final List<String> attributes = Arrays.asList("uid", "cn", "mail", "ou");
    private TestDirectory directory;
    private LdapBean ldapBean;

    @BeforeEach
    void startDirectory() throws Exception {
        directory = new TestDirectory();
        ldapBean = directory.ldapBean("secret", 0, directory.server.getListenPort());
    }

    @AfterEach
    void stop() {
        provider.closeConnections();
        directory.server.shutDown(true);
    }

    private Collection<Map<String, String[]>> search(String filter, String baseDN, int scope) {
        return provider.doSearch(ldapBean, filter, baseDN, attributes, scope);
    }

    /**
     * Gathers one attribute's values from all entries into a sorted set, so the order of entries
     * and values does not matter. Every entry must carry the attribute, because Arrays.asList of a
     * null array throws NullPointerException.
     */
    private Set<String> values(Collection<Map<String, String[]>> entries, String attribute) {
        Set<String> values = new TreeSet<String>();
        for (Map<String, String[]> entry : entries)
            values.addAll(Arrays.asList(entry.get(attribute)));
        return values;
    }

    @Test
    void searchReturnsTheEntryWithAllItsValues() {
        Collection<Map<String, String[]>> entries = search("(uid=jdoe)", "dc=example,dc=com", 2);

        assertEquals(1, entries.size());
        Map<String, String[]> entry = entries.iterator().next();
        assertArrayEquals(new String[] {"John Doe"}, entry.get("cn"));
        // Both mail values come back in one array, and they are compared as sets because their
        // order is not asserted.
        assertEquals(Set.of("jdoe@example.com", "john.doe@example.com"), Set.of(entry.get("mail")));
    }

    @Test
    void searchReturnsOneMapPerEntryWithinItsScope() {
        // With a null base DN, the provider is still expected to find both people entries.
        assertEquals(Set.of("asmith", "jdoe"), values(search("(objectClass=inetOrgPerson)", null, 2), "uid"));
        // Scope 0 on ou=people returns only that entry, and scope 1 under dc=example,dc=com
        // returns children whose only ou value is people.
        assertEquals(Set.of("people"), values(search("(objectClass=*)", "ou=people,dc=example,dc=com", 0), "ou"));
        assertEquals(Set.of("people"), values(search("(objectClass=*)", "dc=example,dc=com", 1), "ou"));
        assertEquals(2, search("(objectClass=*)", "ou=people,dc=example,dc=com", 1).size());
        assertEquals(4, search("(objectClass=*)", "dc=example,dc=com", 5).size());
    }

    @Test
    void failedSearchesEndInProviderException() {
        // A malformed filter is reported with the filter appended to the message. A search with no
        // match ends in an exception, not an empty collection.
        assertEquals("Invalid Search Filter:(uid=jdoe",
                assertThrows(ProviderException.class, () -> search("(uid=jdoe", "dc=example,dc=com", 2)).getMessage());
        assertEquals("LDAP search query returned no data",
                assertThrows(ProviderException.class, () -> search("(uid=nobody)", "dc=example,dc=com", 2)).getMessage());

        // Clears the IDs of the searches above, so only the failing search and its retries are
        // counted.
        directory.searchConnectionIds.clear();
        assertEquals("Unable to execute search query",
                assertThrows(ProviderException.class, () -> search("(uid=jdoe)", "dc=missing,dc=com", 2)).getMessage());
        // one search and two retries on the same connection, which is then replaced as dead:
        // a whole round-robin cycle of searches after it never comes back to that connection
        Set<Long> failed = new TreeSet<Long>(directory.searchConnectionIds);
        // One search plus ldap.unboundId.search.retry.attempts 2 gives 3 searches, all on a single
        // connection.
        assertEquals(3, directory.searchConnectionIds.size());
        assertEquals(1, failed.size());
        directory.searchConnectionIds.clear();
        // Four searches match the maximum pool size of 4 that LdapSearchExample.ldapBean sets.
        for (int i = 0; i < 4; i++)
            search("(uid=jdoe)", "dc=example,dc=com", 2);
        assertFalse(directory.searchConnectionIds.contains(failed.iterator().next()));
    }

    @Test
    void searchesAtTheSameTimeAllSucceed() throws Exception {
        // many threads take the next round-robin connection at once, also when the index wraps
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> results = new ArrayList<Future<?>>();
        // Runs 4000 searches on 8 threads. get rethrows any task's exception wrapped in
        // ExecutionException, which fails the test.
        for (int i = 0; i < 4000; i++)
            results.add(threads.submit(() -> search("(uid=jdoe)", "dc=example,dc=com", 2)));
        for (Future<?> result : results)
            result.get();
        threads.shutdown();
    }

    @Test
    void searchFailsOverToTheNextHost() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a loopback port with, most likely,
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The unreachable port is listed first, so the entry can only come from the second host.
        ldapBean = directory.ldapBean("secret", 0, closedPort, directory.server.getListenPort());

        assertEquals(1, search("(uid=asmith)", "dc=example,dc=com", 2).size());
    }

    @Test
    void wrongCredentialsLeaveThePoolUninitializedUntilClosed() {
        ldapBean = directory.ldapBean("wrong", 0, directory.server.getListenPort());
        assertEquals("Unable to initialize unboundId LDAPConnnectionPool.",
                assertThrows(ProviderException.class, () -> search("(uid=jdoe)", "dc=example,dc=com", 2)).getMessage());
        // The good password is also expected to fail, with a message about an uninitialized pool,
        // until closeConnections resets the pool.
        ldapBean = directory.ldapBean("secret", 0, directory.server.getListenPort());
        assertTrue(assertThrows(ProviderException.class, () -> search("(uid=jdoe)", "dc=example,dc=com", 2))
                .getMessage().startsWith("LDAP Connection Pool is not initialized."));

        provider.closeConnections();
        assertEquals(1, search("(uid=jdoe)", "dc=example,dc=com", 2).size());
    }

    @Test
    void closeResetsThePoolAndTheNextSearchBuildsANewOne() {
        search("(uid=jdoe)", "dc=example,dc=com", 2);
        // The pool is kept so that, after closing, the test can check that this pool was closed
        // and not a new one.
        UnboundIdLDAPConnectionPool pool = RoundRobinLdapConnectionPool.getInstance(ldapBean).getLdapConnectionPool();

        provider.closeConnections();
        assertTrue(pool.isClosed());
        assertEquals(0, pool.getCurrentAvailableConnections());
        // A null last access time is the reset state, and the next search then builds a different
        // pool object.
        assertNull(RoundRobinLdapConnectionPool.getLastConnPoolAccessTime());

        assertEquals(1, search("(uid=jdoe)", "dc=example,dc=com", 2).size());
        assertNotSame(pool, RoundRobinLdapConnectionPool.getInstance(ldapBean).getLdapConnectionPool());
    }

    @Test
    void settingsComeFromThePropertiesFileWithDefaultsForBadValues() {
        search("(uid=jdoe)", "dc=example,dc=com", 2);
        RoundRobinLdapConnectionPool rrConnPool = RoundRobinLdapConnectionPool.getInstance(ldapBean);

        // This is the map getFixedEnvProps returns; its retry.attempts of 2 gives the three
        // searches counted in failedSearchesEndInProviderException.
        assertEquals(Map.of("ldap.unboundId.connection.timeout", "2000",
                "ldap.unboundId.connection.defaultResponse.timeout", "3000",
                "ldap.unboundId.search.request.param.timeout", "6000",
                "ldap.unboundId.search.retry.attempts", "2",
                "ldap.unboundId.search.retry.interval", "50"), rrConnPool.getFixedEnvProps());
        // The pool's wait for a free connection is expected to equal
        // ldap.unboundId.connection.timeout, which is 2000 ms.
        assertEquals(2000, rrConnPool.getLdapConnectionPool().getMaxWaitTimeMillis());
        // The provider is expected to set this system property, which is JVM-wide and stays set
        // for later tests.
        assertEquals("WARNING", System.getProperty("com.unboundid.ldap.sdk.debug.level"));
    }
}
