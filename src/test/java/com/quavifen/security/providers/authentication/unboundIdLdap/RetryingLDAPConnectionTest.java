/*
 * Checks that a search through RetryingLDAPConnection is repeated after failures the directory
 * returns on purpose, and that retries stop at the first success. The directory's list of
 * server-side connection IDs counts how many searches reached it.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RetryingLDAPConnectionTest {

    private TestDirectory directory;
    private RetryingLDAPConnection connection;
    private SearchRequest request;

    @BeforeEach
    void connect() throws Exception {
        directory = new TestDirectory();
        // The wrapped connection comes straight from the in-memory server, and the 2 is the retry
        // count that the assertions rely on.
        connection = new RetryingLDAPConnection(directory.server.getConnection(), 2, 10);
        request = new SearchRequest("dc=example,dc=com", SearchScope.SUB, "(uid=jdoe)");
    }

    @AfterEach
    void stop() {
        connection.getLdapConnection().close();
        directory.server.shutDown(true);
    }

    @Test
    void aSearchThatKeepsFailingIsTriedOnceAndRetriedAttemptsTimes() {
        directory.searchesToFail = Integer.MAX_VALUE;

        LDAPSearchException e = assertThrows(LDAPSearchException.class, () -> connection.search(request));
        assertEquals(ResultCode.UNAVAILABLE, e.getResultCode());
        // One try plus 2 retries gives 3 searches. With searchesToFail at Integer.MAX_VALUE all of
        // them fail, and the caller sees the UNAVAILABLE code of the last one.
        assertEquals(3, directory.searchConnectionIds.size());
    }

    @Test
    void retriesStopAtTheFirstSuccess() throws Exception {
        directory.searchesToFail = 1;

        assertEquals(1, connection.search(request).getEntryCount());
        // One failed search and one that succeeds make 2 searches, and nothing is retried after
        // the success.
        assertEquals(2, directory.searchConnectionIds.size());
    }
}
