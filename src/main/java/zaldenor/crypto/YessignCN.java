/*
 * Splits a certificate CN of the form Korean name, English name in parentheses, 4-character
 * organisation code and serial into four fields; any part that cannot be found stays null.
 */
package zaldenor.crypto;

public class YessignCN {
	/*
	 * 인증서 subject부에 들어가는 CN 값 "한글명(영문명)기관코드일련번호" 형식에서
	 * 한글명, 영문명, 4자리 기관코드와 일련번호를 분리해내기 위한 클래스이다.
	 */
	public YessignCN(String cn)
	{
		parse_cn_value(cn);
	}
	private void parse_cn_value(String cn)
	{
		int koreanPos = 0;
		int endOfEngPos = 0;
		endOfEngPos = cn.lastIndexOf(')');
		
		if (endOfEngPos == -1)
			return;
			
		// At least four characters must follow the last ')'. For example, "가나(Ab)1234567" gives
		// orgCode "1234" and id "567".
		if (cn.length() < endOfEngPos + 5)
			return;
		
		this.orgCode = cn.substring(endOfEngPos + 1, endOfEngPos+5);
		this.id = cn.substring(endOfEngPos + 5);
		
		// orgCode and id are already set here, so a CN with no '(' keeps them and leaves only both
		// names null.
		koreanPos = cn.lastIndexOf('(');
		if (koreanPos == -1)
			return;
		
		
		this.kName = cn.substring(0, koreanPos);
		
		this.eName = cn.substring(koreanPos + 1, endOfEngPos);
	}
	
	public String getKName()
	{
		return kName;
	}
	public String getEName()
	{
		return eName;
	}
	public String getOrgCode()
	{
		return orgCode;
	}
	public String getId()
	{
		return id;
	}
	private String kName;
	private String eName;
	private String orgCode;
	private String id;
}
