/*
 * Dispatches events by integer id to the receivers registered for that id, through one eagerly
 * created instance. Register appends to a per-id list, so a receiver registered twice is called
 * twice; Trigger calls each receiver synchronously on the caller's thread in registration order
 * and does nothing for an id with no receivers.
 */
package com.melsavel.jet.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class EventExchange
{
	private static EventExchange _INSTANCE = new EventExchange();
	
	public static final Integer EVENT_ID_ACTIVITY_RESULT = 0;
	
	public static EventExchange getInstance()
	{
		return _INSTANCE;
	}
	
    private HashMap<Integer, ArrayList<IEventReceiver>> m_eventMap;
    
	private EventExchange()
	{
		m_eventMap = new HashMap<Integer, ArrayList<IEventReceiver>>();
	}
	
	public void Register(Integer eventId, IEventReceiver a_receiver)
	{	
		ArrayList<IEventReceiver> list = null;
		
		if (m_eventMap.containsKey(eventId))
		{
			list = m_eventMap.get(eventId);
		}
		else
		{
			list = new ArrayList<IEventReceiver>();
			m_eventMap.put(eventId, list);
		}
		
		list.add(a_receiver);
	}
	
	public void Trigger(Integer eventId, EventParameterContainer a_params)
	{
		Log.d("EVNT", "Trigger! 1");
		
		if (m_eventMap.containsKey(eventId))
		{
			Log.d("EVNT", "Trigger! 2");
			
			ArrayList<IEventReceiver> list = m_eventMap.get(eventId);
			for(IEventReceiver receiver : list)
			{
				Log.d("EVNT", "Trigger! 3");
				receiver.ReceiveEvent(eventId, a_params);
			}
		}
	}
}
