package com.privofen.ncg2;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Ncg2Agent 인터페이스를 정의한다.
 *
 */
public abstract class Ncg2Agent {
	/**
	 * 오프라인 지원 정책을 정의하는 열거체 값
	 *
	 */
	public enum OfflineSupportPolicy {
		/** 오프라인 사용을 지원하지 않는다. */
		NotSupportOffline(1),
		/** 오프라인 사용을 지원한다. */
		OfflineSupport(2);
		
		/**
		 * This field belongs to the shared enum constant, so a value set through one caller is
		 * seen by every user of that policy.
		 */
		private int countOfExecutionLimit = 0; //실행 카운트
		private int policyCode;
		
		/**
		 * Policy codes are 1 and 2, matching the order described in the init docs.
		 */
		OfflineSupportPolicy(int policyCode) {
			this.policyCode = policyCode;
		}
		
		/**
		 * getCountOfExecutionLimit 
		 * 누적 실행 카운트를 반환한다. 
		 */
		public int getCountOfExecutionLimit() {
			return countOfExecutionLimit;
		}
		
		/**
		 * getPolicyCode
		 * 정책 코드값을 반환한다. 
		 */
		public int getPolicyCode() {
			return policyCode;
		}
		
		/**
		 * setCountOfExecutionLimit
		 * 누적 실행 카운트를 저장한다. 
		 * @param countOfExecutionLimit
		 */
		public void setCountOfExecutionLimit(int countOfExecutionLimit) {
			this.countOfExecutionLimit = countOfExecutionLimit;
		}

	}
	
	/**
	 * CencDecrypt 객체를 정의한다.
	 *
	 */
	public interface NcgCenc {
		/**
		 * Must succeed before samples are decrypted. clearCencDecrypt releases what it prepared.
		 */
		public int prepareCencDecrypt() throws Ncg2CencException;

		/**
		 * Selects the license by content id and site id for the following decrypt calls.
		 */
		public int setLicense(final String strCID, final String strSID);

		/**
		 * intClearBytes and intEncryptedBytes describe the subsample layout, one entry per
		 * subsample.
		 */
		public byte[] decryptCencSample(final byte[] sampleData, final int nSampleOffset, 
				final int[] intClearBytes, final int[] intEncryptedBytes, final byte[] initVector)  throws Ncg2CencException;

		public void clearCencDecrypt();
	}

	/**
	 * NcgFile 객체를 정의한다.
	 *
	 */
	public interface NcgFile {
		/**
		 * open
		 * NcgFile 을 개방한다.
		 * @param path 파일 경로
		 */
		public void open(String path);

		/**
		 * prepare
		 * 재생을 위한 사전준비
		 */
		public void prepare();
	
		/**
		 * A stream over the file contents after open.
		 */
		public InputStream getInputStream();

		/**
		 * 현재 파일 포인터를 구한다. (단위: byte)
		 * @return
		 * @throws Ncg2Exception
		 */
		public long getCurrentFilePointer() throws Ncg2Exception;

		/**
		 * 현재 파일이 저장된 전체 용량에서 헤더(메타 데이터) 부분이 차지하는 용량을 구한다. (단위: byte)
		 * @return
		 */
		public int getHeaderSize();

		/**
		 * FileStream상의 오프셋을 변경한다.
		 * @param offset 변경 size
		 * @param eSeekMethod NcgFile Seek 동작 모드
		 * @throws Ncg2Exception
		 *
		 * @see NcgFile.SeekMethod
		 */
		public void seek(long offset, SeekMethod eSeekMethod) throws Ncg2Exception;

		/**
		 * 현재 파일의 FileStream으로부터 읽는다.
		 *
		 * @param buffer output
		 * @param length 읽을 길이
		 * @return 실제로 읽은 길이 반환
		 * @throws Ncg2Exception
		 */
		public long read(byte[] buffer, long length) throws Ncg2Exception;

		/**
		 * Releases the file opened with open.
		 */
		public void close();

