package com.melsavel.jet.core;

import android.content.Intent;

/**
 * Carries the request code, result code and returned Intent of an activity result so they can be
 * passed through EventExchange to registered receivers.
 */
public class ActivityResultParameterContainer extends EventParameterContainer
{
	int m_requestCode = 0;
	int m_resultCode = 0;
	Intent m_data = null;
	
	public ActivityResultParameterContainer
	(
		int a_requestCode,
		int a_resultCode,
		Intent a_data
	)
	{
		this.m_requestCode = a_requestCode;
		this.m_resultCode = a_resultCode;
		
		// Note: anything stored into an intent here should be copied out
		// and made safe for usage outside of this handler.
		this.m_data = a_data;
	}
	
	public int getRequestCode()
	{
		return m_requestCode;
	}
	
	public int getResultCode()
	{
		return m_resultCode;
	}
	
	public Intent getIntent()
	{
		return m_data;
	}
}
