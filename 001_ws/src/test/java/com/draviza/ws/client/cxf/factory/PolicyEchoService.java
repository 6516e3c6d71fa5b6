package com.draviza.ws.client.cxf.factory;

import javax.jws.WebService;

import org.apache.cxf.annotations.Policy;

/**
 * O mesmo serviço, exigindo um UsernameToken por WS-SecurityPolicy.
 */
@WebService
@Policy(uri = "classpath:/username-token-policy.xml")
public interface PolicyEchoService
    extends EchoService
{
}