		/**
		 * 
		 * decreasePlayCount
		 * 재생 카운트를 1개 감소시킨다.
		 *
		 */
		public int decreasePlayCount();
		
		/**
		 * NcgFile 을 개방한다.
		 * @param path 파일 경로
		 * @param isPlay play 의도 여부
		 */
		void open(String path, boolean isPlay);

		/**
		 * Reference point for the offset passed to seek.
		 */
		enum SeekMethod {
			/** FileStream의 시작 오프셋을 기준으로 한다.*/
			Begin,
			/** FileStream의 현재 오프셋을 기준으로 한다. */
			Current,
			/** FileStream의 끝 오프셋을 기준으로 한다 */
			End
		}

	}

	/**
	 * HttpRequestCallback 객체를 정의한다.
	 *
	 */
	public static interface HttpRequestCallback {
		/**
		 * HTTP 요청 결과를 문자열로 반환한다.
		 * @param url 접속할 URL 주소
		 * @param postData 전송할 데이타
		 * @return 서버 응답 데이터
		 * @throws NcgHttpRequestException
		 */
		abstract public String sendRequest(String url, String postData)
				throws NcgHttpRequestException;

		/**
		 * HTTP 요청 응답을 바이트 배열로 받는다.
		 * @param url 접속할 URL 주소
		 * @param postData 전송할 데이타
		 * @return 응답 파일 데이터
		 * @throws NcgHttpRequestException
		 */
		abstract public byte[] sendRequestResponseBytes(String url,
				String postData) throws NcgHttpRequestException;

		/**
		 * HTTP 요청 결과를 지정한 길이만큼 읽어서 바이트 배열로 응답을 받는다.
		 *
		 * @param url         접속할 URL 주소
		 * @param postData    전송할 데이타
		 * @param startOffset 요청 응답 데이터 시작 offset
		 * @param size        요청 응답 데이터 크기
		 * @return 응답 파일(partial) 데이터
		 * @throws NcgHttpRequestException
		 */
		abstract public byte[] sendRequest(String url, String postData, int startOffset, int size)
				throws NcgHttpRequestException;
	}

	/**
	 * Receives diagnostic logs and exceptions reported by the agent.
	 */
	public interface NcgExceptionalEventListener
	{
		/**
		 * 참고용 로그를 기록한다.
		 */
		void log(String log);

		/**
		 * 개별 Exception보고용
		 */
		void logException(Exception e);
	}

	/**
	 * Carries the HTTP status so callers can tell server errors from transport failures. The
	 * message text is kept in lastErrorMsg, not in the Throwable message.
	 */
	public static class NcgHttpRequestException extends Exception {

		private static final long serialVersionUID = 1L;
		private String mLastErrorMsg;
		private int mHttpStatusCode;
		private String mHttpStatusMsg;

		public NcgHttpRequestException(int apiStatusCode, String apiStatusMsg,
									   String lastErrorMsg) {
			super();
			mHttpStatusCode = apiStatusCode;
			mHttpStatusMsg = apiStatusMsg;
			mLastErrorMsg = lastErrorMsg;
		}

		public int getHttpStatusCode() {
			return mHttpStatusCode;
		}

		public String getHttpStatusMsg() {
			return mHttpStatusMsg;
		}

		public String getLastErrorMsg() {
			return mLastErrorMsg;
		}
	}

	/**
	 * Content Identifier 조회시 Header 정보 리턴을 위한 객체를 정의한다.
	 *
	 */
	public class HeaderInformation {
		/** 서비스 사업자 명(판매처) */
		public String serviceProvider;
		/** 컨텐츠 식별자 */
		public String contentID;
		/** 사업자 식별자 */
		public String siteID;
		/** 패키징 된 날짜 */
		public String packageDate;
		/** 컨텐츠 바인딩 정보 */
		public String binding;
		/** 서비스 제공 URL */
		public String acquisitionURL;
	}

	/**
	 *
	 * LicenseValidation
	 * 사용권 유효 검증 결과 코드를 정의한다.
	 *
	 */
	public enum LicenseValidation {
		/** 체크상 사용권리가 유효하다. */
		ValidLicense,
		
