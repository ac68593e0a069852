/*
 * A Camel endpoint that holds the SSO configuration resolved by the component. It hands itself to
 * each producer and consumer it creates, and they read their settings through getConfiguration.
 */
package com.lorrador.snowfinch.security.sso.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowFinchSsoEndPoint extends DefaultEndpoint {

    private final static transient Logger LOG = LoggerFactory.getLogger(SnowFinchSsoEndPoint.class);

    private SnowFinchSsoConfiguration configuration; 
    
    
    public SnowFinchSsoConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(SnowFinchSsoConfiguration configuration) {
		this.configuration = configuration;
	}

	public SnowFinchSsoEndPoint() {}

    public SnowFinchSsoEndPoint(String uri, SnowFinchSsoComponent component) {
        super(uri, component);
    }
    
    /**
     * Only this constructor sets the configuration; the others leave it null until
     * setConfiguration is called.
     */
    public SnowFinchSsoEndPoint(String uri, SnowFinchSsoComponent component, SnowFinchSsoConfiguration configuration) {
        super(uri, component);
        this.configuration = configuration;
    }
    
    @Deprecated
    public SnowFinchSsoEndPoint(String endpointUri) {
        super(endpointUri);
    }

    /**
     * Each call makes a new producer, and all of them share this endpoint's configuration and CAS
     * client.
     */
    public Producer createProducer() throws Exception {
        LOG.info("createProducer{}");
        return new SnowFinchSsoProducer(this);
    }

    public Consumer createConsumer(Processor processor) throws Exception {
        LOG.info("createConsumer{}");
        return new SnowFinchSsoConsumer(this, processor);
    }

    /**
     * Camel reuses the single instance of this endpoint for its URI.
     */
    public boolean isSingleton() {
        return true;
    }
}
