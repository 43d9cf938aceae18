/*
 * Wraps one servlet request/response pair in an encrypted page session. A constructor calls set(),
 * which requires a configuration, builds the Cipher, turns the User-Agent header into a one-letter
 * agent code, and finds a session id in parameter "q" or an SID cookie. It then opens a
 * ZaldenorSession and throws ZaldenorServletException when no usable session results. The encrypt,
 * rawEncrypt, encryptEx, csEncrypt and xmlEncrypt methods share that session and Cipher to turn
 * page text into cipher text. Most of them wrap the cipher text in JavaScript that rebuilds it in
 * chunks on the client. The agent code decides the chunk sizes and whether text is URL-encoded
 * first.
 */
package zaldenor.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;

public class ZaldenorServlet
{
    /**
     * Set once in set(); the encryption methods read it for logging and initial buffer capacity.
     */
    ZaldenorConfig xecConfig;
    /**
     * Opened in set(); the encryption methods read its user-agent code, and encrypt returns ""
     * when its session id is null.
     */
    ZaldenorSession zaldenorSession;
    /**
     * Built in set(), with the response character encoding when the config asks for page charset.
     */
    Cipher cipher_instance;

    /**
     * Wrappers around the servlet request and response bound to the session, built as the very
     * last step of set().
     */
    public ZaldenorHttpServletRequest     request;
    public ZaldenorHttpServletResponse    response;

    /**
     * The first constructor fills this before set() runs, so set() leaves it as is; with the
     * second constructor set() builds it and adds a CODEBASE carrying the configured client
     * version.
     */
    public String sZaldenorClientObject;
    
    /**
     * Escapes every byte, not only unsafe ones, as "%" plus two lowercase hex digits, so the
     * output is exactly three times the input length. Example: byte 0x3C gives "%3c"; (byte)0xE9
     * gives "%e9" because the masks drop the sign-extension bits.
     */
    static public byte[] getEscape(byte[] str)
    {
        byte[] ret = new byte[str.length * 3];
        short temp;
        
        for(int i = 0 ; i < str.length ; ++i) {
            ret[i * 3] = '%';
            // High nibble first; values 10 to 15 map to 'a' to 'f' and 0 to 9 map to '0' to '9'.
            temp = (short)((str[i] & 0xf0) >> 4);
            if(temp >= 10) ret[i * 3 + 1] = (byte)(temp - 10 + 'a');
            else ret[i * 3 + 1] = (byte)(temp + '0');
            temp = (short)(str[i] & 0x0f);
            if(temp >= 10) ret[i * 3 + 2] = (byte)(temp - 10 + 'a');
            else ret[i * 3 + 2] = (byte)(temp + '0');
        }
        
        return ret;
    }
    
    /**
     * Converts with the platform default charset, so multi-byte characters give several escapes
     * each; a null str throws NullPointerException.
     */
    static public String getEscape(String str)
    {
        return new String(getEscape(str.getBytes()));
    }
    
    /**
     * Loads its own ZaldenorConfig; any exception while loading or building the markup becomes
     * ZaldenorServletConfigException, while exceptions from set() propagate unchanged.
     */
    public ZaldenorServlet(HttpServletRequest sreq, HttpServletResponse sres)
            throws    ZaldenorServletException, ZaldenorServletConfigException
    {
    
        ZaldenorConfig objXecConfig = null;
        
        try {        
            objXecConfig = new ZaldenorConfig();
            
            sZaldenorClientObject = "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' >\n";
            sZaldenorClientObject += "<COMMENT>\n";
            sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
            sZaldenorClientObject += "<NOEMBED>\n";
            sZaldenorClientObject += "</COMMENT>\n";
            sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
            sZaldenorClientObject += "</NOEMBED>\n";
            sZaldenorClientObject += "</EMBED>\n";
            sZaldenorClientObject += "</OBJECT>\n";

            sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
            sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";
        }     
        catch (Exception e) {
            throw new ZaldenorServletConfigException("ZaldenorWeb : Cannot read zaldenor config file : " + e);
        }     
        
        set(objXecConfig, sreq, sres);
    }


