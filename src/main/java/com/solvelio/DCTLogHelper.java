/*
 * Posts an error report as a SOAP request to a logging web service, off the calling thread.
 * sendErrorLog starts a new thread that opens an HTTP POST connection, writes the envelope built
 * by makeRequestBody and waits for the response code. Failures are only printed and never reach
 * the caller. makeRequestBody fills a fixed XML template, passing each value through escapeXml
 * first.
 */
package com.solvelio;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DCTLogHelper {
	
	/**
	 * Returns at once; the caller gets no result or error signal because the work runs on its own
	 * thread.
	 */
	public void sendErrorLog(final String pName, final String pTrace, final String pVersion) {
		new Thread(new Runnable() {
		    public void run() {
				URL url;
				HttpURLConnection connection = null;
				DataOutputStream wr = null;
				BufferedReader rd  = null;
        		String stringUrl = "http://logs.example/LoggingSystem/LoggingService.svc";
				try {
					//Create connection
					url = new URL(stringUrl);
					connection = (HttpURLConnection)url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Accept-Encoding","gzip,deflate");
					connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
					connection.setRequestProperty("SOAPAction", "http://tempuri.org/ILoggingService/SaveLog");
					connection.setDoOutput(true);
					connection.setConnectTimeout(5000);

					//Send request
					wr = new DataOutputStream (connection.getOutputStream());
					wr.writeBytes(makeRequestBody(pName, pTrace, pVersion));
					wr.flush();
					// Asking for the response code completes the request and blocks until the
					// server replies; the code itself is discarded.
					connection.getResponseCode();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The null checks cover a failure before the stream or connection was created.
					try {
						if (wr != null)
							wr.close();
						if (rd != null)
							rd.close();
						if(connection != null) {
							connection.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private String makeRequestBody (String pName, String pTrace, String pVersion) {
		String lRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:tem=\"http://tempuri.org/\" xmlns:ser=\"http://schemas.microsoft.com/2003/10/Serialization/\" " +
				"xmlns:sys=\"http://schemas.datacontract.org/2004/07/System.Data.Objects.DataClasses\" " +
				"xmlns:sys1=\"http://schemas.datacontract.org/2004/07/System.Data\" " +
				"xmlns:log=\"http://schemas.datacontract.org/2004/07/LoggingSystem\"><soapenv:Header/>" +
				"<soapenv:Body>" +
				"<tem:SaveLog><tem:error >" +
				"<log:Count>1</log:Count>" +
				"<log:ErrorId>1</log:ErrorId>" +
				"<log:LastDateTime>2013-11-12T09:36:07</log:LastDateTime>" +
				"<log:ProductName>%s</log:ProductName>" +
				"<log:StakeTrace>%s</log:StakeTrace>" +
				"<log:Version>%s</log:Version>" +
				"<log:Versoin>%s</log:Versoin>" +
				"</tem:error></tem:SaveLog>" +
				"</soapenv:Body>" +
				"</soapenv:Envelope>";
			
		// pVersion fills two slots, so four arguments match the template's four %s placeholders;
		// the template has no other % sign. A null value stays null after escapeXml and is written
		// as the text "null".
		lRequest = String.format(lRequest, escapeXml(pName), escapeXml(pTrace), escapeXml(pVersion), escapeXml(pVersion));
		return lRequest;
	}

	// Escapes XML markup characters so values such as stack traces ("<init>") keep the envelope well-formed
	private static String escapeXml(String pValue) {
		if (pValue == null) {
			return null;
		}
		// '&' is replaced first; otherwise the '&' inside "&lt;" and the other entities would be
		// escaped a second time.
		return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
