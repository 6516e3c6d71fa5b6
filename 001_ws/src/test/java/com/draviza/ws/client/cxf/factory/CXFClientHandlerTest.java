/*
 * Integration tests that publish echo endpoints on an embedded server once per class and call them
 * through proxies built by TestClientFactoryBean. Each test sets one kind of configuration on a
 * fresh factory and checks what reaches the service or what comes back: URL switching, timeout and
 * fault handling, HTTP Basic credentials, WS-Security UsernameToken, WS-SecurityPolicy and
 * per-thread HTTPS trust. Server and clients use the same password-callback scheme, so a secured
 * call passes only when both sides supply the same password.
 */
package com.draviza.ws.client.cxf.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draviza.core.ws.client.config.HttpBasicAuthConfiguration;
import com.draviza.core.ws.client.config.SecurityConfiguration;
import com.draviza.core.ws.client.config.SecurityProperties;
import com.draviza.core.ws.client.exception.WebServiceClientException;
import com.draviza.core.ws.client.ssl.SSLConfiguration;
import com.draviza.ws.common.handler.IPasswordManager;
import com.draviza.ws.common.handler.PasswordCallbackHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.callback.Callback;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.ws.security.WSPasswordCallback;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CXFClientHandlerTest
{
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Plain HTTP server shared by every test except the HTTPS one, which starts its own.
        server = new TestServer(null, null);
        server.publish("/echo", EchoService.class, new EchoServiceImpl(""));
        // Same service with a prefix, so a reply shows which endpoint answered.
        server.publish("/other", EchoService.class, new EchoServiceImpl("other "));
        Map<String, Object> inProps = new HashMap<String, Object>();
        inProps.put("action", "UsernameToken");
        inProps.put("passwordCallbackRef", callbackHandler("secret"));
        // The service-side WSS4J interceptor requires a UsernameToken and checks its password
        // through the callback handler below.
        server.publish("/secured", EchoService.class, new EchoServiceImpl("")).getInInterceptors().add(new WSS4JInInterceptor(inProps));
        Endpoint policy = server.publish("/policy", PolicyEchoService.class, new EchoServiceImpl(""));
        // The policy endpoint gets its passwords from this endpoint property; the policy itself
        // comes from the interface's Policy annotation.
        policy.put("ws-security.callback-handler", callbackHandler("secret"));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static PasswordCallbackHandler callbackHandler(final String password)
    {
        PasswordCallbackHandler handler = new PasswordCallbackHandler();
        handler.setPasswordManager(new IPasswordManager()
        {
            public String getPassword(String alias)
            {
                // Only one alias gets a password; every other alias gets null, which the callback
                // test relies on.
                return "alice".equals(alias) ? password : null;
            }
        });
        return handler;
    }

    private static <T> TestClientFactoryBean<T> factory(Class<T> serviceInterface, String url)
    {
        TestClientFactoryBean<T> factory = new TestClientFactoryBean<T>();
        factory.setServiceInterface(serviceInterface);
        factory.setServiceURL(url);
        // One second, shorter than the two-second sleep in EchoServiceImpl, so a sleep request
        // times out.
        factory.setInvokeTimeout(1000);
        return factory;
    }

    private static SecurityProperties properties(Map<String, Object> map)
    {
        SecurityProperties properties = new SecurityProperties();
        properties.setConfiguredProperties(map);
        return properties;
    }

    @Test
    public void callsTheServiceAtTheCurrentURL()
    {
        TestClientFactoryBean<EchoService> factory = factory(EchoService.class, server.url("/echo"));
        EchoService client = factory.getObject();
        assertEquals("a", client.echo("a"));
        assertEquals("b", client.echo("b"));
        // Changed after the proxy exists; the next call must already go to the new endpoint.
        factory.setServiceURL(server.url("/other"));
        assertEquals("other c", client.echo("c"));
    }

    @Test
    public void timeoutBecomesWebServiceClientExceptionAndOtherFaultsPassAsThrown()
    {
        EchoService client = factory(EchoService.class, server.url("/echo")).getObject();
        try
        {
            client.echo("sleep");
            fail();
        }
        catch (WebServiceClientException e)
        {
            // WebServiceClientException builds its message as the key, a space and the bracketed
            // args, so a timeout on /echo starts with invoke_timeout, a space, a bracket and the
            // URL.
            assertTrue(e.getMessage(), e.getMessage().startsWith("invoke_timeout [" + server.url("/echo")));
        }
        try
        {
            client.echo("fail");
            fail();
        }
        catch (SOAPFaultException e)
        {
            // The service's IllegalArgumentException arrives as a SOAP fault with the same message
            // and is not rewrapped.
            assertEquals("refused", e.getMessage());
        }
    }

    @Test
    public void sendsHttpBasicCredentials()
    {
        TestClientFactoryBean<EchoService> factory = factory(EchoService.class, server.url("/echo"));
        HttpBasicAuthConfiguration basic = new HttpBasicAuthConfiguration();
        basic.setUsername("alice");
        basic.setPassword("secret");
        factory.setHttpBasicAuthConfiguration(basic);
        // The service echoes the Basic credentials it received as user/password followed by a
        // space.
        assertEquals("alice/secret a", factory.getObject().echo("a"));
    }

    private static EchoService wsSecurityClient(String password)
    {
        Map<String, Object> outProps = new HashMap<String, Object>();
        outProps.put("action", "UsernameToken");
        outProps.put("signatureUser", "alice");
        outProps.put("passwordType", "PasswordText");
        outProps.put("passwordCallbackRef", callbackHandler(password));
        SecurityConfiguration security = new SecurityConfiguration();
        security.setOutProperties(properties(outProps));
        TestClientFactoryBean<EchoService> factory = factory(EchoService.class, server.url("/secured"));
        factory.setSecConfiguration(security);
        return factory.getObject();
    }

    @Test
    public void wsSecurityUsernameTokenIsCheckedByTheService()
    {
        // Matching password: the service's callback returns the same value, so the token is
        // accepted.
        assertEquals("a", wsSecurityClient("secret").echo("a"));
        try
        {
            // Wrong password: the service rejects the token with a SOAP fault.
            wsSecurityClient("wrong").echo("a");
            fail();
        }
        catch (SOAPFaultException expected)
        {
        }
    }

    @Test
    public void securityKeysAreRenamedAndCallbackTakesTheFirstKnownPassword() throws Exception
    {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("signatureUser", "alice");
        props.put("signatureCryptoProviderProperties", "sig");
        props.put("encryptionCryptoProviderProperties", "enc");
        props.put("decryptionCryptoProviderProperties", "dec");
        // Expected renaming: signatureUser becomes user, and each *CryptoProviderProperties value
        // moves to a *Properties key, with a *PropRefId entry holding that key's name.
        Map<String, Object> converted = new CXFClientHandler<EchoService>(null).convertSecurityPropertiesToCXF(props);
        assertEquals("alice", converted.get("user"));
        assertEquals("signatureProperties", converted.get("signaturePropRefId"));
        assertEquals("sig", converted.get("signatureProperties"));
        assertEquals("encryptionProperties", converted.get("encryptionPropRefId"));
        assertEquals("enc", converted.get("encryptionProperties"));
        assertEquals("decryptionProperties", converted.get("decryptionPropRefId"));
        assertEquals("dec", converted.get("decryptionProperties"));

        WSPasswordCallback bob = new WSPasswordCallback("bob", WSPasswordCallback.USERNAME_TOKEN);
        WSPasswordCallback alice = new WSPasswordCallback("alice", WSPasswordCallback.USERNAME_TOKEN);
        // Two callbacks in one call: only the known alias gets the password, and the other stays
        // null.
        callbackHandler("secret").handle(new Callback[]{bob, alice});
        assertNull(bob.getPassword());
        assertEquals("secret", alice.getPassword());
        WSPasswordCallback unknown = new WSPasswordCallback("carol", WSPasswordCallback.USERNAME_TOKEN);
        callbackHandler("secret").handle(new Callback[]{unknown});
        assertNull(unknown.getPassword());
    }

    @Test
    public void securityPolicyPropertiesSatisfyTheServicePolicy()
    {
        Map<String, Object> policyProps = new HashMap<String, Object>();
        policyProps.put("ws-security.username", "alice");
        // Policy-side keys: a user name and a callback handler that supplies its password.
        policyProps.put("ws-security.callback-handler", callbackHandler("secret"));
        TestClientFactoryBean<PolicyEchoService> factory = factory(PolicyEchoService.class, server.url("/policy"));
        factory.setSecPolicyConfiguration(properties(policyProps));
        assertEquals("a", factory.getObject().echo("a"));
    }

    @Test
    public void httpsUsesTheThreadsTrustStoreUntilTheCallEnds() throws Exception
    {
        File keyStore = new File("target/test-keystore.p12");
        // Deleted first so keytool starts from no existing file.
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        TestServer https = new TestServer(keyStore.getPath(), "changeit");
        try
        {
            https.publish("/echo", EchoService.class, new EchoServiceImpl(""));
            SSLConfiguration ssl = new SSLConfiguration();
            ssl.setTrustStore(keyStore.getPath());
            ssl.setTrustStorePassword("changeit");
            TestClientFactoryBean<EchoService> factory = factory(EchoService.class, https.url("/echo"));
            factory.setSslConfiguration(ssl);
            // Can succeed only because the thread is bound to a trust store that holds the
            // self-signed test certificate.
            assertEquals("a", factory.getObject().echo("a"));

            int port = Integer.parseInt(https.url("").replaceAll(".*:(\\d+)/.*", "$1"));
            // The default factory is now the shared delegating one; once the call has ended it
            // should have no thread binding and should use the JVM trust store.
            SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("127.0.0.1", port);
            try
            {
                // The handshake must fail, which shows that the call's trust store did not stay
                // bound to this thread.
                socket.startHandshake();
                fail("the JVM's default trust store must not trust the test certificate");
            }
            catch (SSLException expected)
            {
            }
            finally
            {
                socket.close();
            }
        }
        finally
        {
            https.stop();
        }
    }
}
