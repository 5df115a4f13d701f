/*
 * Keeps one process-wide LDAP connection pool and hands out its connections in turn, so work is
 * spread over the pooled connections instead of going to whichever one the pool offers first.
 * getInstance builds the pool once under a class lock. Construction reads timeouts and retry
 * settings from a class-path properties file, connects to one host or a failover set of hosts with
 * the admin bind, then borrows and returns each pooled connection once to record its id in a
 * vector. Each checkout advances a shared atomic index over that vector and keeps drawing from the
 * pool until the connection with the chosen id appears, then wraps it in a RetryingLDAPConnection
 * that callers give back through releaseConnection or releaseDeadConnection. All of this state is
 * static and is cleared together by resetConnectionPool.
 */
package com.quavifen.security.providers.authentication.unboundIdLdap;

import static com.quavifen.security.providers.authentication.unboundIdLdap.ParameterConstants.*;

import com.quavifen.messaging.runtime.ldap.beans.LdapAdminBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapConnectionBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapConnectionPoolBean;
import com.quavifen.messaging.runtime.ldap.beans.LdapHostBean;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;

import java.io.InputStream;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoundRobinLdapConnectionPool {

	/**
	 * Singleton instance, assigned only after the constructor returns; volatile so the unlocked
	 * first read in getInstance sees a fully built pool.
	 */
	private static volatile RoundRobinLdapConnectionPool rrConnPool = null;

	/**
	 * Set only when every creation attempt in the constructor fails; while it is true, getInstance
	 * returns null without trying again until resetConnectionPool clears it.
	 */
	private static volatile boolean connectionPoolInitializationFailed = false;

	/**
	 * Refreshed on every getInstance, checkout and release, and read through
	 * getLastConnPoolAccessTime.
	 */
	private static volatile Date lastConnPoolAccessTime = null;

	/**
	 * Connection ids collected at construction, one per slot; its size equals
	 * maxAvailableConnsInPool, which bounds the round-robin index.
	 */
	private static volatile Vector<Long> roundRobinConnectionIdsVector = null;
	private static AtomicInteger roundRobinConnectionIdsIndex = null;
	/**
	 * Divisor for the index wrap and base of the 2 × size checkout cap; it is 0 before
	 * construction and after a reset.
	 */
	private static volatile int maxAvailableConnsInPool = 0;
	/**
	 * Started only while this field is null; resetConnectionPool leaves it set, so a pool rebuilt
	 * after a reset keeps the thread already running, with the idle timeout it was first given.
	 */
	private static volatile Thread idleConnectionTimeoutThread = null;

	private static final Logger logger = LoggerFactory.getLogger(RoundRobinLdapConnectionPool.class);

	/**
	 * Double-checked creation: the unlocked read avoids locking once the pool exists, and the
	 * second read under the class lock stops two threads from each building a pool. A
	 * ProviderException from the constructor reaches the caller and leaves rrConnPool null; once
	 * the failure flag is set, null is returned.
	 */
	public static RoundRobinLdapConnectionPool getInstance(LdapBean ldapBean) {

		RoundRobinLdapConnectionPool result = rrConnPool;
		boolean localConnPoolInitializationFailed = connectionPoolInitializationFailed;

		/**
		 * If connectionPool is not initialized before and not failed before to
		 * initialize, then its time to go for initialization
		 */
		if (result == null && !localConnPoolInitializationFailed) {
			synchronized (RoundRobinLdapConnectionPool.class) {
				result = rrConnPool;
				if (result == null) {

					rrConnPool = result = new RoundRobinLdapConnectionPool(ldapBean);
				}
			}
		}
		// Stamped even when null is returned, so a lookup that yields no pool still counts as pool
		// access.
		lastConnPoolAccessTime = new Date();
		logger.error("RoundRobinLdapConnectionPool:getInstance: lastConnPoolAccessTime: " + lastConnPoolAccessTime);
		return result;
	}

	public static Date getLastConnPoolAccessTime() {
		return lastConnPoolAccessTime;

	}

	/**
	 * Closes the current pool and clears the static state so the next getInstance builds from
	 * scratch; being static synchronized, it holds the same class monitor as the creation block in
	 * getInstance, so the two cannot interleave.
	 */
	public synchronized static void resetConnectionPool() {
		if (rrConnPool != null) {
			UnboundIdLDAPConnectionPool ldapConnectionPool = rrConnPool.getLdapConnectionPool();
			int maxAvailableConnections = ldapConnectionPool.getMaximumAvailableConnections();
			logger.error(new StringBuilder(
					"RoundRobinLdapConnectionPool: Closing Connections: maxAvailableConnections:")
							.append(maxAvailableConnections).toString());
			ldapConnectionPool.close();

		}
		rrConnPool = null;
		connectionPoolInitializationFailed = false;
		lastConnPoolAccessTime = null;
		roundRobinConnectionIdsVector = null;
		roundRobinConnectionIdsIndex = null;
		maxAvailableConnsInPool = 0;

	}

	// ************** Env Props************
	private Hashtable<String, String> fixedEnvProps;

	/**
	 * Returns the live table, not a copy; after construction it holds all five integer settings,
	 * with defaults filled in.
	 */
	public Map<String, String> getFixedEnvProps() {
		return fixedEnvProps;
	}

	/**
	 * Assigned once in the constructor after creation succeeds; closed by resetConnectionPool or
	 * finalize.
	 */
	private UnboundIdLDAPConnectionPool ldapConnectionPool = null;

	// Retry attempts and retry interval, used while initializing the pool and
	// passed on to each RetryingLDAPConnection
	private int retryAttempts = 0;
	private int retryInterval = 0;

	/**
	 * Steps run in a fixed order: settings first, because every later step parses values from
	 * fixedEnvProps; then the server set and bind request, the pool with retries, the id vector
	 * and finally the idle thread. Each failure path throws ProviderException, which getInstance
	 * passes on.
	 */
	private RoundRobinLdapConnectionPool(LdapBean ldapBean) {

		fixedEnvProps = new Hashtable<String, String>();

		populateFixedEnvPropsAndSetSystemProps();

		String strRetryAttempts = fixedEnvProps.get(UNBOUNDID_SEARCH_RETRY_ATTEMPTS_PROP_NAME);
		// Cannot fail on bad configuration, since populateFixedEnvPropsAndSetSystemProps stores
		// only values that parsed as int, or a default.
		retryAttempts = Integer.parseInt(strRetryAttempts);

		String strRetryInterval = fixedEnvProps.get(UNBOUNDID_SEARCH_RETRY_INTERVAL_PROP_NAME);
		retryInterval = Integer.parseInt(strRetryInterval);

		String strConnectionTimeout = fixedEnvProps.get(UNBOUNDID_CONN_TIMEOUT_PROP_NAME);
		long connTimeout = Long.parseLong(strConnectionTimeout);

		// Initialize the server set based on environment properties
		ServerSet serverSet = createServerSet(ldapBean);

		// Initialize the bind request from the admin credentials
		BindRequest bindRequest = createBindRequest(ldapBean);

		LdapConnectionPoolBean connPoolBean = ldapBean.getConnectPool();

		int initialConns = connPoolBean.getInitSize();
		int maxConns = connPoolBean.getMaxSize();

		long idleConnectionTimeout = connPoolBean.getTimeout();
		logger.error(new StringBuilder("Intializing the RoundRobinLdapConnectionPool:initialConnections=")
				.append(initialConns).append(",maxConnections=").append(maxConns).append(",connTimeout=")
				.append(connTimeout).append(",idleConnectionTimeout=").append(idleConnectionTimeout)
				.append(",strRetryAttempts=").append(strRetryAttempts).append(",strRetryInterval=")
				.append(strRetryInterval).toString());

		/**
		 * Creating connection pool
		 */
		UnboundIdLDAPConnectionPool localLdapConnectionPool = null;
		try {
			localLdapConnectionPool = new UnboundIdLDAPConnectionPool(serverSet, bindRequest,

					initialConns, maxConns);
		} catch (LDAPException e) {

			logger.error("Unable to initialize unboundId LDAPConnnectionPool", e);
		}
		/**
		 * Retry if couldn't initialize ldapConnectionPool based on retryAttempts
		 * specified.
		 */
		if (localLdapConnectionPool == null) {
			// With the defaults of 1 attempt and 800 ms this makes two creation tries in all,
			// separated by one 800 ms sleep; with 0 attempts the loop is skipped and the first
			// failure is final.
			int i = 0;
			while (i < retryAttempts) {

				try {
					Thread.sleep(retryInterval);

				} catch (InterruptedException e) {
					// An interrupt only cuts the wait short; the loop goes on to the next creation
					// try.
					logger.error(e.getMessage(), e);
				}
				try {
					localLdapConnectionPool = new UnboundIdLDAPConnectionPool(serverSet, bindRequest,

							initialConns, maxConns);
				} catch (LDAPException e) {

					logger.error("Unable to initialize unboundId LDAPConnnectionPool", e);
				}
				/**
				 * If connectionPool initialized successfully, then break from
				 * the retry while-loop.
				 */
				if (localLdapConnectionPool != null) {
					break;
				}
				i++;
			}
		}
		if (localLdapConnectionPool == null) {
			// Recorded before throwing, so later getInstance calls return null instead of
			// repeating the slow retry cycle.
			connectionPoolInitializationFailed = true;
			throw new ProviderException("Unable to initialize unboundId LDAPConnnectionPool.");
		} else {
			/**
			 * Even if one time connectionPool initialized successfully, set the
			 * connTimeout as maxWaitTimeout
			 */
			localLdapConnectionPool.setMaxWaitTimeMillis(connTimeout);
		}
		/**
		 * If ldapConnectionPool initialized successfully, then intialize the
		 * roundRobinConnectionIdsVector & roundRobinConnectionIdsIndex from the
		 * available connections from pool.
		 */

		ldapConnectionPool = localLdapConnectionPool;

		// The shared index and vector are replaced only after the pool exists, so a failed
		// creation never touches them.
		roundRobinConnectionIdsIndex = new AtomicInteger();

		roundRobinConnectionIdsVector = new Vector<Long>(ldapConnectionPool.getMaximumAvailableConnections());
		maxAvailableConnsInPool = ldapConnectionPool.getMaximumAvailableConnections();
		// Initialized vector of ConnectionIds based on
		// available connections in the pool
		try {

			int i = 0;
			// Borrowing and releasing one connection at a time records the ids in the order the
			// pool hands them out; the vector length matches maxAvailableConnsInPool, the range
			// the round-robin index covers.
			while (i < maxAvailableConnsInPool) {

				LDAPConnection localLdapConnection = ldapConnectionPool.getConnection();
				long connectionId = localLdapConnection.getConnectionID();

				roundRobinConnectionIdsVector.add(Long.valueOf(connectionId));
				ldapConnectionPool.releaseConnection(localLdapConnection);
				i++;

			}

		} catch (LDAPException e) {

			// Any failure while collecting ids closes the new pool and aborts construction. The
			// connectionPoolInitializationFailed flag is not set on this path.
			ldapConnectionPool.close();
			throw new ProviderException("No valid connecitons in the connectionPool while initializing rrConnIdsVector.",
					e);
		}

		// The thread is created only while the static field is null, and its timeout comes from
		// the first pool that reaches this point.
		if (idleConnectionTimeoutThread == null) {
			IdleConnectionsTimeoutThread idleConnsRunnableObject = new IdleConnectionsTimeoutThread(
					idleConnectionTimeout);

			idleConnectionTimeoutThread = new Thread(idleConnsRunnableObject, "IdleConnectionsTimeoutThread");
			idleConnectionTimeoutThread.start();
		}
	}

	/**
	 * One setting, 5000 ms by default, sets the connect timeout here and, in the constructor, the
	 * wait for a free pooled connection; the response timeout caps each operation. Synchronous
	 * mode is switched on for every connection built from these options.
	 */
	private LDAPConnectionOptions createLDAPConnectionOptions(LdapBean ldapBean) {
		LDAPConnectionOptions connOptions = new LDAPConnectionOptions();
		connOptions.setUseSynchronousMode(true);
		String strConnectionTimeout = fixedEnvProps.get(UNBOUNDID_CONN_TIMEOUT_PROP_NAME);
		int connectionTimeout = Integer.parseInt(strConnectionTimeout);

		connOptions.setConnectTimeoutMillis(connectionTimeout);

		String defaultResponseTimeout = fixedEnvProps.get(UNBOUNDID_CONN_DEFAULT_RESPONSE_TIMEOUT_PROP_NAME);

		connOptions.setResponseTimeoutMillis(Long.parseLong(defaultResponseTimeout));

		return connOptions;
	}

	/**
	 * Builds the simple bind from the admin DN and password, which the constructor hands to the
	 * pool together with the server set.
	 */
	private BindRequest createBindRequest(LdapBean ldapBean) {

		LdapAdminBean adminBean = ldapBean.getAdmin();
		String adminDN = adminBean.getAdminDN();
		String adminPassword = adminBean.getPassword();

		return new SimpleBindRequest(adminDN, adminPassword);
	}

	/**
	 * Creates a single server set for exactly one configured host, otherwise a
	 * failover server set over all configured hosts (null if there are none).
	 */
	private ServerSet createServerSet(LdapBean ldapBean) {
		ServerSet serverSet = null;
		LDAPConnectionOptions connOptions = createLDAPConnectionOptions(ldapBean);

		LdapConnectionBean ldapConnBean = ldapBean.getConnection();
		Collection<LdapHostBean> serverHosts = ldapConnBean.getHosts();

		// With one host there is nothing to fail over to, so a plain SingleServerSet is returned.
		if (serverHosts.size() == 1) {
			Iterator<LdapHostBean> itrLdapHostBean = serverHosts.iterator();
			LdapHostBean serverHost = itrLdapHostBean.next();
			String address = serverHost.getHostName();
			int portNumber = serverHost.getPort();

			serverSet = new SingleServerSet(address, portNumber, connOptions);
			return serverSet;

		}
		List<ServerSet> listOfSingleServerSets = new ArrayList<ServerSet>();

		Iterator<LdapHostBean> itrLdapHostBean = serverHosts.iterator();
		while (itrLdapHostBean.hasNext()) {
			LdapHostBean serverHost = itrLdapHostBean.next();

			String address = serverHost.getHostName();
			int portNumber = serverHost.getPort();
			SingleServerSet singleServerSet = new SingleServerSet(address, portNumber, connOptions);

			listOfSingleServerSets.add(singleServerSet);

		}
		if (!listOfSingleServerSets.isEmpty()) {

			FailoverServerSet failoverServerSet = new FailoverServerSet(listOfSingleServerSets);
			// Reordering makes later connections try first the server that last succeeded, rather
			// than always starting with the first configured host.
			failoverServerSet.setReOrderOnFailover(true);
			serverSet = failoverServerSet;
		}

		return serverSet;
	}

	/**
	 * Closes the pool if this instance is garbage collected while the pool is still open;
	 * resetConnectionPool usually closes it first, which the isClosed check allows for.
	 */
	@Override
	protected void finalize()

			throws Throwable {
		UnboundIdLDAPConnectionPool ldapConnectionPool = this.ldapConnectionPool;
		if ((ldapConnectionPool != null) && (!ldapConnectionPool.isClosed())) {
			ldapConnectionPool.close();
		}
	}

	/**
	 * Checkout path: choose the next id in turn, pull that connection out of the pool, stamp the
	 * access time, then wrap it with this pool's retry settings. The wrapped connection stays
	 * checked out until it is passed to releaseConnection or releaseDeadConnection.
	 */
	public RetryingLDAPConnection getConnectionFromPoolInRoundRobinFashion() {

		long connectionIdForRoundRobin = getNextConnectionIdFromRoundRobinVector(maxAvailableConnsInPool);
		LDAPConnection result = getConnectionFromPoolForRoundRobinConnectionId(maxAvailableConnsInPool, connectionIdForRoundRobin);

		logger.error(new StringBuilder("Got a connection from pool for the connectionId:")
				.append(result.getConnectionID()).toString());
		lastConnPoolAccessTime = new Date();
		logger.error("getConnectionFromPoolInRoundRobinFashion: lastConnPoolAccessTime: " + lastConnPoolAccessTime);
		return new RetryingLDAPConnection(result, retryAttempts, retryInterval);
	}

	/**
	 * Gets the connection from pool for passed connection id and returns the
	 * connection
	 * 
	 * @param maxAvailableConnsInPool
	 * @param connectionIdForRoundRobin
	 * @return a connection from the pool for the passed connection id
	 */
	private LDAPConnection getConnectionFromPoolForRoundRobinConnectionId(int maxAvailableConnsInPool,
			long connectionIdForRoundRobin) {

		LDAPConnection result = null;
		int numberOfAttempts = 0;
		// Connections with other ids go straight back to the pool, so the loop rotates through the
		// pool until the wanted id appears. The cap ends the search: with 4 connections the ninth
		// checkout is returned even if its id does not match, so the caller may get a different
		// connection than the one chosen.
		while (true) {
			try {

				result = ldapConnectionPool.getConnection();
			} catch (LDAPException e) {
				logger.error("Unable to get connection from pool.", e);
				throw new ProviderException("Unable to get connection pool.", e);
			}
			numberOfAttempts++;
			if ((result.getConnectionID() == connectionIdForRoundRobin)

					|| numberOfAttempts > 2 * maxAvailableConnsInPool) {

				break;
			}
			// Releasing before the next getConnection keeps this loop holding at most one
			// connection at a time.
			ldapConnectionPool.releaseConnection(result);

		}

		if (result == null) {

			throw new ProviderException(new StringBuilder(
					"Connection Pool Round Robin function not able to get connection from pool: NumberOfAttempts:")
							.append(numberOfAttempts).toString());
		}
		return result;
	}

	/**
	 * Gets the next connection id based on round robin it of list of
	 * roundRobinConnectionIdsVector
	 * 
	 * @param maxAvailableConnsInPool
	 * @return long type of Connectionid from roundRobinConnectionIdsVector
	 */

	private long getNextConnectionIdFromRoundRobinVector(int maxAvailableConnsInPool) {

		// Takes the shared index and moves it on in one atomic step, wrapping back to 0 at the pool
		// size. With 4 connections, reads touch vector slots 0 to 3 and then start over, even when
		// callers run at the same time.
		int rrConnIdsIndex = roundRobinConnectionIdsIndex
				.getAndUpdate(index -> (index + 1) % maxAvailableConnsInPool);
		long connectionId = roundRobinConnectionIdsVector.get(rrConnIdsIndex).longValue();

		logger.error(new StringBuilder("ConnectionPool RoundRobin Index:").append(rrConnIdsIndex)
				.append(",ConnectionId:").append(connectionId).toString());
		return connectionId;
	}

	/**
	 * Returns the underlying connection to the pool for reuse and counts as pool access for
	 * getLastConnPoolAccessTime.
	 */
	public void releaseConnection(RetryingLDAPConnection retryingLDAPConnection) {

		LDAPConnection ldapConnection = retryingLDAPConnection.getLdapConnection();
		logger.error(new StringBuilder("Releasing connection back to pool:connectionId:")
				.append(ldapConnection.getConnectionID()).toString());
		ldapConnectionPool.releaseConnection(ldapConnection);
		lastConnPoolAccessTime = new Date();
		logger.error("releaseConnection: lastConnPoolAccessTime: " + lastConnPoolAccessTime);

	}

	/**
	 * For a connection that failed, this uses the pool's dead-connection path instead of normal
	 * release. If the pool replaces it, the new connection's id is absent from
	 * roundRobinConnectionIdsVector, and checkouts choosing the old id run to the 2 × size cap.
	 */
	public void releaseDeadConnection(RetryingLDAPConnection retryingLDAPConnection) {

		LDAPConnection ldapConnection = retryingLDAPConnection.getLdapConnection();
		logger.error(new StringBuilder("Releasing a dead connection back to pool:connectionId:")
				.append(ldapConnection.getConnectionID()).toString());
		ldapConnectionPool.releaseDeadConnection(ldapConnection);
		lastConnPoolAccessTime = new Date();
		logger.error("releaseDeadConnection: lastConnPoolAccessTime: " + lastConnPoolAccessTime);
	}

	public UnboundIdLDAPConnectionPool getLdapConnectionPool() {
		return ldapConnectionPool;

	}

	/**
	 * Loads the fixed env properties of this class (with defaults for missing
	 * or non-integer values) and sets the system properties of the unboundid
	 * sdk.
	 */
	private void populateFixedEnvPropsAndSetSystemProps() {
		// A missing or unreadable file yields no values, and then every setting falls back to its
		// default.
		Properties messagingProps = loadMessagingConfig();
		// checkIfValueIsInteger turns values it cannot parse into null, and the branches below
		// replace null with the default; a retry interval of "fast", for example, ends up as 800.
		String ldapConnectionTimeout = checkIfValueIsInteger(UNBOUNDID_CONN_TIMEOUT_PROP_NAME,
				getPropertyValueFromMessagingConf(messagingProps, UNBOUNDID_CONN_TIMEOUT_PROP_NAME));
		String ldapDefaultResponseTimeout = checkIfValueIsInteger(
				UNBOUNDID_CONN_DEFAULT_RESPONSE_TIMEOUT_PROP_NAME, getPropertyValueFromMessagingConf(messagingProps,
						UNBOUNDID_CONN_DEFAULT_RESPONSE_TIMEOUT_PROP_NAME));
		String ldapSearchRequestParamTimeout = checkIfValueIsInteger(UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME,
				getPropertyValueFromMessagingConf(messagingProps, UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME));
		/**
		 * Number of retry attempts
		 */
		String retryAttempts = checkIfValueIsInteger(UNBOUNDID_SEARCH_RETRY_ATTEMPTS_PROP_NAME,
				getPropertyValueFromMessagingConf(messagingProps, UNBOUNDID_SEARCH_RETRY_ATTEMPTS_PROP_NAME));
		/**
		 * Time to wait before the next retry attempt
		 **/

		String retryInterval = checkIfValueIsInteger(UNBOUNDID_SEARCH_RETRY_INTERVAL_PROP_NAME,
				getPropertyValueFromMessagingConf(messagingProps, UNBOUNDID_SEARCH_RETRY_INTERVAL_PROP_NAME));

		// Defaults: 5000 ms connect timeout, 5000 ms response timeout, 6000 for the search request
		// timeout, 1 retry attempt and 800 ms between retries.
		if (ldapConnectionTimeout != null) {
			fixedEnvProps.put(UNBOUNDID_CONN_TIMEOUT_PROP_NAME, ldapConnectionTimeout);
		} else {
			fixedEnvProps.put(UNBOUNDID_CONN_TIMEOUT_PROP_NAME, "5000");
		}
		if (ldapDefaultResponseTimeout != null) {
			fixedEnvProps.put(UNBOUNDID_CONN_DEFAULT_RESPONSE_TIMEOUT_PROP_NAME, ldapDefaultResponseTimeout);
		} else {
			fixedEnvProps.put(UNBOUNDID_CONN_DEFAULT_RESPONSE_TIMEOUT_PROP_NAME, "5000");
		}
		if (ldapSearchRequestParamTimeout != null) {
			fixedEnvProps.put(UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME, ldapSearchRequestParamTimeout);
		} else {
			fixedEnvProps.put(UNBOUNDID_SEARCH_REQUEST_PARAM_TIMEOUT_PROP_NAME, "6000");
		}
		if (retryAttempts != null) {
			fixedEnvProps.put(UNBOUNDID_SEARCH_RETRY_ATTEMPTS_PROP_NAME, retryAttempts);
		} else {
			fixedEnvProps.put(UNBOUNDID_SEARCH_RETRY_ATTEMPTS_PROP_NAME, "1");

		}
		if (retryInterval != null) {
			fixedEnvProps.put(UNBOUNDID_SEARCH_RETRY_INTERVAL_PROP_NAME, retryInterval);
		} else {
			fixedEnvProps.put(UNBOUNDID_SEARCH_RETRY_INTERVAL_PROP_NAME, "800");

		}
		/**
		 * Set System Properties
		 */

		String sdkDebugEnabled = getPropertyValueFromMessagingConf(messagingProps,
				UNBOUNDID_SDK_DEBUG_ENABLED_PROP_NAME);
		String sdkDebugLevel = getPropertyValueFromMessagingConf(messagingProps, UNBOUNDID_SDK_DEBUG_LEVEL_PROP_NAME);
		String sdkDebugTypes = getPropertyValueFromMessagingConf(messagingProps, UNBOUNDID_SDK_DEBUG_TYPES_PROP_NAME);

		// Debug settings go to the SDK as given, without checking, and only when present; they are
		// set before the constructor opens any connection.
		if (sdkDebugEnabled != null) {
			System.setProperty("com.unboundid.ldap.sdk.debug.enabled", sdkDebugEnabled);
			logger.error(new StringBuilder("Successfully set system property com.unboundid.ldap.sdk.debug.enabled as ")
					.append(sdkDebugEnabled).toString());

		}
		if (sdkDebugLevel != null) {
			System.setProperty("com.unboundid.ldap.sdk.debug.level", sdkDebugLevel);

			logger.error(new StringBuilder("Successfully set system property com.unboundid.ldap.sdk.debug.level as ")
					.append(sdkDebugLevel).toString());

		}
		if (sdkDebugTypes != null) {
			System.setProperty("com.unboundid.ldap.sdk.debug.type", sdkDebugTypes);

			logger.error(new StringBuilder("Successfully set system property com.unboundid.ldap.sdk.debug.type as ")
					.append(sdkDebugTypes).toString());
		}

	}

	/**
	 * Accepts a null Properties, which loadMessagingConfig returns if getting the class loader
	 * itself fails.
	 */
	private String getPropertyValueFromMessagingConf(Properties props, String propertyName) {

		String value = null;
		if (props != null) {
			value = props.getProperty(propertyName);
		}
		return value;
	}

	/**
	 * Normalizes the value by parsing and reprinting it, so "007" becomes "7". Anything
	 * Integer.parseInt rejects, including values with spaces or beyond the int range such as
	 * 3000000000, is logged and returned as null. Null input returns null.
	 */
	private String checkIfValueIsInteger(String propertyName, String propertyValue) {
		if (propertyValue != null) {
			try {
				propertyValue = Integer.toString(Integer.parseInt(propertyValue));
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("Error loading " + propertyName + " property: " + e.getMessage());
				}
				propertyValue = null;
			}
		}
		return propertyValue;
	}

	/**
	 * Loads UnboundIdCustomMindProvider.properties from the class path.
	 * 
	 * @return the loaded properties
	 */
	private Properties loadMessagingConfig() {
		logger.error(
				"RoundRobinLdapConnectionPool.loadMessagingConfig(): Loading UnboundIdCustomMindProvider.properties ");
		Properties messagingProps = null;

		InputStream fileInputStream = null;

		try {
			// When the resource is absent this returns null and load throws; messagingProps
			// already holds an empty Properties by then, so the method returns it empty rather
			// than null.
			fileInputStream = getClass().getClassLoader().getResourceAsStream("UnboundIdCustomMindProvider.properties");

			messagingProps = new Properties();
			messagingProps.load(fileInputStream);
		} catch (Exception e) {
			logger.error(
					new StringBuilder(
							"RoundRobinLdapConnectionPool.loadMessagingConfig(): Error occurred while loading UnboundIdCustomMindProvider.properties ")
									.append(e).toString(),
					e);
		} finally {
			// The stream is closed here whether or not loading succeeded.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				logger.error(
						new StringBuilder(
								"RoundRobinLdapConnectionPool.loadMessagingConfig(): Error occurred while closing UnboundIdCustomMindProvider.properties ")
										.append(e).toString(),
						e);
			}
		}
		logger.error(
				"RoundRobinLdapConnectionPool.loadMessagingConfig(): Completed loading UnboundIdCustomMindProvider.properties ");
		return messagingProps;
	}

}
