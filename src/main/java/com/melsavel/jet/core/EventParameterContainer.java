package com.melsavel.jet.core;

/**
 * Serves as a base class for the varying types of parameter objects one may 
 * pass into an event from an Event Posting object.
 **/
public class EventParameterContainer
{
	
}
