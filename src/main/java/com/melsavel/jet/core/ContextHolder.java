/*
 * Process-wide holder for an activity Context and an application Context, created eagerly in a
 * static initializer. Both are null until their setters are called, and the getters return
 * whatever was last stored.
 */
package com.melsavel.jet.core;

import android.content.Context;

public final class ContextHolder
{
	public static final ContextHolder INSTANCE;
	
	public static ContextHolder getInstance()
	{
		return INSTANCE;
	}
	
	static 
	{
		INSTANCE = new ContextHolder();	
	}
	
	private Context m_Ctxt;
	private Context m_AppCtxt;
	
	private ContextHolder()
	{
		
	}
	
	public void SetContext(Context a_Ctxt)
	{
		m_Ctxt = a_Ctxt;
	}
	
	public Context GetContext()
	{
		return m_Ctxt;
	}
	
	public void SetApplicationContext(Context a_Ctxt)
	{
		m_AppCtxt = a_Ctxt;
	}
	
	public Context GetApplicationContext()
	{
		return m_AppCtxt;
	}
}
