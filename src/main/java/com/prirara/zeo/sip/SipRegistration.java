/*
 * Registers one account with a SIP server and turns the results into registrationCallback codes.
 * The constructor opens its own provider on a random local port between 2000 and 2999, routed to
 * the proxy, and builds the registration agent with the opcode and transport mode in its fields. a
 * forwards its text with 3010. b maps failure text to codes only while registered is true, so
 * after unregister or shutdown clear the flag, later failures are not reported.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.log.Logger;
import com.prirara.zeo.log.LoggerFactory;
import com.prirara.zeo.utils.NetworkUtils;

import java.util.Locale;

import org.zoolu.c.c.g;
import org.zoolu.c.c.h;
import org.zoolu.c.g.f;

public class SipRegistration implements h
{
    Logger         logger = LoggerFactory.getLogger(SipRegistration.class);
    public g registrationAgent;
    String         username;
    String         password;
    String         domain;
    String         transportMode;
    f sipProvider;
    String         proxy;
    String         opcode;
    SipCallBack    callback;
    /**
     * Starts true in the constructor; only unregister and shutdown clear it.
     */
    boolean        registered;

    public SipRegistration(String username, String password, String domain, String proxy, String opcode, SipCallBack
            callBack, String transportMode)
    {
        registered = true;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.transportMode = transportMode;
        this.proxy = proxy;
        this.opcode = opcode;
        callback = callBack;
        org.zoolu.c.a.b serverid = new org.zoolu.c.a.b(domain);
        try
        {
            // Any exception while setting the default locale is ignored, as in the other SIP
            // classes.
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception ex)
        {
        }
        org.zoolu.c.a.a_2 localUri = new org.zoolu.c.a.a_2(username + "@" + domain);
        org.zoolu.c.a.a_2 remoteUri = new org.zoolu.c.a.a_2(username + "@" + domain);
        sipProvider = new f(NetworkUtils.getLocalIp(), NetworkUtils.randomPort(2000, 2999));
        org.zoolu.c.a.b proxyAddress = new org.zoolu.c.a.b(proxy);
        sipProvider.a(proxyAddress);
        registrationAgent = new g(sipProvider, serverid, localUri, remoteUri, username, password, this);
        // The opcode and transport mode are copied straight into the agent's fields after it is
        // built.
        registrationAgent.u = opcode;
        registrationAgent.v = transportMode;
    }

    public final void unregister()
    {
        // Clearing the flag first means a failure that arrives during unregistration is not
        // reported.
        registered = false;
        registrationAgent.q = false;
        registrationAgent.a(0);
    }

    public final void shutdown()
    {
        registered = false;
        // Closes this class's own provider, not the shared one in SipCall.
        sipProvider.a();
    }

    @Override
    public final void a(String response)
    {
        callback.registrationCallback(3010, response);
    }

    @Override
    public final void b(String response)
    {
        if(registered)
        {
            if(response.contains("403") || response.startsWith("403") || response.startsWith("404") || response.contains("404"))
            {
                callback.registrationCallback(3011, response);
            } else if(response.contains("520"))
            {
                callback.registrationCallback(520, response);
            } else if(response.contains("521"))
            {
                callback.registrationCallback(521, response);
            } else if(response.contains("522"))
            {
                callback.registrationCallback(522, response);
            } else if(response.contains("524"))
            {
                callback.registrationCallback(524, response);
            } else if(response.contains("487") || response.contains("Timeout") || response.contains("timeout"))
            {
                callback.registrationCallback(3012, response);
            } else if(response.contains("500"))
            {
                callback.registrationCallback(3020, response);
            } else
            {
                callback.registrationCallback(3021, response);
            }
        }
    }
}
