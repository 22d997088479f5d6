/*
 * Runs one JSON HTTP request (GET, POST, PUT or DELETE) on a background thread and keeps its
 * response body for polling. doInBackground picks a Send*Request method from m_ReqType; each
 * builds a DefaultHttpClient request with a fixed content type and two key headers, escapes JSON
 * braces, quotes and brackets in the URL through EncodeParams, and reads the body line by line.
 * onPostExecute then stores the string and sets m_Complete, so callers check isComplete before
 * getData. Caught failures surface only as an empty result.
 */
package com.melsavel.jet.core;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHttpTask extends AsyncTask<Integer, Void, java.lang.String> 
{
	/**
	 * Request-type codes compared against m_ReqType in doInBackground; any other value, such as
	 * the -1 set by the no-argument constructor, makes the task return an empty string.
	 */
	public final static int eGet 	= 0;
	public final static int ePost 	= 1;
	public final static int ePut 	= 2;
	public final static int eDelete = 3;
	
	/**
	 * Written only in onPostExecute on the UI thread; empty until then.
	 */
	protected java.lang.String	m_Result;
	/**
	 * Reset to false when the background work starts and set true in onPostExecute, so it is only
	 * true once the result has been stored.
	 */
	protected boolean	m_Complete;
	protected int		m_ReqType;
	protected String	m_URL;
	
	/* parse REST API keys */
	private final static String APP_ID  = "YOUR_PARSE_APPLICATION_ID";
	private final static String APP_KEY = "YOUR_PARSE_REST_API_KEY";
	
	/* request string */
	private java.lang.String 	m_Params; 

	/**
	 * Leaves the type at -1 and the URL null, so a task built this way returns an empty result
	 * unless a subclass sets m_ReqType and m_URL first.
	 */
	public AsyncHttpTask() 
	{
		m_Result	= "";
		m_Complete	= false;
		m_ReqType	= -1;
		m_URL		= null;
		m_Params	= null;
	}
	
	/**
	 * m_Complete keeps its default of false; m_Params is the request body for POST and PUT and is
	 * not used by GET or DELETE.
	 */
	public AsyncHttpTask(int a_ReqType, java.lang.String a_URL, java.lang.String a_Params)
	{
		this.m_Result  = "";
		this.m_ReqType = a_ReqType;
		this.m_URL	   = a_URL;
		this.m_Params  = a_Params;
	}


	/**
	 * The Integer arguments to execute are ignored; everything comes from fields set at
	 * construction.
	 */
	@Override
	protected java.lang.String doInBackground(Integer... arg0) 
	{
		java.lang.String l_Result = "";
		m_Complete = false;
    	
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
    	else if(eDelete == m_ReqType)
    	{
    		l_Result = SendDeleteRequest();
    	}
    	
    	return l_Result;
	}
	
	/**
	 * Runs on the UI thread after doInBackground; m_Result is assigned before m_Complete is set,
	 * so the data is in place by the time the flag turns true.
	 */
	@Override
	protected void onPostExecute(java.lang.String a_Result) 
	{
		m_Result = a_Result;
		m_Complete = true;
	}
	
	public boolean isComplete()
	{
		return m_Complete;
	}
	
	/**
	 * Returns "" both before onPostExecute has run and after a failed request, so an empty string
	 * alone does not tell pending from failed; check isComplete.
	 */
	public java.lang.String getData()
	{
		return m_Result;
	}
	
	/**
	 * Builds a fresh client per call, targets m_URL after EncodeParams, and returns the body with
	 * each line ended by the platform line separator, so a one-line reply "ok" comes back as "ok"
	 * plus that separator. A URI syntax, protocol or I/O error leaves the result empty.
	 */
	public java.lang.String SendGetRequest()
    {
    	java.lang.String a_URL = m_URL;
    	java.lang.String result = "";
    	BufferedReader l_reader = null; 
    	
        try 
        {
        	//Send a GET request to the server and assign the response string to return for use 
			HttpClient 	httpclient 	= 	new 	DefaultHttpClient();
			HttpGet 	request    	= 	new 	HttpGet();
			//add the headers
			request.setHeader("Content-Type", "application/json");
			request.setHeader("X-Parse-Application-Id", APP_ID);
			request.setHeader("X-Parse-REST-API-Key", 	APP_KEY);
		    
		    //set the API endpoint and params
		    String l_URL = EncodeParams(a_URL);
		    // new URI throws URISyntaxException on characters it rejects, which is why
		    // EncodeParams runs first on URLs that carry raw JSON in their query.
		    request.setURI(new URI(l_URL));
		    
		    HttpResponse response 	= 	httpclient.execute(request);
		    l_reader 				= 	new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer sb 		= 	new StringBuffer("");
	        java.lang.String 		line	=	"";
	        // readLine strips the server's own line ends, so the returned text uses this separator
	        // whatever the server sent.
	        java.lang.String 		NL 		= 	System.getProperty("line.separator");
	        
	        while ((line = l_reader.readLine()) != null)
	        {
	            sb.append(line + NL);
	        }

	        l_reader.close();

	        result = sb.toString();
		} 
        catch(URISyntaxException urx)
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                }
            }
        }
        catch (ClientProtocolException cpe) 
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                }
            }
		} 
        catch (IOException ioe) 
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                }
            }
		}
        finally
        {
        	// Runs on every path; the reader is still null when the failure happened before the
        	// response was opened.
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                }
            }
        }

    	return result;
    }
	
	/**
	 * Same flow as SendGetRequest but sends m_Params as the body through StringEntity, with the
	 * JSON content type. m_Params must be non-null, since StringEntity rejects null with an
	 * unchecked exception that none of these catch blocks handle.
	 */
	public java.lang.String SendPostRequest()
    {
    	java.lang.String a_URL = m_URL;
    	java.lang.String data = m_Params;
    	java.lang.String result = "";
    	BufferedReader l_reader = null; 
    	
        try 
        {
        	//Send a POST request to the server and assign the response string to return for use 
			HttpClient 		httpclient 	= 	new DefaultHttpClient();
			HttpPost 		request    	=	new HttpPost();
			
			request.setHeader("Content-Type", 			"application/json");
			request.setHeader("X-Parse-Application-Id", APP_ID);
			request.setHeader("X-Parse-REST-API-Key", 	APP_KEY);
		    
		    //add the param data
		    String l_URL = EncodeParams(a_URL);
		    request.setURI(new URI(l_URL));
		    request.setEntity(new StringEntity(data));

		    HttpResponse response 		= httpclient.execute(request);
		    l_reader					= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer sb 			= new StringBuffer("");
	        java.lang.String line 		= "";
	        java.lang.String NL 		= System.getProperty("line.separator");
	        
	        while ((line = l_reader.readLine()) != null)
	        {
	            sb.append(line + NL);
	        }

	        l_reader.close();

	        result	= sb.toString();
		} 
        catch (URISyntaxException urx) 
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                	// Close failures during cleanup are only printed; the method still returns the
                	// empty result.
                	e.printStackTrace();
                }
            }
		} 
        catch (ClientProtocolException cpe) 
        {
			if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                	e.printStackTrace();
                }
            }
		} 
        catch (IOException ioe) 
        {
			if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                	e.printStackTrace();
                }
            }
		}
        finally
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e) 
                {
                	e.printStackTrace();
                }
            }
        }

    	return result;
    }
	
	/**
	 * Same as SendPostRequest apart from using HttpPut, so the same non-null body rule for
	 * m_Params applies and any caught failure returns "".
	 */
	public java.lang.String SendPutRequest()
	{
		java.lang.String a_URL = m_URL;
    	java.lang.String data = m_Params;
    	java.lang.String result = "";
    	BufferedReader l_reader = null; 
    	
        try 
        {
        	//Send a PUT request to the server and assign the response string to return for use 
			HttpClient 	httpclient 		= 	new 	DefaultHttpClient();
			HttpPut 	request    		= 	new 	HttpPut();
			//add the headers
			request.setHeader("Content-Type", "application/json");
			request.setHeader("X-Parse-Application-Id", APP_ID);
			request.setHeader("X-Parse-REST-API-Key", 	APP_KEY);
		    
		    //set the API endpoint and params
		    String l_URL = EncodeParams(a_URL);
		    request.setURI(new URI(l_URL));
		    request.setEntity(new StringEntity(data));

		    HttpResponse response 	= 	httpclient.execute(request);
		    l_reader				=	new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer sb 		= 	new StringBuffer("");
	        java.lang.String line			= 	"";
	        java.lang.String NL 			= 	System.getProperty("line.separator");
	        
	        while ((line = l_reader.readLine()) != null)
	        {
	            sb.append(line + NL);
	        }
	        
	        l_reader.close();

	        result	= sb.toString();
		} 
        catch (URISyntaxException e) 
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                	e2.printStackTrace();
                }
            }
		} 
        catch (ClientProtocolException e) 
        {
			if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                	e2.printStackTrace();
                }
            }
		} 
        catch (IOException e) 
        {
			if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                	e2.printStackTrace();
                }
            }
		}
        finally
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                	e2.printStackTrace();
                }
            }
        }

    	return result;
	}
	
	/**
	 * Like SendGetRequest with HttpDelete and no body; m_Params is ignored and close failures in
	 * cleanup are dropped silently.
	 */
	public java.lang.String SendDeleteRequest()
    {
    	java.lang.String a_URL = m_URL;
    	java.lang.String result = "";
    	BufferedReader l_reader = null; 
    	
        try 
        {
        	//Send a DELETE request to the server and assign the response string to return for use 
			HttpClient httpclient 		= 	new 	DefaultHttpClient();
			HttpDelete request    		= 	new 	HttpDelete();
			
			request.setHeader("Content-Type", "application/json");
			request.setHeader("X-Parse-Application-Id", APP_ID);
			request.setHeader("X-Parse-REST-API-Key", 	APP_KEY);
		    
		    //set the API endpoint and params
		    String l_URL = EncodeParams(a_URL);
		    request.setURI(new URI(l_URL));

		    HttpResponse response 	= 	httpclient.execute(request);
		    l_reader				=	new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer sb 		= 	new StringBuffer("");
	        java.lang.String line			= "";
	        java.lang.String NL 			= System.getProperty("line.separator");
	        
	        while ((line = l_reader.readLine()) != null)
	        {
	            sb.append(line + NL);
	        }

	        l_reader.close();

	        result	= sb.toString();
		} 
        catch (URISyntaxException e) 
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                }
            }
		} 
        catch (ClientProtocolException e) 
        {
			if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                }
            }
		} 
        catch (IOException e) 
        {
			if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                }
            }
		}
        finally
        {
        	if (l_reader != null)
            {
                try 
                {
                    l_reader.close();
                } 
                catch (IOException e2) 
                {
                }
            }
        }

    	return result;
    }
	
	/**
	 * Percent-encodes only the five characters { " [ ] } found in inline JSON query values and
	 * leaves all else, spaces and % included, as it is; ?where={"a":[1]} becomes
	 * ?where=%7B%22a%22:%5B1%5D%7D. The order of replacements does not matter because no
	 * replacement text holds a character replaced later. A null url throws NullPointerException.
	 */
	protected java.lang.String EncodeParams(java.lang.String url)
	{
		url = url.replace("{", 	"%7B");
		url = url.replace("\"", "%22");
		url = url.replace("[", "%5B");
		url = url.replace("]", "%5D");
		url = url.replace("}", "%7D");
		return url;
	}
}
