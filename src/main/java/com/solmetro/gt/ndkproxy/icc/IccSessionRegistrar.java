/*
 * Process-wide registry mapping session ids to IccSession objects. getInstance lazily creates the
 * single instance under the class lock. add refuses an id already present by throwing
 * SessionAlreadyExists, while find and remove return null for an unknown id.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;

public final class IccSessionRegistrar 
{
	private static IccSessionRegistrar _instance;
	private HashMap<String, IccSession> _map;

	final private static String TAG = "IccSessionRegistrar::";
	
	protected IccSessionRegistrar()
	{
		_map = new HashMap<String, IccSession>(4);
		GTLog.DBGPRINTF(16, TAG, "IccSessionRegistrar()\n");
	}
	
	public static synchronized IccSessionRegistrar getInstance()
	{
		if (_instance == null) 
		{
			_instance = new IccSessionRegistrar();
		}
		
		return _instance;
	}
	
	public class SessionAlreadyExists extends Exception {};

	public void add(String sessionId, IccSession session) throws SessionAlreadyExists
	{
		// containsKey is used rather than a null check on get, so an id mapped to a null session
		// still counts as taken.
		if (_map.containsKey(sessionId))
		{
			throw new SessionAlreadyExists();
		} 
		else 
		{
			_map.put(sessionId, session);
		}
	}
	
	public IccSession find(String sessionId)
	{
		return _map.get(sessionId);
	}
	
	public IccSession remove(String sessionId)
	{
		return _map.remove(sessionId);
	}
}
