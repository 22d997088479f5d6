/*
 * Downloads a URL to a file under external storage on a background thread, reusing the
 * request-type dispatch and completion state of AsyncHttpTask. A GET buffers the whole response
 * body in memory, creates the target folder if needed, then writes the bytes out; POST and PUT
 * return an empty string without any network access. The result, "Complete" or empty, reaches
 * callers through getData once isComplete reports true.
 */
package com.melsavel.jet.core;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class AsyncHttpFileTask extends AsyncHttpTask
{
	private String	m_Path 		= null;
	private String	m_Filename 	= null;
	
	public AsyncHttpFileTask(int a_ReqType, String a_URL, String a_Path, String a_Filename)
	{
		this.m_ReqType = a_ReqType;
		this.m_URL		= a_URL;
		this.m_Path 	= a_Path;
		this.m_Filename = a_Filename;
	}
	
    @Override
    protected String doInBackground(Integer... arg0) 
    {
    	java.lang.String l_Result = "";
    	m_Complete = false;
    	
    	// Only GET, POST and PUT are dispatched here; eDelete or any other type leaves the empty
    	// string as the result.
    	if(m_ReqType == eGet)
    	{
    		l_Result = SendGetRequest();
    	}
    	else if(ePost == m_ReqType)
    	{
    		l_Result = SendPostRequest();
    	}
    	else if(ePut == m_ReqType)
    	{
    		l_Result = SendPutRequest();
    	}
    	
    	return l_Result;
    }
    
    @Override
    public String SendGetRequest()
    {
    	String a_URL 	= m_URL;
    	String a_fname	= m_Filename;
    	String a_path	= m_Path;
    	
    	try
    	{
                   
            String l_basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            
            //convert to the real path (ie, containing /mnt/sdcard/...)
            int l_index = a_path.indexOf("sdcard/");
            // For a_path "/mnt/sdcard/games/x", the index of "sdcard/" is 5, plus six gives 11, so
            // "/games/x" is appended to the external storage root; a path without "sdcard/" uses
            // the root itself.
            if(l_index != -1)
            {	
            	//add the rest of the path, keeping its leading separator
            	l_index += "sdcard".length();
            	l_basePath += a_path.substring(l_index);
            }
            
            File l_PathFolder = new File(l_basePath);

            if (!l_PathFolder.exists()) 
            {
	          l_PathFolder.mkdirs();
	        }

            URL url = new URL(a_URL);
            
            File l_Target = new File(l_PathFolder, a_fname);
            

            //and connect!
            URLConnection urlConnection = url.openConnection();
            InputStream inputStream = urlConnection.getInputStream();

            //read the whole response into memory
            BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
            // 5000 is only the starting capacity; the buffer grows as bytes are appended one at a
            // time.
            ByteArrayBuffer bb = new ByteArrayBuffer(5000);
            int current = 0;
            try
            {
            	while((current = bufferedInputStream.read()) != -1)
            	{
            		bb.append((byte) current);
            	}
            }
            finally
            {
            	bufferedInputStream.close();
            }

            FileOutputStream fileOutput = new FileOutputStream(l_Target);
            try
            {
            	//now, write the buffered contents to the file
            	fileOutput.write(bb.toByteArray());
            
            	fileOutput.flush();
            }
            finally
            {
            	fileOutput.close();
            }
        
			return "Complete";
    	}
    	catch(IOException ioe)
    	{
    		
    	}
    	
    	// Any IOException, including a malformed URL, ends up here, so failure is signalled only
    	// by an empty result.
    	return "";
    }
    
    @Override
    public String SendPostRequest()
    {
    	return "";
    }
    
    @Override
    public String SendPutRequest()
    {
    	return "";
    }
}