		/** 사용권리가 없다. */
		NotExistLicense,
		
		/** 사용권리가 만료되었다. */
		ExpiredLicense,
		
		/** 사용권리 시작날짜 전 사용을 시도하고 있다. */
		BeforeStartDate,
		
		/** 정책 카운트를 초과하였다.*/
		ExceededPlayCount,
		
		/** 외부장치 전용 제한 규칙을 위반하였다. */
		ExternalDeviceDisallowed,

		/** 기기가 루팅된 상태이다. */
		RootedDeviceDisallowed,

		/** 기기 시간이 변조되었다. */
		DeviceTimeModified,

		/** 오프라인 사용이 지원되지 않는다.*/
		OfflineNotSupported,

		/** 오프라인 상태가 너무 오래 지속되었다. */
		OfflineStatusTooLong,

		/** 라이센스 앱이 아닙니다. */
		NotAuthorizedAppID,

		/** 스크린 리코더 화면 캡쳐 감지를 하였다. */
		ScreenRecorderDetected;

		/**
		 * Like the policy count, this data sits on a shared enum constant and is overwritten by
		 * each setter call.
		 */
		private HashMap<String, String> mExtraData = null;

		public HashMap<String, String> getExtraData() {
			return mExtraData;
		}

		public void setExtraData(HashMap<String, String> extraData) {
			mExtraData = extraData;
		}
	}

	/**
	 * LicenseInformation
	 * 사용자단말에 설치된 사용권리 정보를 정의한다.
	 *
	 */
	public class LicenseInformation {
		/**  재생 정보 : 재생시작일시 */
		public String playStartDate;
		/**  재생 정보 : 재생종료일시 */
		public String playEndDate;
		/**  재생 정보 : 재생시간 */
		public int playDurationHour;
		/**  재생 정보 : 재생가능 횟수 */
		public int playTotalCount;
		/**  재생 정보 : 남은 재생가능 횟수 */
		public int playRemainCount;
		/**  재생 정보 : 추가확인방법 */
		public String playVerificationMethod;
		/**  재생 정보 : 외부 장치 출력 제한 */
		public int opt_externalDisplay = 0x61;
		/**  재생 정보 : aps */
		public int opt_aps = 0x00;
		/**  재생 정보 : cgms_a */
		public int opt_cgms_a = 0x00;
		/**  재생 정보 : cavendish */
		public int opt_cavendish = 0x00;
		/**  재생 정보 : hdcp */
		public int opt_hdcp = 0x00;
		/**  재생 정보 : 비정상기기 플레이 제한*/
		public int abnormal_device = 0x61;
		/**  재생 정보 : 비정상기기 사용이력 정보 전송*/
		public int abd_sendreport = 0x00;
		/**  재생 정보 : 외부장치신호 확인에 따른 재생 제한 */
		public int abd_externaldisplay;
		/**
		 * The validation result from when this information was read.
		 */
		public LicenseValidation licenseValidation;
	}

	/**
	 * init 함수
	 * @param ctx
	 * @param supportPolicy 1.NotSupportOffline : 오프라인 사용을 하지 않음 / 2.OfflineSupport : 오프라인 제한을 제공
	 */
	abstract public void init(Context ctx, OfflineSupportPolicy supportPolicy);

	/**
	 * init 함수
	 * @param ctx
	 * @param supportPolicy 1.NotSupportOffline : 오프라인 사용을 하지 않음 / 2.OfflineSupport : 오프라인 제한을 제공
	 * @param licenseKey 라이선스 키
	 */
	abstract public void init(Context ctx, OfflineSupportPolicy supportPolicy, String licenseKey);

	/**
	 * init 함수 - authAppId를 사용하여 init 수행
	 * @param ctx
	 * @param supportPolicy 1.NotSupportOffline : 오프라인 사용을 하지 않음 / 2.OfflineSupport : 오프라인 제한을 제공
	 * @param licenseKey 라이선스 키
	 * @param authAppId 인증 앱 ID
	 */
	abstract public void init(Context ctx, OfflineSupportPolicy supportPolicy, String licenseKey, String authAppId);

