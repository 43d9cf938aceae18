/*
 * Request wrapper for enveloped form data. The constructor picks a Cipher and an EnvelopeData,
 * using the charset parameter when page charset is on. decrypt then unwraps the eq and ep
 * parameters with EnvelopeData and splits each result into the inherited formParms. No
 * ZaldenorSession is involved, and each unwrapped string stored in query_string or posting_data
 * switches the inherited parameter methods over to formParms. isEnveloped reports whether at least
 * one payload unwrapped.
 */
package zaldenor.servlet;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.EnvelopeData;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequestEnv extends ZaldenorHttpServletRequest
{
	protected boolean isEnv = false;
	protected EnvelopeData envelope = null;

    /**
     * Uses the single-argument parent constructor, so the base-class session decrypt does not run;
     * config comes straight from the caller.
     */
    public ZaldenorHttpServletRequestEnv(ZaldenorConfig config, HttpServletRequest req)
    {
    	super(req);
		this.req = req;
		this.formParms = new Hashtable();
		this.config = config;
		
		if(this.config.getUsePageCharset()){
			String charset = req.getParameter("charset");
			
			if(charset != null && charset.length() > 0){
				try{					
					setReqCharacterEncoding(charset);
				
					this.cipher_instance = new Cipher(this.config, charset);
					
					this.envelope = new EnvelopeData(this.config, charset);
					
					ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.constructor: charset ["+charset+"]");
				}catch(java.io.UnsupportedEncodingException uee){
					this.cipher_instance = new Cipher(this.config);
					
					this.envelope = new EnvelopeData(this.config);
					
					ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.constructor: UnsupportedEncodingException ["+charset+"]");
				}
			}else{
				this.cipher_instance = new Cipher(this.config);
				
				this.envelope = new EnvelopeData(this.config);
				
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.constructor");				
			}
		}else{
			this.cipher_instance = new Cipher(this.config);
			
			this.envelope = new EnvelopeData(this.config);
			
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.constructor");
		}
		
		isEnv = decrypt();
    }    

    /**
     * Unlike the base version, this only splits and URL-decodes, with no decryption. Example:
     * "x=1&" (count 4) gives x -> 1 and start 4, which ends the loop.
     */
    private void buildFormParameters(String data)
    {
		if(data == null)
		{
			return ;
		}

        int start = 0;
        String name;
        String value;
        int pos, count;

        count = data.length();

        while((pos = data.indexOf('=', start)) != -1)
        {
            name = data.substring(start, pos);
            name = name.substring(name.lastIndexOf('&') + 1);   // a field without '=' before it is no part of the name
            start = pos + 1;
            pos = data.indexOf('&', start);
            if(pos == -1)
			{
                pos = count;
			}

            value = cipher_instance.urlDecode(data.substring(start, pos));
         
            if(!formParms.containsKey(name))
                formParms.put(name, new LinkedList());

            LinkedList params = (LinkedList)formParms.get(name);
            params.append(value);
            
            start = pos + 1;
            
            if(start >= count) break;
        }
    }

	/**
	 * Query and post payloads are handled independently and without a POST check; a failed unwrap
	 * leaves its string null and logs EnvelopeData's last error. Both feed the same map, with
	 * query values first.
	 */
	private boolean decrypt()
	{
		boolean bEnveloped = false;
		
        String param = null;

		/* get envelope query string */
		param = req.getParameter("eq");			
			if(param != null)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.decrypt : enveloped query string ["+param+"]");
				
				query_string = envelope.deEnvelopeData(param);
				if (query_string != null)
				{
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.decrypt : deEnveloped query string ["+query_string.length()+" chars]");

					buildFormParameters(query_string);
					
					bEnveloped = true;
				} 
				else
				{
					ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.decrypt : can't deEnvelope query string. ["+envelope.getLastError()+":"+envelope.getLastErrorMsg()+"]");
				}
			}			

		/* get envelope posting data */
		String postParam = req.getParameter("ep");
		if(postParam != null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.decrypt : enveloped post data ["+postParam+"]");

			posting_data = envelope.deEnvelopeData(postParam);
			if (posting_data != null)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequestEnv.decrypt : deEnveloped post data ["+posting_data.length()+" chars]");
				
				buildFormParameters(posting_data);
				
				bEnveloped = true;
			} 
			else
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.decrypt : can't deEnvelope post data ["+envelope.getLastError()+":"+envelope.getLastErrorMsg()+"]");
			}
		}
		
		// This warning covers only the case where neither parameter was sent, not failed unwraps.
		if(param == null && postParam == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequestEnv.decrypt : no enveloped data");
		}
		
		return bEnveloped;
	}
	
	public boolean isEnveloped(){
		return isEnv; 
	}
}
