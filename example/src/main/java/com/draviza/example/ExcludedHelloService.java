package com.draviza.example;

import javax.jws.WebService;

/**
 * Listed in excludesAnnotatedWSNames, so it is not published.
 */
@WebService(serviceName = "ExcludedHelloService", endpointInterface = "com.draviza.example.HelloService")
public class ExcludedHelloService extends HelloServiceImpl implements HelloService {
}
