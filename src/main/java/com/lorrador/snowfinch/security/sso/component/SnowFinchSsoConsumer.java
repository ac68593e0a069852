package com.lorrador.snowfinch.security.sso.component;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultConsumer;

/**
 * doStart and doStop only delegate, so this consumer never feeds exchanges into its processor.
 */
public class SnowFinchSsoConsumer extends DefaultConsumer {
    private Processor processor;

    public SnowFinchSsoConsumer(final SnowFinchSsoEndPoint endpoint, final Processor processor) throws Exception {
        super(endpoint, processor);
        this.processor = processor;
    }

    /**
     * Creates an exchange on the endpoint and reads its in message;
     * nothing is processed.
     *
     * @throws Exception
     */
    public synchronized void invoke() throws Exception {
        // The exchange created here goes nowhere and is dropped when the method returns.
        Exchange exchange = getEndpoint().createExchange();
        exchange.getIn();
    }

    /**
     * Shim to avoid the sub-cast on getting the endpoint for all
     * of the other methods referencing it.
     */
    @Override
    public SnowFinchSsoEndPoint getEndpoint() {
        return (SnowFinchSsoEndPoint) super.getEndpoint();
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
    }

    @Override
    public void doStop() throws Exception {
        super.doStop();
    }
}
