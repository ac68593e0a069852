/*
 * Creates endpoints for URIs that start with fluid-sso:. A URI containing cas anywhere gets a
 * configuration of type cas, a base URL from the required baseUrl option and a CAS client built
 * from that configuration, all held by the new endpoint. Any other URI, or a missing baseUrl, is
 * rejected with SnowFinchSsoException.
 */
package com.lorrador.snowfinch.security.sso.component;

import com.lorrador.snowfinch.security.sso.cas.SnowFinchSsoCasClient;
import com.lorrador.snowfinch.security.sso.exception.SnowFinchSsoException;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowFinchSsoComponent extends DefaultComponent {

    private final static transient Logger LOG = LoggerFactory.getLogger(SnowFinchSsoComponent.class);

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        if (!uri.startsWith("fluid-sso:")){
        	throw new MalformedURLException("URL must start with snowfinch-cas prefix");
        }
        LOG.trace("createEndpoint{}");
        SnowFinchSsoConfiguration configuration = configurationResolver(parameters,uri);
        return new SnowFinchSsoEndPoint(uri, this, configuration);
    }

    private SnowFinchSsoConfiguration configurationResolver(Map<String, Object> parameters,String uri) throws SnowFinchSsoException {
        SnowFinchSsoConfiguration configuration = new SnowFinchSsoConfiguration();
        if(uri.contains("cas")){
        	casConfigurationResolver(configuration,parameters);
        	// The client constructor reads the base URL, so the URL must be resolved before the
        	// client is built.
        	configuration.setCasClient(new SnowFinchSsoCasClient(configuration));
        	return configuration;
        }
		throw new SnowFinchSsoException("Please specify the sso type in the url Eg : cas");
	}
    
    public void casConfigurationResolver(SnowFinchSsoConfiguration configuration, Map<String, Object> parameters) throws SnowFinchSsoException{
    	configuration.setSsoType("cas");
    	if (parameters.containsKey("baseUrl")) {
    		 // getAndRemoveParameter takes the option out of the map, so Camel does not treat it
    		 // as an unused endpoint option.
    		 configuration.setBaseUrl(getAndRemoveParameter(parameters, "baseUrl", String.class));
    	}else{
    		throw new SnowFinchSsoException("Specify the baseUrl to queue");	
    	}
    }
   
}
