/*
 * Sends requests through one Runner using its short form, so each is a form POST on a background
 * thread. The body, or error text, reaches the listener together with the name string given here.
 * The rambler.radio.uri system property can override the station list URL.
 */
package com.solvelio.vk.player.api;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CFacade {
	private Runner cRunner;
	private final String RAMBLER_RADIO_URL = 
			System.getProperty("rambler.radio.uri", "http://audio.rambler.ru/json/stations.js");
	
	public CFacade() {
		cRunner = new Runner();
	}
	
	public void getRamblerRadioStations(RequestCompleteListener mRequestCompleteListener) {
		// With null parameters the POST is sent with no body.
		cRunner.request("getRamblerRadioStations", null, 
					RAMBLER_RADIO_URL, mRequestCompleteListener);
	}
	
	public void resolvePostRequest(String url, 
    								List<BasicNameValuePair> parameters, 
    								RequestCompleteListener mRequestCompleteListener) {

		cRunner.request("resolvePostRequest", parameters, url, mRequestCompleteListener);
	}
	
}
