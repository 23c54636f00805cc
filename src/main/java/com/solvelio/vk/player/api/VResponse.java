package com.solvelio.vk.player.api;

/**
 * Body and error text of one API call. A null error means success.
 */
public class VResponse {

	private final String mResponse;
	private final String mError;

	public VResponse(String response, String error) {
		mResponse = response;
		mError = error;
	}

	public String getResponse() {
		return mResponse;
	}

	public String getError() {
		return mError;
	}
}
