/*
 * Holds an endpoint's settings: the CAS base URL, the SSO type the producer checks and the CAS
 * client built from them.
 */
package com.lorrador.snowfinch.security.sso.component;

import com.lorrador.snowfinch.security.sso.cas.SnowFinchSsoCasClient;

public class SnowFinchSsoConfiguration {
	
	/**
	 * CAS paths are appended to this by plain concatenation, so it needs a trailing slash.
	 */
	private String baseUrl;	
	private String ssoType;
	private SnowFinchSsoCasClient casClient;
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public String getSsoType() {
		return ssoType;
	}
	public void setSsoType(String ssoType) {
		this.ssoType = ssoType;
	}
	public SnowFinchSsoCasClient getCasClient() {
		return casClient;
	}
	public void setCasClient(SnowFinchSsoCasClient casClient) {
		this.casClient = casClient;
	}
	
	

}
