/*
 * Lets each thread pick its own SSL settings for HttpsURLConnection. setSSLAttributes builds or
 * reuses an SSLSocketFactory for a configuration, binds it to the calling thread and installs the
 * single shared instance of this class as the JVM-wide HttpsURLConnection default. Every socket
 * method then delegates to the thread's factory or, when none is bound, to the JVM default. reset
 * must follow each call so the thread falls back to the default.
 */
package com.draviza.core.ws.client.ssl;

import com.draviza.core.exception.impl.CoreException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Liga uma configuração SSL à thread que chama. O socket factory padrão do HttpsURLConnection passa
 * a ser este, que cria os sockets com a configuração da thread corrente (ou a padrão da JVM, se a
 * thread não tiver nenhuma).
 */
public final class SSLSocketFactoryGenerator
    extends SSLSocketFactory
{
    private static final SSLSocketFactoryGenerator INSTANCE = new SSLSocketFactoryGenerator();

    /**
     * Per-thread delegate; empty until setSSLAttributes runs and empty again after reset.
     */
    private static final ThreadLocal<SSLSocketFactory> THREAD_FACTORY = new ThreadLocal<SSLSocketFactory>();

    /**
     * Socket factory já criado para cada configuração (por instância): os stores são lidos na primeira
     * chamada e não a cada uma.
     */
    private static final Map<SSLConfiguration, SSLSocketFactory> FACTORIES = Collections
            .synchronizedMap(new WeakHashMap<SSLConfiguration, SSLSocketFactory>());

    private SSLSocketFactoryGenerator()
    {
    }

    public static void setSSLAttributes(SSLConfiguration sslConfiguration)
    {
        // Cache lookup by configuration instance; on a miss, create reads both store files and
        // builds the factory.
        SSLSocketFactory factory = FACTORIES.get(sslConfiguration);
        if (factory == null)
        {
            factory = create(sslConfiguration);
            FACTORIES.put(sslConfiguration, factory);
        }
        // Bound before the global default is swapped, so this thread already sees its own factory
        // when its first socket is created.
        THREAD_FACTORY.set(factory);
        // Process-wide effect: connections on other threads also go through INSTANCE, but with no
        // thread binding they get the JVM default.
        HttpsURLConnection.setDefaultSSLSocketFactory(INSTANCE);
    }

    private static SSLSocketFactory create(SSLConfiguration sslConfiguration)
    {
        try
        {
            KeyManager[] keyManagers = null;
            // With no key store path, keyManagers stays null and SSLContext.init uses the default
            // key managers; the trust managers below work the same way.
            if (sslConfiguration.getKeyStore() != null)
            {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password opens the store file and unlocks its private keys.
                kmf.init(load(sslConfiguration.getKeyStore(), sslConfiguration.getKeyStorePassword()),
                        sslConfiguration.getKeyStorePassword().toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (sslConfiguration.getTrustStore() != null)
            {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(sslConfiguration.getTrustStore(), sslConfiguration.getTrustStorePassword()));
                trustManagers = tmf.getTrustManagers();
            }
            // Passing null as the third init argument makes the context use the default
            // SecureRandom.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            return context.getSocketFactory();
        }
        catch (Exception e)
        {
            // A failure while loading a store or building the context becomes a CoreException with
            // the key ssl_configuration and the original as cause, and nothing is cached.
            throw new CoreException(e, "ssl_configuration");
        }
    }

    public static void reset()
    {
        // Removes only this thread's binding; the cached factories and the installed default stay
        // in place.
        THREAD_FACTORY.remove();
    }

    private static KeyStore load(String path, String password) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(path);
        try
        {
            // A null password loads the store without checking its integrity.
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        finally
        {
            // Closed even when load fails.
            in.close();
        }
        return keyStore;
    }

    private static SSLSocketFactory current()
    {
        SSLSocketFactory factory = THREAD_FACTORY.get();
        // The cast is needed because getDefault is declared to return SocketFactory.
        return factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Each override looks up the thread's factory at call time, so a socket created after reset
     * uses the JVM default.
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return current().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return current().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return current().createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return current().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return current().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return current().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return current().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        return current().createSocket(address, port, localAddress, localPort);
    }
}
