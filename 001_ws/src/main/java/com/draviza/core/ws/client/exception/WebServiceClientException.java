package com.draviza.core.ws.client.exception;

import com.draviza.core.exception.impl.CoreException;

import java.util.Arrays;

/**
 * Erro na chamada de um cliente WebService. A mensagem traz a chave e os seus argumentos.
 */
public class WebServiceClientException
    extends CoreException
{
    private static final long serialVersionUID = 1L;

    public WebServiceClientException(Throwable cause, String key, Object[] args)
    {
        super(cause, args == null ? key : key + " " + Arrays.toString(args));
    }
}
