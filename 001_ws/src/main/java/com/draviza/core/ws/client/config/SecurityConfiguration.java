/*
 * Pairs two sets of WS-Security properties, one for inbound and one for outbound messages. The
 * handler applies them only when this object is set on the factory. The tests set only the
 * outbound side.
 */
package com.draviza.core.ws.client.config;

/**
 * Propriedades WS-Security das mensagens recebidas (in) e enviadas (out).
 */
public class SecurityConfiguration
{
    private SecurityProperties inProperties;

    private SecurityProperties outProperties;

    public SecurityProperties getInProperties()
    {
        return inProperties;
    }

    public void setInProperties(SecurityProperties inProperties)
    {
        this.inProperties = inProperties;
    }

    public SecurityProperties getOutProperties()
    {
        return outProperties;
    }

    public void setOutProperties(SecurityProperties outProperties)
    {
        this.outProperties = outProperties;
    }
}
