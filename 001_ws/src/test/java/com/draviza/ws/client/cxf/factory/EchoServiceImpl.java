package com.draviza.ws.client.cxf.factory;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.phase.PhaseInterceptorChain;

/**
 * Devolve o texto com o prefixo do endpoint e as credenciais HTTP Basic recebidas; "sleep" demora 2 s
 * e "fail" lança uma exceção.
 */
public class EchoServiceImpl
    implements PolicyEchoService
{
    private final String prefix;

    public EchoServiceImpl(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public String echo(String text)
    {
        if ("fail".equals(text))
        {
            throw new IllegalArgumentException("refused");
        }
        if ("sleep".equals(text))
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        AuthorizationPolicy basic = PhaseInterceptorChain.getCurrentMessage().get(AuthorizationPolicy.class);
        return (basic == null ? "" : basic.getUserName() + "/" + basic.getPassword() + " ") + prefix + text;
    }
}
