/*
 * Fixed strings the CAS client uses as URL path suffixes, as form and query parameter names, and
 * as markers when searching CAS responses.
 */
package com.lorrador.snowfinch.security.sso.cas;

public class SnowFinchSsoCasConstant {
	public static final String CAS_LOGIN_URL_PART = "login";
	public static final String CAS_SERVICE_VALIDATE_URL_PART = "serviceValidate";
	public static final String CAS_TICKET_BEGIN = "ticket=";
	/**
	 * Ends at the opening quote of the value, so the token begins right after this marker and runs
	 * to the next quote.
	 */
	public static final String CAS_LT_BEGIN = "name=\"lt\" value=\"";
	public static final String CAS_USER_BEGIN = "<cas:user>";
	public static final String CAS_USER_END = "</cas:user>";
	public static final String CAS_Service = "service";
	public static final String CAS_Ticket = "ticket";
	public static final String CAS_EventID = "_eventId";
	public static final String CAS_UserName = "username";
	public static final String CAS_Password = "password";
	public static final String CAS_LT = "lt";
	public static final String CAS_Gateway = "gateway";
}
