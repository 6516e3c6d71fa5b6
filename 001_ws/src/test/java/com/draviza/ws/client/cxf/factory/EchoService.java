/*
 * Minimal SOAP contract with one operation that takes a string and returns a string.
 */
package com.draviza.ws.client.cxf.factory;

import javax.jws.WebService;

@WebService
public interface EchoService
{
    String echo(String text);
}
