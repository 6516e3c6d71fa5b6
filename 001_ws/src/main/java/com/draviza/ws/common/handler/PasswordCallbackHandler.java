/*
 * Supplies key passwords to WSS4J. For each WSPasswordCallback it asks the configured
 * IPasswordManager for the password of the callback's identifier and sets the first one found.
 * setPasswordManager must be called before handle.
 */
package com.draviza.ws.common.handler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por informar a senha da chave para o gerenciador de Chaves
 */
public class PasswordCallbackHandler implements CallbackHandler
{

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordCallbackHandler.class);

    /**
     * Must be set before handle runs, because handle calls it for every callback without checking
     * it.
     */
    private IPasswordManager passwordManager;

    /**
     * Classe responsável por informar a senha da chave para o gerenciador de Chaves
     */
    public PasswordCallbackHandler()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("new PasswordCallbackHandler created");
        }

    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (int i = 0; i < callbacks.length; i++)
        {
            // Every callback is expected to be a WSPasswordCallback.
            WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
            String pass = this.passwordManager.getPassword(pc.getIdentifier());
            if (pass != null)
            {
                pc.setPassword(pass);
                // Only the first callback the manager resolves gets a password. Callbacks after it
                // are left untouched, and if none resolves, the method returns without setting
                // any.
                return;
            }
        }
    }

    public IPasswordManager getPasswordManager()
    {
        return passwordManager;
    }

    public void setPasswordManager(IPasswordManager passwordManager)
    {
        this.passwordManager = passwordManager;
    }

}
