package com.draviza.core.exception.impl;

/**
 * Exceção não verificada base do projeto. A mensagem é a chave que identifica o erro.
 */
public class CoreException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CoreException(Throwable cause, String key)
    {
        super(key, cause);
    }
}
