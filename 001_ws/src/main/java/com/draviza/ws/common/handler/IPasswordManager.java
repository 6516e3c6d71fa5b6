package com.draviza.ws.common.handler;

/**
 * Interface para o PasswordManager. Esta interface faz o meio de campo entre o PasswordCallbackHandler do CXF ou do AXIS
 * e o gerenciador de senhas selecionado.
 *
 */
public interface IPasswordManager
{

    /**
     * Implementação que provem a senha do Alias
     *
     * @param alias
     */
    public String getPassword(String alias);
}
