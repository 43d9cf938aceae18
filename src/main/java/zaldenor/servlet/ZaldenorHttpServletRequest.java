/*
 * Wraps a servlet request whose form fields arrive encrypted in the q parameter (and, for POST,
 * the p parameter), decrypts them with a Cipher bound to the caller's ZaldenorSession, and serves
 * the decoded fields through the standard parameter methods. The constructor picks the Cipher,
 * optionally from a charset request parameter, then calls decrypt, which feeds each payload to
 * buildFormParameters. That method block-decrypts the payload, splits it into name=value pairs
 * and, depending on the configured E2E method, decrypts values a second time. Once either
 * decrypted string is non-null, parameter lookups read only formParms; otherwise they pass through
 * to the wrapped request, as most other methods do.
 */
package zaldenor.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import zaldenor.crypto.Certificate;
import zaldenor.crypto.Cipher;
import zaldenor.crypto.InvalidCertificateFormatException;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequest extends HttpServletRequestWrapper
{
	/**
	 * The wrapped request; the delegating methods and the decryption read from this reference
	 * directly.
	 */
	public HttpServletRequest req;
	/**
	 * Maps each field name to a LinkedList of its values in arrival order; a repeated name appends
	 * to the same list, and with a cut E2E prefix one field fills two keys.
	 */
	protected Hashtable formParms;
	protected ZaldenorConfig config;
	protected ZaldenorSession zaldenorSession;
	protected Cipher cipher_instance;
	/**
	 * Decrypted query and posting payloads; each stays null until its payload decrypts, and while
	 * both are null the parameter methods fall back to the wrapped request.
	 */
	protected String query_string;
	protected String posting_data;
	

	/**
	 * Sets up only the wrapped request and an empty field map; config, session and Cipher stay
	 * null, so a subclass using this constructor must fill them in itself.
	 */
	public ZaldenorHttpServletRequest(HttpServletRequest request){ super(request); this.req = request; this.formParms = new Hashtable();	}

	/**
	 * zaldenorSession must be non-null, since its config is read at once.
	 */
	public ZaldenorHttpServletRequest(ZaldenorSession zaldenorSession, HttpServletRequest req)
	{
		super(req);
		this.req = req;
		this.formParms = new Hashtable();
		this.zaldenorSession = zaldenorSession;
		this.config = zaldenorSession.getZaldenorConfig();
		
		// With page charset enabled, a non-empty charset parameter is applied to the wrapped
		// request and then used to build the Cipher; if the encoding is rejected, the Cipher falls
		// back to the config-only form.
		if(this.config.getUsePageCharset()){
			String charset = req.getParameter("charset");
			
			if(charset != null && charset.length() > 0){
				try{
					setReqCharacterEncoding(charset);
					
					ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor: charset ["+charset+"]");
					
					this.cipher_instance = new Cipher(this.config, charset);											
				}catch(java.io.UnsupportedEncodingException uee){
					ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequest.constructor: UnsupportedEncodingException ["+charset+"]");
					
					this.cipher_instance = new Cipher(this.config);
				}
			}else{
				this.cipher_instance = new Cipher(this.config);
				
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor");
			}
		}else{
			this.cipher_instance = new Cipher(this.config);
			
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor");
		}
			
		// decrypt runs last because it needs cipher_instance, config and the session set above.
		decrypt();
	}

	/**
	 * Sets the encoding on the wrapped request only; the constructor and setCharacterEncoding both
	 * go through it, so calling it never re-runs decrypt.
	 */
	protected void setReqCharacterEncoding(String enc) throws java.io.UnsupportedEncodingException{req.setCharacterEncoding(enc);}

    /**
     * Decrypts one payload and adds its fields to formParms, returning the decrypted text or null.
     * Example with no E2E method: "a=1&b=2" (count 6) gives name a, value 1, start 4; then name b,
     * no '&' so pos 7, value 2, and start 8 ends the loop.
     */
    private String buildFormParameters(String encData)
    {
		boolean bIsMSIE;
		
		if(req.getHeader("User-Agent")!= null && req.getHeader("User-Agent").indexOf("MSIE") == -1){
			bIsMSIE = false;
		}else{
			bIsMSIE = true;
		}
		
        int start = 0;
        String name;
        String value;
        int pos, count;

        // The whole payload is first block-decrypted with the session; a null result stops here,
        // leaving fields added by an earlier call in place.
        encData = cipher_instance.BlockDecrypt(zaldenorSession, encData);

        if(encData == null)
		{
            return null;
		}

        // Index of the last character; pos becomes count + 1 when no '&' follows, so the final
        // value runs to the end of the text.
        count = encData.length() - 1;

        do
        {
            pos = encData.indexOf('=', start);
            // With no '=' left there is no further pair, and any trailing text is dropped.
            if(pos == -1) break;

            name = encData.substring(start, pos);
            start = pos + 1;
            pos = encData.indexOf('&', start);

            if(pos == -1)
			{
                pos = count + 1;
			}

            // Only the value is URL-decoded; the name is used as it appears in the decrypted text.
            value = cipher_instance.urlDecode(encData.substring(start, pos));
            	
            // The list for the received name is created before any E2E handling, so that name
            // always gets an entry even when the value is also stored under a cut name.
            if(!formParms.containsKey(name))
                formParms.put(name, new LinkedList());

            LinkedList params = (LinkedList)formParms.get(name);
			String name_decrypted=null;
            String value_decrypted=null;
            Object values=null;
			Object names=null;
		
			// Methods 1 and 2 decrypt every value with BlockOwnDecrypt or BlockOwnDecrypt2; method
			// 3 chooses by name prefix; any other setting leaves values as URL-decoded.
			switch(config.getE2EMethod()){
		    case 1:
				value_decrypted = cipher_instance.BlockOwnDecrypt(zaldenorSession, value);	//E2E
				
				if(value_decrypted != null && !value_decrypted.equals("")){
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
				}else{
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed ["+name+" : "+value+"]");	
				}
				break;
		    case 2:
				value_decrypted = cipher_instance.BlockOwnDecrypt2(zaldenorSession, value);	//E2E
				
				if(value_decrypted != null && !value_decrypted.equals("")){
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
				}else{
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed ["+name+" : "+value+"]");	
				}	
				break;
			// Only names starting with the prefix (BlockOwnDecrypt) or the swap prefix
			// (BlockOwnDecrypt2) are decrypted; the plain prefix is tested first, so a name
			// matching both uses BlockOwnDecrypt, and a failed decryption keeps the received
			// value.
			case 3:
				String prefix = config.getE2EPrefix();
				String prefix_swap = config.getE2EPrefixSwap();
				
				if(prefix==null && prefix_swap==null)
					break;
				
				if(name==null)
					break;
					
				if(prefix != null && name.startsWith(prefix)){
					// With prefix cutting on, the stripped name is recorded; a name equal to the
					// prefix strips to an empty string and so stores nothing extra.
					if(config.getCutE2EPrefix()){
						name_decrypted = name.substring(prefix.length());
					}
					
					value_decrypted = cipher_instance.BlockOwnDecrypt(zaldenorSession, value);	//E2E
					
					
					
					if(value_decrypted != null && !value_decrypted.equals("")){
					
						ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
					}else{
						value_decrypted = value;
						ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed ["+name+" : "+value+"]");
					}
				}else if(prefix_swap != null && name.startsWith(prefix_swap)){
					if(config.getCutE2EPrefix()){
						name_decrypted = name.substring(prefix_swap.length());
					}

					value_decrypted = cipher_instance.BlockOwnDecrypt2(zaldenorSession, value);	//E2E
					
					if(value_decrypted != null && !value_decrypted.equals("")){
					
						ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption success");
					}else{
						value_decrypted = value;
						ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : E2E decryption failed ["+name+" : "+value+"]");
					}	
					
				}					
							
	            break;
			}
			
			// A cut name gets the decrypted value, while the received name below still gets the
			// undecrypted one; e.g. with prefix e_, e_pw=X stores pw -> decrypt(X) and e_pw -> X.
			if(name_decrypted!=null && name_decrypted.length()>0){
				if(!formParms.containsKey(name_decrypted))
					formParms.put(name_decrypted, new LinkedList());
					
				LinkedList params_decrypted = (LinkedList)formParms.get(name_decrypted);
				
				params_decrypted.append(value_decrypted);
				
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : CutE2EPrefix");
			}else{
				// Without a cut name, a non-empty decryption replaces the value; a null or empty
				// result keeps the received value.
				if(value_decrypted!=null && value_decrypted.length()>0)
					value = value_decrypted;
			}
			params.append(value); //put decrypted name,value
            start = pos + 1;
        } while(start <= count);

        return encData;
    }

	/**
	 * Rebuilds formParms after checking for a session with an id: the text after the first ';' of
	 * q is the encrypted query, e.g. "k;abc" decrypts "abc", while ";abc" or no ';' skips the
	 * query part. Only then, and only for POST, p is decrypted into the same map, so a name in
	 * both lists its query values first.
	 */
	private void decrypt()
	{
		if(zaldenorSession == null || this.zaldenorSession.getSessionId()==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequest.decrypt : sid is null. decrypt fail.");
			return;
		}		
		// Cleared only after the session check, so a call without a session keeps the existing
		// fields.
		formParms.clear();

        String[] values = new String[2];      // [0] : query string , [1]:posting data
        String param = null;
		int pos = -1;

		/* get encrypted query string */
		param = req.getParameter("q");			
		// Without q the method ends here, so p is never read even on a POST.
		if (param == null)
		{
			return;
		}
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : encrypted query string ["+param+"]");

        /* check encrypted query string position */
		pos = param.indexOf(';');
		if(pos > 0 && pos < param.length())
		{
			values[0] = param.substring(pos + 1);
			if(values[0] == null)			
			{
				return;
			}
			query_string = buildFormParameters(values[0]);
			if (query_string != null)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted query string ["+query_string.length()+" chars]");
			} 
			else
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted query string is null.");
			}
		}

		if (req.getMethod().equals("POST"))	
		{								
			/* get encrypted posting data */
			values[1] = req.getParameter("p");
			if (values[1] == null)
			{
				return;
			}
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : encrypted posting data ["+values[1]+"]");

			posting_data = buildFormParameters(values[1]);
			if (posting_data != null)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted posting data ["+posting_data.length()+" chars]");
			} 
			else
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted posting data is null.");
			}

		}
	}


    public Object getAttribute(String name){return req.getAttribute(name);}
    public Enumeration getAttributeNames(){return req.getAttributeNames();}
    public String getAuthType(){return req.getAuthType();}
    
    
    public String getCharacterEncoding()
    { 
    	return req.getCharacterEncoding();
    }
    
    /**
     * Reports the character length of the decrypted posting data, not the byte count of the
     * received body; 0 when there is none.
     */
    public int getContentLength()
    {
        if(posting_data != null)
		{
            return posting_data.length();
		}
        return 0;
    }
    
    public String getContentType(){return req.getContentType();}
    public Cookie[] getCookies(){return req.getCookies();}
    public long getDateHeader(String name){return req.getDateHeader(name);}
    public String getHeader(String name){return req.getHeader(name);}
    public Enumeration getHeaderNames(){return req.getHeaderNames();}
    public ServletInputStream getInputStream() throws IOException {return req.getInputStream();}
    public int getIntHeader(String name){return req.getIntHeader(name);}
    public String getMethod(){return req.getMethod();}
    /**
     * While neither payload has decrypted, the wrapped request answers; otherwise only formParms
     * is consulted, so a field sent outside the encrypted payload then reads as null.
     */
    public String getParameter(String param){
    	if(query_string == null && posting_data == null)
		{
   			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletRequest.getParameter : get paremeter from HttpServletRequest - "+param+"["+req.getParameter(param)+"]");
    		return req.getParameter(param);
    	}
    	else
    	{		
    		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,"ZaldenorHttpServletRequest.getParameter :"+param);
    		return getParameterValue(param);
    	}
	}
    
    public Enumeration getParameterNames()
    {
        if(query_string == null && posting_data == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameterNames : get paremeter names from HttpServletRequest ");
            return req.getParameterNames();
        }
        else
            return formParms.keys();
    }

    /**
     * Returns the first value of a field from formParms only, with no fallback to the wrapped
     * request; reset rewinds the list cursor so each call starts at the first element.
     */
    public String getParameterValue(String param)
    {
    	String strValue = null;
        
        if(formParms.size() > 0)
        {
			LinkedList params = (LinkedList)formParms.get(param);
			
			if(params == null)
			{
				return strValue;
			}
			
			 if(params.size() > 0)
			 {
			 	params.reset();
				strValue = (String)params.nextElement();
			 }
			 else
			 {
			 	strValue = null;
			 }
			 
        }
        
        return strValue;
    }
    
    /**
     * Copies the list into an array in stored order; the result is null when the field is absent
     * or formParms is empty.
     */
    public String[] getParameterValues(String param)
    {
        String[] values = null;

        if(query_string == null && posting_data == null)
            return req.getParameterValues(param);

        if(formParms.size() > 0)
        {
            LinkedList params = (LinkedList)formParms.get(param);

			if(params == null)
			{
				return null;
			}
			
            if(params.size() > 0)
			{
                values = new String[params.size()];

                params.reset();
                for(int i=0; i<params.size(); i++)
                    values[i] = (String)params.nextElement();
            }
            else values = null;
        }
        
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameterValues():"+param);

        return values;
    }

    /**
     * Reads the field named by the swap prefix plus the trimmed name through getParameter and
     * decrypts that value with BlockOwnDecrypt2.
     */
    public String getParameterE2E(String param)
	{
		String prefix_swap = config.getE2EPrefixSwap();
		
		String param_encrypted = getParameter(prefix_swap+param.trim());
		
		return cipher_instance.BlockOwnDecrypt2(this.zaldenorSession, param_encrypted);
	}

	/**
	 * Same as getParameterE2E but reads through getParameterValue, so it never falls back to the
	 * wrapped request.
	 */
	public String getParameterValueE2E(String param)
	{
		String prefix_swap = config.getE2EPrefixSwap();
		
		String param_encrypted = getParameterValue(prefix_swap+param.trim());
		
		return cipher_instance.BlockOwnDecrypt2(this.zaldenorSession, param_encrypted);
	}
    
    public String getPathInfo(){return req.getPathInfo();}
    public String getPathTranslated(){return req.getPathTranslated();}
    public String getProtocol(){return req.getProtocol();}
    /**
     * Returns the decrypted query payload, or null, rather than the raw query string of the
     * request.
     */
    public String getQueryString(){return query_string;}
    public BufferedReader getReader() throws IOException {return req.getReader();}
    public String getRealPath(String path){return req.getRealPath(path);}
    public String getRemoteAddr(){return req.getRemoteAddr();}
    public String getRemoteHost(){return req.getRemoteHost();}
    public String getRemoteUser(){return req.getRemoteUser();}
    public String getRequestURI(){return req.getRequestURI();}
    public StringBuffer getRequestURL(){return req.getRequestURL();}
    
    /**
     * Builds a fresh map from the current parameter names to their value arrays, so it follows the
     * same decrypted-or-wrapped choice as getParameterNames.
     */
    public Map getParameterMap()
    {
		Map m = new Hashtable();
		
		for(Enumeration e = getParameterNames(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();

			String[] value = getParameterValues(name);
			
			if(!m.containsKey(name))
				m.put(name,value);

		}
				
		return m;
		
     }
        
    /**
     * Besides setting the wrapped request's encoding, with page charset enabled it rebuilds the
     * Cipher for enc and runs decrypt again, which clears formParms and refills it with the new
     * decoding; decrypt is private, so the envelope subclass also gets this base-class version.
     */
    public void setCharacterEncoding(String enc) throws java.io.UnsupportedEncodingException  
    {
    	setReqCharacterEncoding(enc);
    	
    	if(this.config.getUsePageCharset()){
    		this.cipher_instance = new Cipher(this.config, enc);											
    				
    		decrypt();
    	}
    }   
        
    public String getRequestedSessionId(){return req.getRequestedSessionId();}
    public String getScheme(){return req.getScheme();}
    public String getServerName(){return req.getServerName();}
    public int getServerPort(){return req.getServerPort();}
    public String getServletPath(){return req.getServletPath();}
    public HttpSession getSession(){return req.getSession();}
    public HttpSession getSession(boolean flag){return req.getSession(flag);}
    // Zaldenor session accessors
    public int getZaldenorAuthType(){return this.zaldenorSession.getAuthType();}
    public ZaldenorSession getZaldenorSession(){return this.zaldenorSession;}
    public String getZaldenorSessionId(){return this.zaldenorSession.getSessionId();}
    /**
     * Builds the certificate from the session's peer PEM on each call; a malformed PEM yields
     * null.
     */
    public Certificate getZaldenorUserCert(){try{return new Certificate(this.config, this.zaldenorSession.getPeerPem());}catch(InvalidCertificateFormatException icfe){return null;}}
    public String getZaldenorUserId(){return this.zaldenorSession.getUserId();}
    public boolean isRequestedSessionIdFromCookie(){return req.isRequestedSessionIdFromCookie();}
    public boolean isRequestedSessionIdFromURL(){return req.isRequestedSessionIdFromURL();}
    public boolean isRequestedSessionIdFromUrl(){return req.isRequestedSessionIdFromUrl();}
    public boolean isRequestedSessionIdValid(){return req.isRequestedSessionIdValid();}
    public void setAttribute(String key, Object o){req.setAttribute(key, o);}
    
    public String getContextPath(){return req.getContextPath();}
	public Enumeration getHeaders(String name){return req.getHeaders(name);}
	public Principal getUserPrincipal(){return req.getUserPrincipal();}
	public boolean isUserInRole(String role){return req.isUserInRole(role);}

	public Locale getLocale(){return req.getLocale();}
	public Enumeration getLocales(){return req.getLocales();}
	
	/**
	 * Stores the session as the ZaldenorSession attribute on the wrapped request before
	 * dispatching, so it travels with the request to the target.
	 */
	public RequestDispatcher getRequestDispatcher(String uripath){
		req.setAttribute("ZaldenorSession", zaldenorSession);
		return new ZaldenorRequestDispatcher(uripath, req);
	}
	public boolean isSecure(){return req.isSecure();}
	public void removeAttribute(String name){req.removeAttribute(name);}

}
