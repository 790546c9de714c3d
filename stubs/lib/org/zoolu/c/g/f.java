// Stand-in for the SIP library's UDP SIP provider: hands on to jain-sip-ri.
package org.zoolu.c.g;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.ListeningPointImpl;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.stack.UDPMessageProcessor;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.EventObject;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.SilentLogger;
import org.zoolu.c.a.b;

/**
 * Wraps one jain-sip-ri UDP stack and provider: it builds the shared factories, sends client
 * transactions through the optional outbound proxy, and passes each stack event to the Listener
 * stored as application data on its transaction or dialog.
 */
public class f implements SipListener {

    /** Takes the stack's events for a transaction or dialog whose application data it is. */
    public interface Listener {
        void response(ClientTransaction transaction, Response response);

        void timeout(ClientTransaction transaction);

        default void request(RequestEvent event) {
        }
    }

    static {
        SilentLogger.install();
    }

    // made directly, not by javax.sip.SipFactory, so that they share the stack's class loader
    public static final MessageFactory messages = new MessageFactoryImpl();
    public static final HeaderFactory headers = new HeaderFactoryImpl();
    public static final AddressFactory addresses = new AddressFactoryImpl();
    private static final AtomicInteger stackCount = new AtomicInteger();
    private static final Random random = new Random();

    public final String localIp;
    public final int port;
    public final SipProvider sipProvider;
    private SipStackImpl stack;
    private b proxy;

    public f(String localIp, int port) {
        this.localIp = localIp;
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "f" + stackCount.incrementAndGet());
        properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", SilentLogger.class.getName());
        properties.setProperty("gov.nist.javax.sip.SERVER_LOGGER", SilentLogger.class.getName());
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        try {
            stack = new SipStackImpl(properties);
            sipProvider = stack.createSipProvider(stack.createListeningPoint(localIp, port, "udp"));
            sipProvider.addSipListener(this);
            stack.start();
        } catch (Exception ex) {
            a();
            throw new IllegalStateException(ex);
        }
    }

    /** Sets the outbound proxy every request goes through. */
    public void a(b proxy) {
        this.proxy = proxy;
    }

    /** Halts the stack; later calls do nothing. */
    public synchronized void a() {
        if (stack == null)
            return;
        EventScanner scanner = stack.getEventScanner();
        awaitUdpThread();
        stack.stop();
        // wakes the stopped event scanner so that its thread ends
        scanner.addEvent(new EventWrapper(new EventObject(this), null));
        stack = null;
    }

    /** Waits until jain-sip's UDP thread has set up the channel list that the stack's stop() walks. */
    private void awaitUdpThread() {
        if (sipProvider == null)
            return;
        try {
            Object processor = ((ListeningPointImpl) sipProvider.getListeningPoint("udp")).getMessageProcessor();
            Field channels = UDPMessageProcessor.class.getDeclaredField("messageChannels");
            channels.setAccessible(true);
            // Polls for at most about a second, 1000 sleeps of 1 ms; if the list never appears or
            // reflection fails, stop() runs anyway.
            for (int wait = 0; channels.get(processor) == null && wait < 1000; wait++)
                Thread.sleep(1);
        } catch (ReflectiveOperationException | InterruptedException ex) {
        }
    }

    /** The contact address of the user at this provider. */
    public String b(String user) {
        return "sip:" + user + "@" + localIp + ":" + port;
    }

    /** A new Call-ID. */
    public String f() {
        return sipProvider.getNewCallId().getCallId();
    }

    /** A new tag. */
    public static String e() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** A new initial CSeq number. */
    public static long g() {
        return 1 + random.nextInt(1 << 30);
    }

    /** Puts the outbound proxy in front of the request as a loose route. */
    public void route(Request request) {
        // A request that already carries a Route header is left as it is, so routing one twice
        // adds no second proxy hop.
        if (proxy == null || request.getHeader("Route") != null)
            return;
        try {
            SipURI uri = (SipURI) addresses.createURI(proxy.toString());
            uri.setLrParam();
            request.addFirst(headers.createRouteHeader(addresses.createAddress(uri)));
        } catch (ParseException | SipException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** A client transaction for the request through the outbound proxy, its events going to the handler. */
    public ClientTransaction transaction(Request request, Listener handler) throws SipException {
        route(request);
        ClientTransaction transaction = sipProvider.getNewClientTransaction(request);
        transaction.setApplicationData(handler);
        return transaction;
    }

    /** Digest answers to challenges, with these credentials. */
    public AuthenticationHelper authentication(final String username, final String password) {
        return ((SipStackExt) sipProvider.getSipStack()).getAuthenticationHelper((transaction, realm) -> new UserCredentials() {
            public String getUserName() {
                return username;
            }

            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return realm;
            }
        }, headers);
    }

    /**
     * Only requests inside a dialog whose application data is a Listener are handled; any other
     * incoming request gets no answer here.
     */
    public void processRequest(RequestEvent event) {
        Dialog dialog = event.getDialog();
        if (dialog != null && dialog.getApplicationData() instanceof Listener)
            ((Listener) dialog.getApplicationData()).request(event);
    }

    public void processResponse(ResponseEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction != null && transaction.getApplicationData() instanceof Listener)
            ((Listener) transaction.getApplicationData()).response(transaction, event.getResponse());
    }

    public void processTimeout(TimeoutEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (!event.isServerTransaction() && transaction.getApplicationData() instanceof Listener)
            ((Listener) transaction.getApplicationData()).timeout(transaction);
    }

    public void processIOException(IOExceptionEvent event) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