    /**
     * Uses the caller's config; a null config is rejected by set() with
     * ZaldenorServletConfigException.
     */
    public ZaldenorServlet(ZaldenorConfig in_xecConfig, HttpServletRequest sreq,
                         HttpServletResponse sres)
            throws    ZaldenorServletException, ZaldenorServletConfigException
    {
        set(in_xecConfig, sreq, sres);
    }

    /**
     * Per-instance counter, raised only by encryptEx, whose value becomes part of each span id.
     */
    private int enc_count = 0;

    /**
     * Steps run in order: config check, client markup, Cipher, agent code, session id, session,
     * wrappers; any failure throws before request and response are assigned.
     */
    private void set(ZaldenorConfig in_xecConfig, HttpServletRequest sreq,
                     HttpServletResponse sres)
            throws    ZaldenorServletException, ZaldenorServletConfigException
    {
        String agent_type;

        String user_agent = sreq.getHeader("User-Agent");
        String remote_addr = sreq.getRemoteAddr();
        xecConfig = in_xecConfig;

        // Checked first because the Cipher, the session-id lookup and every log call read the
        // config.
        if (xecConfig == null)
                throw new ZaldenorServletConfigException("ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory.");

        if (sZaldenorClientObject == null) {
            sZaldenorClientObject = "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' CODEBASE='/ZaldenorObject/xw40_install.cab#Version=" + xecConfig.getClientVersion() + "' >\n";
            sZaldenorClientObject += "<COMMENT>\n";
            sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
            sZaldenorClientObject += "<NOEMBED>\n";
            sZaldenorClientObject += "</COMMENT>\n";
            sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
            sZaldenorClientObject += "</NOEMBED>\n";
            sZaldenorClientObject += "</EMBED>\n";
            sZaldenorClientObject += "</OBJECT>\n";

            sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
            sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";
        }

        // When sres is null the charset cannot be read, so the default Cipher constructor is used
        // even if page charset is enabled.
        if (xecConfig.getUsePageCharset() && sres != null)
            cipher_instance = new Cipher(xecConfig, sres.getCharacterEncoding());
        else
            cipher_instance = new Cipher(xecConfig);

        // A missing header or one containing "MSIE" gives "M". Otherwise, "Gecko" after index 0 or
        // "Opera" anywhere gives "I" when "iPhone" or "iPad" appears after index 0, else "G".
        // Anything else gives "N". Example: a header starting with "Gecko" has it at index 0 and,
        // without "Opera", becomes "N".
        if (user_agent != null && user_agent.indexOf("MSIE") == -1) { //not MSIE
            if (user_agent.indexOf("Gecko") > 0 || user_agent.indexOf("Opera") != -1) { //NS6 or etc..
                if (user_agent.indexOf("iPhone") > 0 || user_agent.indexOf("iPad") > 0) { //iPad, iPhone
                    agent_type = "I";
                } else {
                    agent_type = "G";
                }
            } else { //netscape
                agent_type = "N";
            }
        } else
            agent_type = "M";
            
        // May add an SID cookie to sres as a side effect.
        String zaldenor_session_id = getZaldenorSessionId(sreq, sres);

        if (zaldenor_session_id == null) {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING,
                            "ZaldenorHttpServlet.service : [" + 
                            remote_addr + "] invalid request. no session id.");
            throw new ZaldenorServletException("ZaldenorWeb : no session id.");
        }

        // Passes the request URI and agent code; a null getSessionId afterwards is treated as an
        // unknown or expired id.
        zaldenorSession = new ZaldenorSession(xecConfig, zaldenor_session_id,
                                          sreq.getRequestURI(), agent_type);

        if (zaldenorSession.getSessionId() == null) {
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_WARNING,
                            "ZaldenorHttpServlet.service : [" +
                                        remote_addr + 
                                        "] invalid session id , or expired session id. [" + zaldenor_session_id + "]");
                                        
