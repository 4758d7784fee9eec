/*
 * Stand-in for the Papaya social SDK's query (com.papaya.social.PPYSocialQuery): a named question
 * that PPYSocial.query answers through the delegate.
 */
package com.papaya.social;

import org.json.JSONObject;

public final class PPYSocialQuery {
	public interface QueryDelegate {
		void onQueryFailed(PPYSocialQuery query, String error);

		void onQueryResponse(PPYSocialQuery query, JSONObject response);
	}

	final String name;
	final QueryDelegate delegate;

	public PPYSocialQuery(String name, QueryDelegate delegate) {
		this.name = name;
		this.delegate = delegate;
	}
}