	/**
	 * init 함수 - authAppId, enableNcgSecureId를 사용하여 init 수행
	 * @param ctx
	 * @param supportPolicy 1.NotSupportOffline : 오프라인 사용을 하지 않음 / 2.OfflineSupport : 오프라인 제한을 제공
	 * @param licenseKey 라이선스 키
	 * @param authAppId 인증 앱 ID
	 * @param enableNcgSecureId NCG 보안 디바이스 ID 사용 여부
	 */
	abstract public void init(Context ctx, OfflineSupportPolicy supportPolicy, String licenseKey, String authAppId, boolean enableNcgSecureId);

	/**
	 * isInitialized 이 객체가 초기화 되었는가?
	 *
	 * @return true: 초기화됨. false: 초기화되지 않음.
	 */
	abstract public boolean isInitialized();

	/**
	 * release 이 객체 내부 자원을 해제한다.
	 */
	abstract public void release();

	/**
	 * isNcgContent 주어진 파일이 NCG 파일인가?
	 *
	 * @param strFilePath NCG 파일 경로
	 * @return true : NCG 파일임, false : NCG 파일 아님
	 * @throws Ncg2Exception
	 */
	abstract public boolean isNcgContent(String strFilePath) throws Ncg2Exception;

	/**
	 * 사용권리를 서버로부터 얻는다.
	 *
	 * @param strCID  콘텐츠 ID
	 * @param strSID  사이트 ID
	 * @param strURL  사용권리 발행을 위한 URL
	 * @param strPDXS 사용권리 발행을 위한 요청 XML 문자열
	 */
	abstract public void acquireLicenseByCID(String strCID, String strSID, String strURL, String strPDXS);

	/**
	 * Same as the four-argument form, with custom data added to the request.
	 */
	abstract public void acquireLicenseByCID(String strCID, String strSID, String strURL, String strPDXS, String strCustomDatas);

	/**
	 * When useLicenseServerSideCID is true, the CID configured on the license server is used.
	 */
	abstract public void acquireLicenseByCID(String strCID, String strSID, String strURL, String strPDXS, String strCustomDatas, boolean useLicenseServerSideCID);

	/**
	 * 사용권 발행요청
	 * 
	 * @param strPath
	 *            콘텐츠 이름
	 * @param strSID
	 *            사이트 ID
	 * @param strURL
	 *            사용권 발행을 위한 URL 주소
	 */
	abstract public void acquireLicenseByPath(String strPath, String strSID, String strURL);

	/**
	 * 사용권 발행요청
	 *
	 * @param path 콘텐츠 이름
	 * @param sid 사이트 ID
	 * @param acquireString 사용권 발행을 위한 URL 주소
	 */
	abstract public void acquireLicenseByPath(String path, String sid, String acquireString, boolean useLicenseServerSideCID);

	/**
	 * Token-based issuing with an explicit CID and PDXS string.
	 */
	abstract public void acquireLicenseByToken(String strToken, String strCID, String strSID, String strURL, String strPDXS, boolean strUserBasedPricing);


	/**
	 * 토큰으로 사용권을 발행받는다.
	 * 
	 * @param useLicenseServerSideCID true설정시 CID는 라이센스서버 설정값 적용, false설정시 CID는 콘텐츠 파일을 로컬 설정값 적용
	 */
	abstract public void acquireLicenseByToken(String strToken, String strSID, boolean useLicenseServerSideCID) throws Ncg2Exception;
	
	/**
	 * 라이센스를 수동 저장한다.
	 * @param strCID
	 * @param strSID
	 * @param licenseKey
	 * @param licenseData
	 * @param nPlayTotal
	 * @param nPlayHour
	 * @param nPlayRemain
	 * @param isUserBasedPricing
	 */
	abstract public void addLicense(String strCID, String strSID, String licenseKey, String licenseData, int nPlayTotal, int nPlayHour, int nPlayRemain, boolean isUserBasedPricing);

