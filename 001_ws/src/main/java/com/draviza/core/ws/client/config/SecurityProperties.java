/*
 * Wraps a map of named security properties. The tests fill it with WSS4J keys for the WS-Security
 * side and ws-security.* keys for the policy side.
 */
package com.draviza.core.ws.client.config;

import java.util.Map;

/**
 * Propriedades de segurança (WSS4J ou WS-SecurityPolicy) repassadas ao CXF.
 */
public class SecurityProperties
{
    private Map<String, Object> configuredProperties;

    public Map<String, Object> getConfiguredProperties()
    {
        return configuredProperties;
    }

    public void setConfiguredProperties(Map<String, Object> configuredProperties)
    {
        this.configuredProperties = configuredProperties;
    }
}
