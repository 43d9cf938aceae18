package zaldenor.servlet.jsp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import zaldenor.servlet.ZaldenorServlet;

/**
 * <p>
 *  ZaldenorJsp에 사용하기 위한 클래스 
 * 
 */
public class ZaldenorJspTag extends BodyTagSupport 
{

	private ZaldenorServlet xecobj;

	/**
	 * doAfterBody()를 사용하기 위한 tag 활성화 부분
	 * 해당 <xjsp>태그에 대한 doAfterbody() 구현함수 정의 
	 * @exception JspException
	 */
	public int doAfterBody() throws JspException { 
		// xecobj must be set before the tag runs, or the call inside the try fails and is rethrown
		// as JspException. Only the encrypted text is printed.
		BodyContent body = null;

		try {
			//<xjsp> Tag 사이의 HTML 소스를 가져옴
			body = getBodyContent();
			String value = body.getString();

			//xecobj 로 본문을 암호화함
			String enc_value = xecobj.encrypt(value);
			//<xjsp>tag를 빠져나와서 결과를 출력함
			getPreviousOut().print(enc_value);
		} catch( Exception ex ){ 
			ex.printStackTrace();		
			throw new JspException(ex.toString(), ex);
		} finally {
			body.clearBody();
		}
		return SKIP_BODY; 
    }

	/**
	 * zaldenorServlet 객체
	 * @return zaldenorServlet
	 */
	public ZaldenorServlet getXecobj() {
		return xecobj;
	}

	/**
	 * zaldenorServlet 객체설정
	 * @param xecobj
	 */
	public void setXecobj(ZaldenorServlet xecobj) {
		this.xecobj = xecobj;
	}

}
