/*
 * Handles each exchange whose body is JSON of the form {"ssoMessage":{...}}. When the endpoint is
 * set up for CAS, the message is parsed and either validated or authenticated through the
 * endpoint's CAS client, and the outcome is written back as JSON. Errors from the CAS client are
 * caught and reported in the comment field instead of failing the exchange, while malformed JSON
 * throws.
 */
package com.lorrador.snowfinch.security.sso.component;

import com.lorrador.snowfinch.security.sso.exception.SnowFinchSsoException;
import com.lorrador.snowfinch.security.sso.message.SnowFinchSsoMessage;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowFinchSsoProducer extends DefaultProducer {
	private final static transient Logger LOG = LoggerFactory.getLogger(SnowFinchSsoProducer.class);
	private SnowFinchSsoEndPoint endpoint;


	public SnowFinchSsoProducer(SnowFinchSsoEndPoint endpoint) throws Exception {
		super(endpoint);
		this.endpoint = endpoint;
		LOG.info("Create camel sso producer");
	}

	public void process(Exchange exchange) throws Exception {
		String message = exchange.getIn().getBody(String.class);
		// For any other configured SSO type, the body goes to the out message unchanged.
		if (endpoint.getConfiguration().getSsoType().equals("cas")) {
			message = processCas(message);
		}
		exchange.getOut().setBody(message);
	}

	@Override
	protected void doStop() throws Exception {
		super.doStop();
	}

	private String processCas(String message) throws SnowFinchSsoException {
		String serviceToken = null;
		String username = null;
		SnowFinchSsoMessage ssoMessage = parseSsoMessage(message);

		// The message's own ssoType is compared case-insensitively. A value other than cas makes
		// processCas return null, so the out body is null.
		if (ssoMessage.getSsoType().toLowerCase().equals("cas")) {

			if (ssoMessage.isValidate()) {
				try {
					username = endpoint.getConfiguration().getCasClient().validate(ssoMessage.getServiceUrl(), ssoMessage.getServiceToken());
					// A null user name is reported the same way as a thrown error: the user name
					// and token are cleared and an explanatory comment is set.
					if (username == null) {
						ssoMessage.setUsername(null);
						ssoMessage.setComment("Could not validate or extract username from CAS validation response");
						ssoMessage.setServiceToken(null);
					} else {
						ssoMessage.setUsername(username);
						ssoMessage.setComment("");
					}
				} catch (SnowFinchSsoException snowFinchException) {
					ssoMessage.setUsername(null);
					ssoMessage.setComment("Could not validate or extract username from CAS validation response");
					ssoMessage.setServiceToken(null);
				}
			} else {

				try {
					serviceToken = endpoint.getConfiguration().getCasClient().authenticate(ssoMessage.getServiceUrl(), ssoMessage.getUsername(), ssoMessage.getPassword());
					// Without a service URL, authenticate returns null, so such a login is always
					// reported as unsuccessful.
					if (serviceToken == null) {
						ssoMessage.setComment("Authentication for " + ssoMessage.getUsername() + " unsuccessful");
						ssoMessage.setServiceToken(null);
					} else {
						ssoMessage.setComment("Authentication for " + ssoMessage.getUsername() + " successful");
						ssoMessage.setServiceToken(serviceToken);
					}
				} catch (SnowFinchSsoException snowFinchException) {
					ssoMessage.setComment("Authentication for " + ssoMessage.getUsername() + " unsuccessful");
					ssoMessage.setServiceToken(null);
				}
			}
			return convertMessageToJSON(ssoMessage);
		}
		return null;
	}

	/**
	 * Copies only the keys present in the nested ssoMessage object, and absent keys leave the
	 * message's fields as they are. A body that is not JSON or has no ssoMessage raises
	 * JSONException, which is rethrown as SnowFinchSsoException.
	 */
	private SnowFinchSsoMessage parseSsoMessage(String message) throws SnowFinchSsoException {
		SnowFinchSsoMessage ssoMessage = new SnowFinchSsoMessage();
		JSONObject jsonData = null;
		JSONObject ssoObject;
		try {
			jsonData = new JSONObject(message);

			ssoObject = (JSONObject) jsonData.get("ssoMessage");

			if (ssoObject.has("ssoType")) {
				ssoMessage.setSsoType(ssoObject.getString("ssoType"));
			}
			if (ssoObject.has("username")) {
				ssoMessage.setUsername(ssoObject.getString("username"));
			}
			if (ssoObject.has("password")) {
				ssoMessage.setPassword(ssoObject.getString("password"));
			}
			if (ssoObject.has("serviceToken")) {
				ssoMessage.setServiceToken(ssoObject.getString("serviceToken"));
			}
			if (ssoObject.has("serviceUrl")) {
				ssoMessage.setServiceUrl(ssoObject.getString("serviceUrl"));
			}
			if (ssoObject.has("validate")) {
				ssoMessage.setValidate(ssoObject.getBoolean("validate"));
			}
			return ssoMessage;
		} catch (JSONException jsonException) {
			throw new SnowFinchSsoException(jsonException);
		}
	}

	/**
	 * The output uses the same ssoMessage wrapper with ssoType, username, serviceToken and
	 * comment, and the password is never written back. A JSONException yields null.
	 */
	private String convertMessageToJSON(SnowFinchSsoMessage ssoMessage) {
		try {
			final JSONObject ssoResponse = new JSONObject();
			final JSONObject jsonSSOMessage = new JSONObject();

			ssoResponse.put("ssoMessage", jsonSSOMessage);
			jsonSSOMessage.put("ssoType", ssoMessage.getSsoType());
			jsonSSOMessage.put("username", ssoMessage.getUsername());
			jsonSSOMessage.put("serviceToken", ssoMessage.getServiceToken());
			jsonSSOMessage.put("comment", ssoMessage.getComment());

			return ssoResponse.toString();

		} catch (JSONException jsonException) {
			jsonException.toString();
		}
		return null;
	}
}
