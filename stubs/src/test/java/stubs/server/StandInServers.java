// Stand-in servers launcher: starts the taxi server (TaxiServerStub, HTTPS 18443 and 18444), the
// payment gate (PaymentGateStub, HTTP 18080) and the push server (PushServerStub, HTTP 18090)
// that replace the app's back ends on this machine. Not part of the app.
package stubs.server;

/**
 * Starts and stops the three stand-in servers together, on the ports that res/values/servers.xml
 * names. Tests: {@code StandInServers.start()} (idempotent) in a @BeforeClass,
 * {@code StandInServers.reset()} between tests, {@code StandInServers.stop()} in an @AfterClass.
 * By hand: {@code main} also runs the driver stand-in, which moves every open order one state on
 * every 15 seconds (argument 1: another step in seconds; 0 turns it off).
 */
public final class StandInServers {

    private StandInServers() {
    }

    public static synchronized void start() {
        TaxiServerStub.start();
        PaymentGateStub.start();
        PushServerStub.start();
    }

    public static synchronized void stop() {
        TaxiServerStub.stop();
        PaymentGateStub.stop();
        PushServerStub.stop();
    }

    /** Back to the data files' state: no codes, tokens, orders, cards, payments or devices; not paid. */
    public static synchronized void reset() {
        TaxiServerStub.reset();
        PaymentGateStub.reset();
        PushServerStub.reset();
    }

    public static void main(String[] args) throws InterruptedException {
        long stepSeconds = args.length > 0 ? Long.parseLong(args[0]) : 15;
        start();
        if (stepSeconds > 0) {
            TaxiServerStub.startDriver(stepSeconds * 1000);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServers::stop));
        System.out.println("Stand-in servers are running (Ctrl+C stops them).");
        Thread.currentThread().join();
    }
}
