/*
 * Keeps a per-thread stack of the v3 API calls in progress. The dispatcher pushes each call before
 * its handler runs and pops it afterwards, so nested calls stack up and the top one is current.
 * Code anywhere on the thread can ask for the current call, its user or its parsed path. A
 * per-thread map of values lives alongside the stack and is cleared together with it when the last
 * call ends.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/**
 * The v3 API calls in progress on the current thread (a call may make further calls; the
 * innermost is the current one), and values kept for the thread while calls run.
 */
public class APIContext
{
	/**
	 * Each thread gets its own stack, created empty on first use.
	 */
	private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Map<String, Object>> THREAD_VALUES = ThreadLocal.withInitial(HashMap::new);

	private APIContext()
	{
	}

	/**
	 * The call in progress on this thread, or null.
	 */
	public static APIRequest getAPIRequest()
	{
		return REQUESTS.get().peek();
	}

	/**
	 * The user of the call in progress, else the signed-in user of the thread, else null.
	 */
	public static Long getLoggedInUserId()
	{
		APIRequest request = getAPIRequest();
		// A call without a user falls through to the signed-in credential.
		if(request != null && request.userId != null)
		{
			return request.userId;
		}
		Credential credential = AuthUtil.getUserCredential();
		return credential != null ? credential.getUserId() : null;
	}

	public static Map<String, Object> getThreadLocal()
	{
		return THREAD_VALUES.get();
	}

	/**
	 * The parsed path of the call in progress, or null.
	 */
	public static URIParseResult getURIContext()
	{
		APIRequest request = getAPIRequest();
		return request != null ? request.uriParseResult : null;
	}

	/**
	 * Makes the call the current one until it is removed with pop.
	 */
	public static void push(APIRequest request)
	{
		REQUESTS.get().push(request);
	}

	/**
	 * Ends the current call; when no call is left, the thread's values are cleared.
	 */
	public static void pop(APIRequest request)
	{
		Deque<APIRequest> stack = REQUESTS.get();
		// The usual case ends the top call. A call ended out of order is removed from wherever it
		// sits, so the calls above it remain on the stack.
		if(!stack.isEmpty() && stack.peek() == request)
		{
			stack.pop();
		}
		else
		{
			stack.remove(request);
		}
		// Once no call is left, both thread-locals are dropped, so a reused thread starts with an
		// empty stack and no leftover values.
		if(stack.isEmpty())
		{
			REQUESTS.remove();
			THREAD_VALUES.remove();
		}
	}
}
