/*
 * Mutable bean that carries one single sign-on request and its reply. The tests send it as a JSON
 * object under the key ssoMessage, using the same field names, and read back the username,
 * serviceToken and comment fields from the answer.
 */
package com.lorrador.snowfinch.security.sso.message;

public class SnowFinchSsoMessage {

	private String ssoType;
	private String username;
	private String password;
	private String serviceToken;
	private String serviceUrl;
	private String comment;
	/**
	 * In the tests, true asks for a service ticket to be validated rather than for a login. The
	 * field starts false, so a message that omits it is an authentication request.
	 */
	private boolean validate;
	public String getSsoType() {
		return ssoType;
	}
	public void setSsoType(String ssoType) {
		this.ssoType = ssoType;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServiceToken() {
		return serviceToken;
	}
	public void setServiceToken(String serviceToken) {
		this.serviceToken = serviceToken;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public boolean isValidate() {
		return validate;
	}
	public void setValidate(boolean validate) {
		this.validate = validate;
	}

}
