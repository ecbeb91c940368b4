/*
 * Contract for running a Request into a Response, plus close.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;

public interface IRequesterExecutor {
	public Response execute(Context context, Request request);
	
	public void close();
}
