package com.lanralin.snapmobileandroid.testsupport;

import nsapi.NsApiServer;

/**
 * The stand-in PBX API and licence server (stubs/nsapi) for tests: started once per JVM, in this
 * process, the API on a free port of 127.0.0.1 and the licence hosts on port 443. The surefire
 * argLine points the JVM at it (hosts file, trust store); see the pom.
 */
public final class NsApi {

    /** How long licenceServer() waits for port 443 when another process holds it. */
    private static final long LICENCE_PORT_WAIT_MS = 120000;

    private static NsApiServer server;

    private NsApi() {
    }

    /** The server, started at the first call. Port 443 is taken only when it is free at once. */
    public static synchronized NsApiServer server() {
        return start(0);
    }

    /**
     * The server, sure to answer the licence hosts: port 443 is waited for when another process
     * holds it (fails after two minutes). For tests that look at the licence requests.
     */
    public static synchronized NsApiServer licenceServer() {
        NsApiServer s = start(LICENCE_PORT_WAIT_MS);
        if (!s.servesLicenceHosts()) {
            throw new IllegalStateException("port 443 for the licence hosts could not be bound");
        }
        return s;
    }

    /** The API host as a licence reply names it ("ns_api_hostname"): localhost and the port. */
    public static String apiHost() {
        return "localhost:" + server().apiPort();
    }

    private static NsApiServer start(long licencePortWaitMs) {
        try {
            if (server == null) {
                server = NsApiServer.fromSeedFile();
                server.start(0, 443, licencePortWaitMs);
            }
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }
}
