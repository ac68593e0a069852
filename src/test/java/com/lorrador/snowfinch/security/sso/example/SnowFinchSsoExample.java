/*
 * Sends one request at a time and waits for each reply before reading the next line. The context
 * stops only at end of input. args[0] is read only inside the loop, so a missing argument fails
 * when the first line arrives.
 */
package com.lorrador.snowfinch.security.sso.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Sends each line of standard input to fluid-sso:cas?baseUrl=args[0] and
 * prints the reply.
 */
public class SnowFinchSsoExample {

	public static void main(String[] args) throws Exception {
		CamelContext context = new DefaultCamelContext();
		context.start();
		ProducerTemplate template = context.createProducerTemplate();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println(template.requestBody("fluid-sso:cas?baseUrl=" + args[0], line, String.class));
		}
		context.stop();
	}
}