            throw new ZaldenorServletException("ZaldenorWeb : Invalid session id, expired session id. [" + zaldenor_session_id + "]");
        }
        
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE,
                        "ZaldenorHttpServlet.service : [" + remote_addr + "][" +
                        zaldenor_session_id + "]");

        // Built only after the session is validated.
        request = new ZaldenorHttpServletRequest(zaldenorSession, sreq);
        response = new ZaldenorHttpServletResponse(zaldenorSession, sres);
    }


    /**
     * A non-empty "q" parameter wins. Only when it is absent or empty and SID cookies are enabled
     * is an "SID" cookie read. Returns null when neither source yields an id.
     */
    private String getZaldenorSessionId(HttpServletRequest sreq,
                                      HttpServletResponse sres)
    {
        String query_string = sreq.getParameter("q");
        int sid_end_index = -1;
        String zaldenor_session_id = null;

        if (query_string == null || query_string.equals(""))
        {
            if (xecConfig.isUseSIDCookie() == false)
                return null;

            // if using cookie, try to find SID cookie
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID");
            Cookie[] cookies = sreq.getCookies();
            if (cookies != null) {
                // The first cookie named "SID" wins; later duplicates are ignored.
                for (int i = 0; i < cookies.length; i++) {
                    if (
                    cookies[i].getName() != null &&
                    cookies[i].getName().equals("SID")
                    )
                    {
                        zaldenor_session_id = cookies[i].getValue();
                        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID [" + zaldenor_session_id + "]");
                        return zaldenor_session_id;
                    }
                }
            }

            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID ");
            return null;
        }

        // A ';' at index 0 means an empty id, so null is returned. Example: q=";x" gives null.
        if ((sid_end_index = query_string.indexOf(';')) == 0)
            return null;

        // The id is the text before the first ';', or the whole value without one. Example:
        // "abc123;extra" gives "abc123".
        if (sid_end_index < 0)
            zaldenor_session_id = query_string.substring(0,
                                                       query_string.length());
        else
            zaldenor_session_id = query_string.substring(0, sid_end_index);

        // SID 쿠키를 저장하는 경우 쿠키를 저장한다.
        if (xecConfig.isUseSIDCookie() == true)
        {
            // Re-sent on every request that carried the id in "q", with path "/" so every path on
            // the host returns it; the domain is set only when configured and non-empty.
            Cookie sid_cookie = new Cookie("SID", zaldenor_session_id);

            sid_cookie.setPath("/");

            String cookiedomain = xecConfig.getCookieDomainName();
            if (
                    cookiedomain != null &&
                    !cookiedomain.equals("")
                )
            {
                sid_cookie.setDomain(cookiedomain);
            }
            
            sres.addCookie(sid_cookie);
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set [" + zaldenor_session_id + "]");
        }

        return zaldenor_session_id;
    }


    /**
     * return ZaldenorSession
     */
    public ZaldenorSession getZaldenorSession()
    {
        return zaldenorSession;
    }


    /**
     * return cipher text with some of script tag has been encrypted
     * @param plain plain text
     */
    public String encrypt(String plain)
    {
        // Returns "" when the session has no id or plain is null.
        String cipher = new String("");

        if (zaldenorSession.getSessionId() == null || plain == null)
            return cipher;
        
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.encrypt : plain [" + plain + "]");

        String user_agent = zaldenorSession.getUserAgent();

        // For agent 'N' the text is split after each case-insensitive "</SCRIPT>", each piece
        // keeping its closing tag, and each piece goes through rawEncrypt in its own script block.
        // Example: "a</script>b" gives "a</script>" and "b", two blocks concatenated. Other agents
        // get a single rawEncrypt call.
        if (user_agent != null && user_agent.length() > 0 &&
                user_agent.charAt(0) == 'N')
        {
            String upper_plain = plain.toUpperCase();
            StringBuffer cipher_buffer = new StringBuffer(xecConfig.getResponseBufferSize());
            int last_script_end_index = 0;
            int script_end_index = 0;
            int script_end_tag_length = "</SCRIPT>".length();
            do {
                    script_end_index = upper_plain.indexOf("</SCRIPT>",
                                                last_script_end_index);
                    
                    // With no further closing tag, the rest becomes the last piece, even when
                    // empty, and the loop ends.
                    if (script_end_index == -1) {
                        cipher = plain.substring(last_script_end_index);
                    } else {
                        cipher = plain.substring(last_script_end_index,
                                             script_end_index +
                                             script_end_tag_length);
                        last_script_end_index = script_end_index + script_end_tag_length;
                    }

                    cipher_buffer.append(rawEncrypt(cipher));
            } while (script_end_index != -1);

            cipher = cipher_buffer.toString();
        } else {
            cipher = rawEncrypt(plain);
        }

        return cipher;
    }


    /**
     * return cipher text
     * @param plain plain text
     */
    public String rawEncrypt(String plain)
    {
        // A null plain gives "" with no script at all.
        if (plain == null)
            return new String("");

        String user_agent = zaldenorSession.getUserAgent();

        // For agent 'N' the text is URL-encoded by the Cipher before block encryption.
        if (user_agent != null && user_agent.length() > 0 &&
                user_agent.charAt(0) == 'N') //Netscape
        {
            plain = cipher_instance.urlEncode(plain);
        }
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : plain [" + plain + "]");
        String cipher = cipher_instance.BlockEncrypt(zaldenorSession, plain);
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher [" + cipher + "]");
        StringBuffer cipher_script = new StringBuffer(xecConfig.getResponseBufferSize());
        int i = 0;

        cipher_script.append("<SCRIPT LANGUAGE='JavaScript'>\n");

        if (user_agent != null && user_agent.length() > 0 &&
                user_agent.charAt(0) == 'N')
        {
            cipher_script.append("var s = '';\n");

            // The cipher string is emitted as JavaScript appends to s, 4096 characters each for
            // 'N' and 128 otherwise. Example: 300 characters at 128 give pieces 0-128 and 128-256,
            // then a 44-character remainder from 256.
            for (i = 0; i < (cipher.length() / 4096); i++) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 4096,
                                                      i * 4096 + 4096));
                cipher_script.append("';\n");
            }

            // A remainder line appears only when the length is not a multiple of the chunk size;
            // an empty cipher yields just "var s = '';".
            if ((cipher.length() % 4096) > 0) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 4096));
                cipher_script.append("';\n");
            }
        } else {
            cipher_script.append("var s = '';\n");

            for (i = 0; i < (cipher.length() / 128); i++) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 128,
                                                      i * 128 + 128));
                cipher_script.append("';\n");
            }

            if ((cipher.length() % 128) > 0) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 128));
                cipher_script.append("';\n");
            }
        }

        cipher_script.append("</SCRIPT>");
        // Fixed percent-escaped script, passed through unescape and document.write, placed after
        // the block that fills s.
        cipher_script.append(
                "<script>\ndocument.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n</script>");

        String ret = cipher_script.toString();
            ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher script [" + ret + "]");

        return ret;
    }

    /**
     * Like rawEncrypt, except that agents other than 'N' use BlockEncrypt2 and get an empty span,
     * named from enc_count, before the script. For them a BlockDecEx(s, spanname) call, escaped
     * with getEscape, is then written by document.write. For 'N' the output has rawEncrypt's form.
     * A null plain returns "" without touching the counter.
     */
    public String encryptEx(String plain)
    {
        int i = 0;
        String spanname = null;
        if (plain == null)
            return new String("");

        enc_count++;
                     
        String user_agent = zaldenorSession.getUserAgent();

        if (user_agent != null && user_agent.length() > 0 &&
                user_agent.charAt(0) == 'N') //Netscape
        {
            plain = cipher_instance.urlEncode(plain);
        }

        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : plain [" + plain + "]");

        String cipher = "";
        
        if(user_agent.charAt(0) != 'N')
            cipher = cipher_instance.BlockEncrypt2(zaldenorSession, plain);
        else
            cipher = cipher_instance.BlockEncrypt(zaldenorSession, plain);

        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher [" + cipher + "]");
        StringBuffer cipher_script = new StringBuffer(xecConfig.getResponseBufferSize());

        if(user_agent.charAt(0) != 'N') {
            cipher_script.append("<span id=");
            spanname = new String();
            enc_count++;
            // The name comes from the counter, so it differs on each call on this instance, and
            // the same name is passed to BlockDecEx below.
            spanname = "xw" + enc_count;
            cipher_script.append(spanname);
            cipher_script.append(">");
            cipher_script.append("</span>");
        }

        cipher_script.append("<SCRIPT LANGUAGE='JavaScript'>\n");

        if (user_agent != null && user_agent.length() > 0 &&
                user_agent.charAt(0) == 'N')
        {
            cipher_script.append("var s = '';\n");

            for (i = 0; i < (cipher.length() / 4096); i++) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 4096,
                                                      i * 4096 + 4096));
                cipher_script.append("';\n");
            }

            if ((cipher.length() % 4096) > 0) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 4096));
                cipher_script.append("';\n");
            }
        } else {
            cipher_script.append("var s = '';\n");

            for (i = 0; i < (cipher.length() / 128); i++) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 128,
                                                      i * 128 + 128));
                cipher_script.append("';\n");
            }

            if ((cipher.length() % 128) > 0) {
                cipher_script.append("s += '");
                cipher_script.append(cipher.substring(i * 128));
                cipher_script.append("';\n");
            }
        }

        cipher_script.append("</SCRIPT>");
        if(user_agent.charAt(0) != 'N') {
            // Built per call because it embeds the span name, then fully percent-escaped by
            // getEscape, so "<" becomes "%3c".
            String tag = "<script>\r\nBlockDecEx(s,'" + spanname + "');\r\n</script>";
            String s = getEscape(tag);
            cipher_script.append("<script>\ndocument.write(unescape('" + s + "'));\n</script>");
        } else {
            cipher_script.append(
                    "<script>\ndocument.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n</script>");
        }

        String ret = cipher_script.toString();
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher script [" + ret + "]");

        return ret;
    }

    /**
     * Returns bare cipher text from BlockEncrypt, with no script wrapping, no URL-encoding for any
     * agent and no session-id check; null gives "".
     */
    public String csEncrypt(String plain)
    {   
        if (plain == null)
            return new String("");
            
        return cipher_instance.BlockEncrypt(zaldenorSession, plain);
    }

    public String xmlEncrypt(String str)
    {
        String ret = null;

        if (str == null || str.equals(""))
            return new String("");

        String user_agent = zaldenorSession.getUserAgent();

        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorServlet.xmlEncrypt : call cipher.BlockEncrypt");
        String cipher = cipher_instance.BlockEncrypt(zaldenorSession, str);
        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorServlet.xmlEncrypt : cipher.BlockEncrypt cipher="+ cipher);

        StringBuffer cipher_script = new StringBuffer();
        int i;

        cipher_script.append("<SCRIPT LANGUAGE='JavaScript'>\n");
        cipher_script.append("var xmlfilepath = '';\n");
        cipher_script.append("var file = 'file://';\n");
        cipher_script.append("var encXML = '';\n");

        // Chunks are 4096 characters for 'N' and 1024 otherwise.
        if (user_agent != null && user_agent.length() > 0 &&
                user_agent.charAt(0) == 'N')
        {
            for (i = 0; i < (cipher.length() / 4096); i++) {
                cipher_script.append("encXML += '");
                cipher_script.append(cipher.substring(i * 4096,
                                                      i * 4096 + 4096));
                cipher_script.append("';\n");
            }

            if ((cipher.length() % 4096) > 0) {
                cipher_script.append("encXML += '");
                cipher_script.append(cipher.substring(i * 4096));
                cipher_script.append("';\n");
            }
        } else {
            // Example: 2500 characters give pieces 0-1024 and 1024-2048, then a 452-character
            // remainder from 2048.
            for (i = 0; i < (cipher.length() / 1024); i++) {
                cipher_script.append("encXML += '");
                cipher_script.append(cipher.substring(i * 1024,
                                                      i * 1024 + 1024));
                cipher_script.append("';\n");
            }

            if ((cipher.length() % 1024) > 0) {
                cipher_script.append("encXML += '");
                cipher_script.append(cipher.substring(i * 1024));
                cipher_script.append("';\n");
            }
        }

        cipher_script.append("xmlfilepath = file + BlockXMLDec(encXML);\n");
        cipher_script.append("</SCRIPT>\n");

        ret = cipher_script.toString();

        ZaldenorLog.write(xecConfig, ZaldenorLog.LOG_TRACE, "xmlEncrypt() =" + ret);

        return ret;
    }
}
