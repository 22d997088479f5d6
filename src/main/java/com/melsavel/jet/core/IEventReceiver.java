package com.melsavel.jet.core;

/**
 * Implemented by callers that register with EventExchange; called on each Trigger of the id it
 * was registered for.
 */
public interface IEventReceiver
{
	/**
	 * Gets the triggered id and the very container object passed to Trigger.
	 */
	public void ReceiveEvent(Integer eventId, EventParameterContainer a_params);
}
