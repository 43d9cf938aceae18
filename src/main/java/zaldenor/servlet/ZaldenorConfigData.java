/*
 * Holds configuration values as public fields, with no behaviour beyond its defaults; the type is
 * package-private, so only code in zaldenor.servlet can use it. The constructor sets every String
 * and array field to null, every boolean to false and most int fields to 0. Only seven ints start
 * elsewhere: logLevel at 1, the five fields named with TimeOut or Timeout at 30 or 120, and
 * decScriptLineLength at -1. Because null, false and 0 are already Java's field defaults, those
 * assignments leave the starting state unchanged, while the seven others change it.
 */
package zaldenor.servlet;

/**
 * 설정 정보 값을 담는 클래스
 */
class ZaldenorConfigData 
{
	public String logDir;
	public String logFile;
    /**
     * Starts at 1; apart from the timeouts and decScriptLineLength, every other int field starts
     * at 0.
     */
    public int logLevel;

	public String keydbDir;

	/**
	 * Every host and port pair in this class starts as null and 0.
	 */
	public int raPort;
	public String raHost;
	public int raProtocol;

	public String raAdminHost;
	public int raAdminPort;

	public String certPolicy;
	public String licenceFile;

    public int responseBufferSize;
    public String useStartFunction;
    public String useSIDCookie;
    public String cookieDomainName;
    public String clientVersion;
    public String errorPageURL;

	public String privateRaAddr;
	public int privateRaPort;
    public int privateRaSocketTimeOut;


	public String privateSrvCertFN;
	public String privateSrvKeyFN;
	public String privateRaCertFN;
	public String privateCaCertFN;

    public String serverCertDN;
    public String serverKeyPwd;

    public String acceptableDnList;

    public int useRmp;
    public String rmpCertDN;
    public String rmpKeyPwd;

    public int  useRmpAgent;
    /**
     * One of three five-field groups with the same shape (useHSM, slotID, encPIN, keyObjID,
     * certObjID), repeated for xcaCert and serverCert. All three groups start false, 0, null, 0
     * and 0.
     */
    public boolean	rmpCert_useHSM;
    public int  	rmpCert_slotID;
    /**
     * Held as raw bytes rather than as a String, and null until set.
     */
    public byte[]  	rmpCert_encPIN;
    public int  	rmpCert_keyObjID;
    public int  	rmpCert_certObjID;

    /**
     * Both arrays start null, not empty, so code that reads their length must check for null
     * first.
     */
    public String 	transferDir[];
    public String 	transferMode;
    public String 	transferAddr[];

    public int   	virtualIDTimeOut;

    public String	authorityCode;


    public int	 	raPort2;
	public String 	raHost2;
	public int      raSockTimeout;

    public String zaldenorRaCertDN;
    public String zaldenorRaKeyPwd;
    public String zaldenorRaHost;
    public int zaldenorRaPort;
    public int zaldenorRaType;

    public int zaldenorRmpType;

    public String zaldenorCaCertDN;
    public String zaldenorCaKeyPwd;
    
	public boolean	xcaCert_useHSM;
	public int  	xcaCert_slotID;
	public byte[]  	xcaCert_encPIN;
	public int  	xcaCert_keyObjID;
	public int  	xcaCert_certObjID;

    public String zaldenorCaHost;
    public int zaldenorCaPort;
    public int zaldenorCaType;

    public int zaldenorCaRmpType;

	// Server Certificate HSM Mode Setting Value
	public boolean serverCert_useHSM;
	public int  serverCert_slotID;
	public byte[]  serverCert_encPIN;
	public int  serverCert_keyObjID;
	public int  serverCert_certObjID;
	
	public String TsaCert;
	public String TsaCertSerial;
	public String TsaID;
	public String TsaPwd;
	public String TsaIP;
	public int TsaPort;

	public String hash_value;
	public int hash_count;

    /**
     * Initialised here and again in the constructor to the same values. ipsets_count is a separate
     * field starting at 0 and is not derived from the array.
     */
    public String[] ipsets = null;
    public int ipsets_count = 0;

    public boolean usePageCharset;

    public int e2eMethod;
    public String e2ePrefix;
    public String e2ePrefixSwap;
    public boolean e2eCutPrefix;
	public int decScriptLineLength;

