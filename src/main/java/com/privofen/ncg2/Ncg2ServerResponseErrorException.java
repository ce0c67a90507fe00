/*
 * Carries an error reported by the license server: a numeric server code, its message, and
 * optionally the raw request, its plain form and the raw response for diagnosis. Callers pick the
 * constructor that matches what they know. Fields a constructor does not set keep their
 * empty-string defaults, and the code stays 0. The constants name server codes but are not unique
 * per value, so compare codes by number rather than mapping a number back to a single name.
 */
package com.privofen.ncg2;

public class Ncg2ServerResponseErrorException extends Ncg2Exception{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The empty-string defaults let getters return "" rather than null when a short constructor is
	 * used; the full constructor stores whatever it is given, including null.
	 */
	private String mServerErrorMsg = ""; // 서버로부터 받은 Error Msg
	/**
	 * Left at 0 by the two constructors that take no code.
	 */
	private int mServerErrorCode; 
	private String mRequestPlainData = "";
	private String mRequestRowData = "";
	private String mResponseRowData = "";
	

    
	//EXCEPTION CODE 정의 ++
	
    public static final int ERROR_MIN = 1000;
    public static final int ERROR_GATEWAY_ERROR_1001 = 1001;
    public static final int ERROR_INVALID_PACK_DATA_ERROR_2001 = 2001;
    public static final int ERROR_GATEWAY_ERROR_1002 = 1002;
    public static final int ERROR_INVALID_PACK_DATA_ERROR_3000 = 3000;
    public static final int ERROR_GATEWAY_ERROR_1003 = 1003;
    public static final int ERROR_INVALID_PACK_DATA_ERROR_3004 = 3004;
    public static final int ERROR_GATEWAY_ERROR_1004 = 1004;
        
    public static final int ERROR_DB_ERROR_8000 = 8000;
    public static final int ERROR_DB_ERROR_8001 = 8001;
    public static final int ERROR_DB_ERROR_8002 = 8002;
        
    public static final int ERROR_INVALID_DATA_ERROR_9001 = 9001;
    public static final int ERROR_INVALID_DATA_ERROR_9003 = 9003;
    public static final int ERROR_DEVICE_OVER = 4002;
    public static final int ERROR_INVALID_DATA_ERROR_9999 = 9999;
    public static final int ERROR_MAX = 9999;
	
    public static final int ERROR_CERT_NOT_EXIST = 3001;
    public static final int ERROR_DB_INTERNAL_ERROR = 2000;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_2002 = 2002;
    /**
     * 3000 here equals ERROR_INVALID_PACK_DATA_ERROR_3000, and ERROR_CERT_NOT_EXIST equals
     * ERROR_INVALID_LIC_DATA_ERROR_3001, so a switch can carry only one label for each of these
     * values.
     */
    public static final int ERROR_CERT_ALREADY_EXIST = 3000;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_3001 = 3001;    
    public static final int ERROR_INVALID_LIC_DATA_ERROR_2003 = 2003;
   
    public static final int ERROR_DEVIC_NOT_REGIST = 4000;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_2004 = 2004;    
    public static final int ERROR_INVALID_LIC_DATA_ERROR_5002 = 5002;
    public static final int ERROR_SVR_MODULE_ERROR_5001 = 5001;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_2005 = 2005;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_2006 = 2006;
    
    /**
     * Codes 5003, 5005 and 5006 each have two names in this block.
     */
    public static final int ERROR_CANNOT_ISSUE_LICENSE = 5003;
    public static final int ERROR_CANNOT_FIND_CID = 5004;    
    public static final int ERROR_CANNOT_FIND_SID = 5005;
    public static final int ERROR_GATEWAY_RESPONSE_ERROR = 5006;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_5003 = 5003;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_5005 = 5005;
    public static final int ERROR_INVALID_LIC_DATA_ERROR_5006 = 5006;
    public static final int ERROR_GATEWAY_INTERNAL_ERROR = 5007;
    
    public static final int ERROR_DATASET_INVALID = 7003;
    public static final int ERROR_DH_INIT_FAILED = 7004;
    public static final int ERROR_INVALID_PACK_DATA_ERROR_7000 = 7000;    
    public static final int ERROR_SVR_MODULE_ERROR_7002 = 7002;
    public static final int ERROR_SVR_MODULE_ERROR_7003 = 7003;
    public static final int ERROR_SVR_MODULE_ERROR_7005 = 7005;
    public static final int ERROR_SVR_MODULE_ERROR_7006 = 7006;
    public static final int ERROR_SVR_MODULE_ERROR_7007 = 7007;
    
    public static final int ERROR_HMAC_IS_INVALID = 6001;
    
    public static final int ERROR_NOT_SUPPORT_MODE = 9999;

    
    /**
     * error server from Gateway
     */
    public static final int ERROR_LICENSE_GATE_WAY_RESPONSE_ERROR = 9090;
    
    //EXCEPTION CODE 정의 --

	public String getRequestPlainData() {
		return mRequestPlainData;
	}

	public String getRequestRowData() {
		return mRequestRowData;
	}

	public String getResponseRowData() {
		return mResponseRowData;
	}

	
	public int getServerErrorCode() {
		return mServerErrorCode;
	}
	
	public String getServerErrorMsg() {
		return mServerErrorMsg;
	}
	

    /**
     * The parameters take the raw request before the plain request, an order that differs from the
     * field declarations, so check the argument order when calling.
     */
    public Ncg2ServerResponseErrorException(String msg, int errorCode, String errorMsg, String requestRowData, String requestPlainData, String responseRowData){
    	super(msg);
    	mServerErrorCode = errorCode;
    	mServerErrorMsg = errorMsg;
    	mRequestRowData = requestRowData;
    	mRequestPlainData = requestPlainData;
    	mResponseRowData = responseRowData;
    }
    
    
    public Ncg2ServerResponseErrorException(String msg, int errorCode, String errorMsg){
        super(msg);
        mServerErrorCode = errorCode;
        mServerErrorMsg = errorMsg;
    }       
    
    /**
     * Leaves getServerErrorCode() at 0.
     */
    public Ncg2ServerResponseErrorException(String msg, String errorMsg){
        super(msg);
        mServerErrorMsg = errorMsg;
    }
    
    /**
     * Every getter returns its default: empty strings and code 0.
     */
    public Ncg2ServerResponseErrorException(){
        super();
    }
}