	/**
	 * Stores a license for the given CID and SID without the explicit fields.
	 */
	abstract public void addLicense(String strCid, String strSid);

	/**
	 * 서버 시간을 동기화 한다.
	 * @throws Ncg2Exception
	 */
	abstract public void updateSecureTime() throws Ncg2Exception;

	/**
	 * 모든 임시 라이선스를 삭제한다.
	 */
	abstract public void removeAllTemporaryLicense();
	
	/**
	 * 주어진 파일 경로에 대해 해당 사용권리의 유효성을 검사한다.
	 *
	 * @param strFilePath 콘텐츠 파일 경로 명
	 * @return 유효 검증 결과
	 * @throws Ncg2Exception
	 *
	 * @see LicenseValidation
	 */
	abstract public LicenseValidation checkLicenseValid(String strFilePath) throws Ncg2Exception;

	/**
	 * 주어진 CID 와 SID 에 대한 사용권리 유효성을 판별한다.
	 *
	 * @param strCID 콘텐츠 ID
	 * @param strSID 사업자 ID
	 * @return 유효 검증 결과
	 */
	abstract public LicenseValidation checkLicenseValidByCID(String strCID, String strSID);

	/**
	 * Validity check by CID alone, without a site id.
	 */
	abstract public LicenseValidation checkLicenseValidByCID(String strCID);

	/**
	 * 사용권리를 확인한다.
	 *
	 * @param strCID 콘텐츠 ID
	 * @return 사용권 보유 true, 미보유시 false
	 */
	abstract public boolean isLicenseValid(String strCID) throws Ncg2Exception;

	/**
	 * 주어진 파일의 사용권리를 삭제한다.
	 *
	 * @param strPath NCG 파일 경로.
	 * @throws Ncg2Exception
	 */
	abstract public void removeLicenseByPath(String strPath) throws Ncg2Exception;

	/**
	 * 주어진 CID 와 SID 에 대한 사용권리를 삭제한다.
	 *
	 * @param strCID 콘텐츠 ID
	 * @param strSID 사이트 ID
	 * @throws Ncg2Exception
	 */
	abstract public void removeLicenseByCID(String strCID, String strSID) throws Ncg2Exception;

	/**
	 * Removes the license for a CID without a site id.
	 */
	abstract public void removeLicenseByCID(String strCID) throws Ncg2Exception;

	/**
	 * 로컬에 저장된 사용권리 모두를 삭제한다
	 */
	abstract public void removeLicenseAllCID();

	/**
	 * 주어진 파일의 헤더 정보를 구한다.
	 *
	 * @param strPath NCG 파일 경로.
	 * @return 헤더 정보
	 */
	abstract public HeaderInformation getHeaderInfo(String strPath);

	/**
	 * NcgFile 객체를 생성하여 반환한다.
	 *
	 * @return NcgFile
	 * @see NcgFile
	 */
	abstract public NcgFile createNcgFile();

	/**
	 * NcgCenc 객체를 반환한다.
	 *
	 * @return NcgCenc
	 */
	abstract public NcgCenc getNcgCenc();

	/**
	 * 플레이 카운트를 1회 감소시킨다.
	 *
	 * @param strCID 콘텐츠 ID
	 */
	abstract public void decreasePlayCount(String strCID);

	/**
	 * RO DB 파일을 제거한다.
	 *
	 * @param ctx 주어진 Context.
	 */
	abstract public void removeRODBFile(Context ctx, String appID);

	/**
	 * Removes the RO DB file without an app id.
	 */
	abstract public void removeRODBFile(Context ctx);

	/**
	 * 로그 수집 요청
	 */
	abstract public void enableLog();

	/**
	 * Turns off the logging enabled by enableLog.
	 */
	abstract public void disableLog();

	/**
	 * 현재 로그 활성화 상태
	 */
	abstract public boolean isEnabledLog();

