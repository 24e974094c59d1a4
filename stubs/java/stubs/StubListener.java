/*
 * Stub: stands in for the Ring Ring Story back-end servers during the test run. Surefire registers
 * this JUnit listener; creating it starts the stub HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443)
 * servers of StubServer once per JVM. The test JVM maps the servers' host names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts and trusts the stub's certificate through
 * -Djavax.net.ssl.trustStore=stubs/truststore.p12.
 */
package stubs;

import org.junit.runner.notification.RunListener;

public class StubListener extends RunListener {

    public StubListener() {
        StubServer.startOnce();
    }
}
