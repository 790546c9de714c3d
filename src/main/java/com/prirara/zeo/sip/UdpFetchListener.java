/*
 * Listens on its own SIP provider for one request's transaction outcomes and turns them into
 * udpFetchCallback calls. The constructor opens the provider on a random local port between 3000
 * and 3999 and fixes the address the request is sent to.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.log.Logger;
import com.prirara.zeo.log.LoggerFactory;
import com.prirara.zeo.utils.NetworkUtils;

import java.util.Locale;

import org.zoolu.c.f.e;
import org.zoolu.c.g.f;
import org.zoolu.c.h.h;
import org.zoolu.c.h.i;

/**
 * Reports each transaction outcome as exactly one udpFetchCallback: 3000 with header values from b,
 * 3001 from c, 3002 from the one-argument a. The two-argument a reports nothing.
 */
public class UdpFetchListener implements i
{
    Logger         logger = LoggerFactory.getLogger(UdpFetchListener.class);
    public f sipProvider;
    /**
     * A fixed address that does not depend on the callback or any settings.
     */
    public org.zoolu.c.a.a_2 opcodeAddress;
    SipCallBack    callback;

    public UdpFetchListener(SipCallBack callBack)
    {
        opcodeAddress = new org.zoolu.c.a.a_2("opcode@voip.example");
        callback = callBack;

        try
        {
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception ex)
        {
        }

        // The provider is public, so the code that sends the request must use it to get replies
        // back to this listener.
        sipProvider =  new f(NetworkUtils.getLocalIp(), NetworkUtils.randomPort(3000, 3999));
    }

    @Override
    public final void a(h transactionClient)
    {
        callback.udpFetchCallback(3002, null, null, null, null, null, null, null, null);
    }

    @Override
    public final void a(h transactionClient, e message)
    {
    }

    @Override
    public final void b(h t, e resp)
    {
        // Each value is the text of the header with that name in the response, passed on in the
        // same order as udpFetchCallback's parameters.
        String outboundproxy = resp.e("out").e();
        String balance = resp.e("bal").e();
        String si = resp.e("si").e();
        String hd = resp.e("hd").e();
        String ft = resp.e("ft").e();
        String dp = resp.e("dp").e();
        String ptime = resp.e("ptime").e();
        String outboundregistrar;
        // Prefers the "outreg" header but falls back to the "out" value when outreg is absent,
        // null, empty or the text "null", or when reading it throws. For example, an outreg of
        // "null" yields the outbound proxy value.
        try
        {
            if(resp.d("outreg"))
            {
                outboundregistrar = resp.e("outreg").e();
                if(outboundregistrar == null || "null".equals(outboundregistrar) || "".equals(outboundregistrar))
                {
                    outboundregistrar = resp.e("out").e();
                }
            } else
            {
                outboundregistrar = resp.e("out").e();
            }
        } catch (Exception ex)
        {
            outboundregistrar = resp.e("out").e();
        }

        callback.udpFetchCallback(3000, outboundproxy, balance, si, hd, ft, dp, ptime, outboundregistrar);
    }

    @Override
    public final void c(h transactionClient, e message)
    {
        callback.udpFetchCallback(3001, null, null, null, null, null, null, null, null);
    }
}