	/**
	 * 주어진 파일의 라이선스 정보를 구한다.
	 *
	 * @param strPath NCG 파일 경로.
	 * @return 라이선스 정보
	 */
	abstract public LicenseInformation getLicenseInfo(String strPath);

	/**
	 * 디바이스 ID를 직접 구하도록 설정한다.
	 */
	abstract public void enableDirectlyDeviceID();

	/**
	 * CID, SID 로 해당 사용권리 정보를 구한다.
	 *
	 * @param strCID 콘텐츠 식별자(Content Identifier)
	 * @param strSid 사업자 식별자(Site Identifier)
	 * @return 라이선스 정보
	 */
	abstract public LicenseInformation getLicenseInfoByCID(String strCID, String strSid);

	/**
	 * 현재 서버 기준 시간을 가져온다.
	 *
	 * @return 현재 보안 시간
	 */
	abstract public String getCurrentSecureTime();

	/**
	 * 지정한 URL 주소의 데이터를 다운로드하고 내부 키로 복호화한 후 그 데이터를 반환한다.
	 *
	 * @param strSourceURL 소스 주소
	 * @return 복호화된 데이터
	 */
	abstract public String downloadAndDecryptByNcgSdkPrivateKey(String strSourceURL);

	/**
	 * 커스텀 채널 요청을 보내고 결과를 반환한다.
	 *
	 * @param url        채널의 URL
	 * @param parameters 타입, 요청값 등
	 */
	abstract public String sendCustomChannelRequest(String url, String parameters);

	/**
	 * Device ID를 구한다.
	 *
	 * @return Device ID
	 */
	abstract public String getSecureDeviceID();
	
	/**
	 * 사용권 별 DRM Type을 조사한다.
	 *
	 * @param pdxs 사용권리 발행을 위한 요청 XML 문자열.
	 * @return true: Method Type A, false: Method Type B
	 */
	abstract public boolean checkMethodTypeA(String pdxs);

	/**
	 * PallyCon 파일인지 판별한다.
	 *
	 * @param path NCG 파일 경로
	 */
	abstract public boolean isPallyconFile(final String path);

	/**
	 * Package-private step the agent runs after a download, given the local path and source URL.
	 */
	abstract void processAfterDownload(final String path, final String url) throws Ncg2Exception;

	/**
	 * NCG 에이전트의 HTTP Request 요청시 사용될 Callback Interface를 설정
	 * @param httpRequestCallback
	 */
	abstract public void setHttpRequestCallback(final Ncg2Agent.HttpRequestCallback httpRequestCallback);
	
	/**
	 * Get HTTP Request Callback 
	 * @return HTTP Request Callback
	 */
	abstract public HttpRequestCallback getHttpRequestCallback();
	
	/**
	 * 기본 누적 실행 제한 횟수
	 */
	public static final int DEFAULT_COUNT_OF_EXECUTION_LIMIT = 0;
	
	/**
	 * Screen-Recorder Detecting
	 * @param eneable
	 */
	abstract public void enableScreenRecorderDetecting(boolean eneable);
	
	/**
	 * 루팅 검사 수준을 설정한다.
	 */
	abstract public void setRootingCheckLevel(int level);
	
	/**
	 * Reads type A information, matching checkMethodTypeA.
	 */
	abstract public String readPallyconInfoTypeA();
	
	abstract public String readPallyconInfoTypeB();
	abstract public String readPallyconInternalInfoTypeA();

	/**
	 * Registers the listener for logs and exceptions reported by the agent.
	 */
	abstract public void setExceptionalEventListener(final NcgExceptionalEventListener callablePointer);

	/**
	 * Checks the given device ids against a section of the decrypted file.
	 */
	abstract public int serialAuthentication(Context ctx, String[] deviceIDList, final File decryptedFile, String sectionName) throws Ncg2Exception;
	
	/**
	 * Handle of the native core context, as a long.
	 */
	abstract public long getNcgCoreContext();
	abstract public Ncg2LocalWebServer getLocalWebServer();
	
}