    public String signGateHost;
    public int signGatePort;
    public String signKoreaHost;
    public int 	 signKoreaPort;
    public String crossCertHost;
    public int   crossCertPort;
    public String tradeSignHost;
    public int	 tradeSignPort;
    public String ncaSignHost;
    public int	 ncaSignPort;

	public int relayRaProtocol;
    public int relayRaSockTimeout;
    public int xgateConnectTimeout;

	public ZaldenorConfigData() {
		this.logDir			= null;
		this.logFile		= null;
        this.logLevel = 1;

		this.keydbDir		= null;

		this.raPort			= 0;	
        this.raHost         = null;
		this.raProtocol		= 0;

		this.raAdminHost	= null;
		this.raAdminPort	= 0;	

		this.certPolicy		= null;
		this.licenceFile	= null;

        this.responseBufferSize = 0;
        this.useStartFunction = null;
        this.useSIDCookie   = null;
        this.cookieDomainName = null;
        this.clientVersion = null;
        this.errorPageURL = null;

		this.privateRaAddr = null;
		this.privateRaPort = 0;
        // Defaults to 30, as do raSockTimeout, relayRaSockTimeout and xgateConnectTimeout.
        this.privateRaSocketTimeOut = 30;


        this.privateSrvCertFN = null;
        this.privateSrvKeyFN = null;
        this.privateRaCertFN = null;
        this.privateCaCertFN = null;

        this.serverCertDN = null;
        this.serverKeyPwd = null;

        this.acceptableDnList = null;

        this.useRmp = 0;
        this.rmpCertDN = null;
        this.rmpKeyPwd = null;

        this.useRmpAgent = 0;
        this.rmpCert_useHSM = false;
        this.rmpCert_slotID = 0;
        this.rmpCert_encPIN = null;
        this.rmpCert_keyObjID = 0;
        this.rmpCert_certObjID = 0;

        this.transferDir = null;
        this.transferMode = null;
        this.transferAddr = null;

		// 120 is the only timeout default that is not 30.
		this.virtualIDTimeOut = 120;

		this.authorityCode = null;

		this.raPort2 = 0;
		this.raHost2 = null;
        this.raSockTimeout = 30;

		this.zaldenorRaCertDN = null;
		this.zaldenorRaKeyPwd = null;
		this.zaldenorRaHost   = null;
		this.zaldenorRaPort = 0;
		this.zaldenorRaType = 0;
		this.zaldenorRmpType = 0;

		this.zaldenorCaCertDN = null;
		this.zaldenorCaKeyPwd = null;
		this.zaldenorCaHost   = null;
		this.zaldenorCaPort   = 0;
		this.zaldenorCaType    = 0;
		this.zaldenorCaRmpType    = 0;
		this.xcaCert_useHSM = false;
		this.xcaCert_slotID = 0;
		this.xcaCert_encPIN = null;
		this.xcaCert_keyObjID = 0;
		this.xcaCert_certObjID = 0;

        this.serverCert_useHSM = false;
		this.serverCert_slotID = 0;
		this.serverCert_encPIN = null;
		this.serverCert_keyObjID = 0;
		this.serverCert_certObjID = 0;
		
		this.TsaCert = null;
		this.TsaCertSerial = null;
		this.TsaID = null;
		this.TsaPwd = null;
		this.TsaIP = null;
		this.TsaPort = 0;

		this.hash_value = null;
		this.hash_count = 0;

        this.ipsets = null;
        this.ipsets_count = 0;
		
        this.usePageCharset = false;

        this.e2eMethod = 0;
        this.e2ePrefix = null;
        this.e2ePrefixSwap = null;
        this.e2eCutPrefix = false;

		// -1 is the only negative default, so it stays distinguishable from a value explicitly set
		// to 0.
		this.decScriptLineLength = -1;

        this.signGateHost = null;
        this.signGatePort = 0;
        this.signKoreaHost = null;
        this.signKoreaPort = 0;
        this.crossCertHost = null;
        this.crossCertPort = 0;
        this.tradeSignHost = null;
        this.tradeSignPort = 0;
        this.ncaSignHost = null;
        this.ncaSignPort = 0;

		this.relayRaProtocol = 0;
        this.relayRaSockTimeout = 30;
        this.xgateConnectTimeout = 30;
	}
}
