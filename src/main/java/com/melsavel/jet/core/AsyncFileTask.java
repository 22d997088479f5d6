/*
 * Copies one file to another path on a background thread and reports the boolean outcome to an
 * optional listener on the UI thread. The constructor fixes both paths, and setCopyListener must
 * be called before execute for the listener to be told, since onPostExecute reads it once when the
 * copy ends.
 */
package com.melsavel.jet.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//use AsyncTask to create the background thread
public class AsyncFileTask extends AsyncTask<Integer, Void, java.lang.Boolean> 
{
	private String m_Source;
	private String m_Target;
	private IFileCopyListener m_CopyListener; 
	
	public AsyncFileTask(String a_Source, String a_Target) 
	{
		this.m_Source = a_Source;
		this.m_Target = a_Target;
		this.m_CopyListener = null;
	}
	
	public void setCopyListener(IFileCopyListener a_Listener)
	{
		this.m_CopyListener = a_Listener;
	}

	/**
	 * Streams the source into the target in 2048-byte chunks and ignores its Integer arguments;
	 * any IOException, including a missing source file, yields false instead of true.
	 */
	@Override
	protected Boolean doInBackground(Integer... arg0) 
	{
		try
		{
			Log.d("EpDl", "Copying " + m_Source + " to " + m_Target);
			
			File l_SourceFile = new File(m_Source);
			File l_TargetFile = new File(m_Target);
			
			FileInputStream in = new FileInputStream(l_SourceFile);
			FileOutputStream out = new FileOutputStream(l_TargetFile);
	        int total = 0;
			byte[] buf = new byte[2048];
			int len;
			while( (len = in.read(buf)) > 0)
			{
				total += len;
				out.write(buf, 0, len);
			}
			
			in.close();
			out.close();
			
			Log.d("EpDl", "Copy Done. Total size: " + total);			
		}
		catch(IOException e)
		{
			Log.d("EpDl", "Copy failed " + e.getMessage());
			return false;
		}
			
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean a_Result) 
	{
		Log.d("EpDl", "Post Execute " + a_Result);
			
		if(m_CopyListener != null)
		{
			m_CopyListener.onCopyComplete(a_Result);
		}
	}

}
