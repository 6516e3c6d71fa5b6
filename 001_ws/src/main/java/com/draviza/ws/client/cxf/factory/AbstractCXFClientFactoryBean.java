package com.draviza.ws.client.cxf.factory;

import com.draviza.core.ws.client.factory.AbstractWSClientFactoryBean;
import com.draviza.core.ws.client.factory.AbstractWSClientHandler;

/**
 * Classe base para geração das implementações específicas de Clientes WebServices.
 */
public abstract class AbstractCXFClientFactoryBean<T>
    extends AbstractWSClientFactoryBean<T>
{

    /**
     * Each call returns a new handler bound to this factory. The handler calls back into
     * createService to build its own proxy.
     */
    @Override
    protected AbstractWSClientHandler getWSClientHandler()
    {
        return new CXFClientHandler<T>(this);
    }

    /**
     * Cria o o proxy baseado no serviço passado.<br/>
     * 
     * @param serviceURL
     * @return
     */
    protected abstract Object createService(String serviceURL);
}
