package standin;

import com.prirara.zeo.ui.generic.AppConfig;

/**
 * Stand-in for the VoIP operator's servers, for tests and the start command only: starts the
 * SIP, media and HTTP parts on loopback and points the app's server settings at them.
 */
public final class StandIn {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            SipStandIn.start();
            MediaStandIn.start();
            HttpStandIn.start();
            started = true;
        }
        AppConfig.serverAddress = "127.0.0.1:" + SipStandIn.port;
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + HttpStandIn.port + "/VOIPAPI/rest/v1/";
        AppConfig.rcodeUrl = AppConfig.apiBaseUrl + "subscriber/getrcode";
        AppConfig.paymentBaseUrl = "http://127.0.0.1:" + HttpStandIn.port + "/rest/v2/subscriber";
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in: SIP udp/" + SipStandIn.port + ", HTTP tcp/" + HttpStandIn.port);
    }
}
