/*
 * Reads and writes the app-area data file through native routines and exposes native user-agent
 * and modified-device checks. The file is newline-separated: its first line holds the terminal id,
 * and a line starting with the package name plus "=" holds the auth code, Google id and Facebook
 * id separated by tabs. Each load, save and delete first runs checkStorage and passes the svno
 * from a new SgpResource to native code. Stored auth codes and term ids are limited to ASCII
 * letters and digits.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.os.Environment;

import com.solrodex.sgp.common.SgpResource;

import app.device.AppInfo;
import debuglog.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgpUtility {

	private static final String TAG = SgpUtility.class.getSimpleName();

	public native static String nativeGetUserAgent( Context context );

	private native static int nativeWriteFile( Context context, String file, boolean isExternalStorage, int svno, String data );
	private native static String nativeReadFile( Context context, String file, boolean isExternalStorage, int svno );
	private native static int nativeDeleteFile( Context context, String file, boolean isExternalStorage, int svno );
	private native static int nativeCheckNT( Context context );

	public native static String nativeTest( Context context );

	static {
		// Runs when the class is first initialized, so any use of this class needs the native
		// library present.
		System.loadLibrary("SgpUtility");
	}

	private static SgpApplication mApp = null;
	/**
	 * Set to true once a setAuthCode write returns 0.
	 */
	private static AtomicBoolean save = new AtomicBoolean();

	/** 外部ストレージとアプリ領域が使用可能か確認するメソッド
	 * */
	public static boolean checkStorage(Context context) throws Exception {
		// External storage is checked first and throws if it is not mounted; only the app-area
		// result is returned.
		checkStorage(context, true);  //外部ストレージをチェック
		return checkStorage(context, false);	//アプリ領域をチェック
	}

	/**
	 *<pre>
	 * ファイルに保存する権限を持っているかチェック 複数のメソッドより呼ばれるのでsynchronized無し
	 *</pre>
	 * @return 使用可能な場合 true、context が null の場合 false
	 * @throws Exception ストレージが使用できない場合
	 */
	private static boolean checkStorage(Context context, boolean isExternalStorage) throws Exception
	{
		// For the app area the storage state is ignored. Returns false only when context is null
		// and throws IOException when external storage is not mounted or a directory is null.
		boolean result = false;
		try {
			String state = Environment.getExternalStorageState();
			if ( !isExternalStorage || Environment.MEDIA_MOUNTED.equals( state ) ) {
				if( context!=null ) {
					File sgpDir = isExternalStorage ? Environment.getExternalStorageDirectory() : context.getFilesDir();
					if (null == sgpDir) {
						throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
					}
					result = true;
				}
			} else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) ) {
				throw new IOException("can not use ExternalStorage");
			} else {
				throw new IOException("can not use ExternalStorage");
			}

		} catch ( Exception e ) {
			Logger.error( TAG, "checkStorage Exception" );
			throw e;
		}

		return result;
	}

	private static boolean checkPattern( String data ) {

		// Also matches "", so callers reject blank values separately; e.g. "ab12" passes and
		// "ab-12" fails.
		Pattern pattern = Pattern.compile( "^[0-9a-zA-Z]*$" );
		Matcher matcher = pattern.matcher( data );
		return matcher.matches();
	}
	/**
	 *<pre>
	 * 個体判別
	 *</pre>
	 * @return boolean true:改造端末 false:正常
	 */
	public static boolean checkRemodeling(Context context)
	{
		 // Any non-zero native result counts as a modified device.
		 return nativeCheckNT(context) != 0;
	}
	/**
	 *<pre>
	 * ファイル削除
	 *</pre>
	 * @return int 処理結果
	 * @throws Exception
	 */
	public static synchronized int deleteDataFile( Context context,String pathClass,boolean isExternalStorage) throws Exception
	{
		// checkStorage throws before the native call when storage is unusable.
		checkStorage(context, isExternalStorage);
		SgpResource res = new SgpResource(context);

		return nativeDeleteFile(context,pathClass,isExternalStorage,res.getSvno());
	}

	/**
	 *<pre>
	 * アプリ領域よりアカウントコード取得
	 *</pre>
	 * @return[0]:アカウントコード、[1]:GoogleId、[2]:FacebookId
	 */
	public static String[] getAuthCode(Context context) throws Exception {
		// e.g. a file "T1\npkg=abc\tg1\tf1" returns {"abc","g1","f1"}, while "pkg=abc" with no tab
		// returns {"abc",null,null}. Because split drops trailing empty fields, "abc\t\t" yields
		// {"abc"}. With no package line the result is {"",null,null}.
		String id[] = null;

		try
		{
			String packageName = context.getPackageName();
			String packageNameEqual = packageName + "=";

			String strApp = SgpUtility.loadData(context,null,false);
			String authCodeApp = null;

			String[] strAppArray = null;
			int lineNum = 0;

			if (null != strApp && 0 < strApp.length()) {
				strAppArray = strApp.split("\n");
				if (0 < strAppArray.length) {
					for (int i = 0; i<strAppArray.length; i++) {
						try {
							// The first line that starts with the package key is used; lineNum
							// stays 0 when none matches.
							if (0==strAppArray[i].indexOf(packageNameEqual)) {
								authCodeApp = strAppArray[i].substring(packageNameEqual.length());
								if (0 == authCodeApp.trim().length()) {
									authCodeApp = null;
								}
								lineNum = i;
								break;
							}
						} catch (Exception e) {
							Logger.recordError(TAG, strAppArray[i]);
							Logger.recordError(TAG, packageNameEqual);
							Logger.recordError(TAG, e.getMessage());
							throw e;
						}
					}
				}
			}

			String termId10 = null;
			boolean isCorrect = true;

			// Only the first line is validated; if it is not alphanumeric, it is replaced by "" in
			// memory and the file is rewritten below. An empty file skips this, so isCorrect stays
			// true.
			if (null != strAppArray && 0 < strAppArray.length) {
				// 1行目:端末ID
				isCorrect = checkPattern(strAppArray[0]);
				if (isCorrect) {
					termId10 = strAppArray[0];
				}

			}

			//termId10が正しく取れなかった場合に返す内容
			if(termId10 == null)
			{
				termId10 = "";
			}

			if (null == strAppArray || 0 == strAppArray.length) {
				strAppArray = new String[]{termId10};
			}
			else
			{
				strAppArray[0] = termId10;
			}


			if (null == authCodeApp) {
				authCodeApp = "";
			}
			// ｱｶｳﾝﾄｺｰﾄﾞ取得確認

			try {
				if (0 > authCodeApp.indexOf('\t'))
				{
					id = new String[]{authCodeApp, null, null};
			}
				else {
					id = authCodeApp.split("\t");
				}
			} catch (Exception e) {
				Logger.recordError(TAG, authCodeApp);
				Logger.recordError(TAG, e.getMessage());
				throw e;
			}

			// The rewrite keeps every other line as read.
			if (!isCorrect) {
				StringBuffer strBuf = new StringBuffer();
				int len = strAppArray.length;
				for( int i=0; i<len; i++)
				{
					strBuf.append(strAppArray[i]);
					strBuf.append("\n");
				}
				// パッケージ行が見つからない（または先頭行の）場合は追加
				if (lineNum == 0) {
					strBuf.append(packageNameEqual);
					strBuf.append(authCodeApp);
					strBuf.append("\n");
				}
				SgpUtility.saveData(context,null,false,strBuf.toString());
			}
		} catch (Exception e) {
			Logger.recordError(TAG, e.getMessage());
			throw e;
		}

		return id;
	}

	static String getTermId(Context context) throws Exception
	{
		// Returns the first line if it is non-blank and alphanumeric, otherwise null, and also
		// null for an empty file; loadData errors propagate.
		String termId = null;

		//アプリ領域より取得
		String strApp = SgpUtility.loadData(context,null,false);

		Logger.info(TAG, "getTermId アプリ領域から取得 strApp = " + strApp );

		String[] strAppArray = null;

		if( strApp != null && strApp.length() > 0 )
		{
			strAppArray = strApp.split("\n");

			if( strAppArray.length > 0 )
			{
				boolean isCorrect = false;
				termId = strAppArray[0];

				if(termId.trim().length() == 0)
				{
					termId = null;
				}
				if(termId != null)
				{
					isCorrect = checkPattern(termId);
				}
				if(termId != null && !isCorrect)
				{
					termId = null;
				}

			}
		}

		return termId;
	}
	/**
	 *<pre>
	 * ネイティブで取得したUAにビルド番号を付加
	 *</pre>
	 * @return String UAにビルド番号を追加した文字列
	 */
	public static String getUserAgent(Context context)
	{
		String ua = nativeGetUserAgent(context);
		// e.g. native "X" and version code 42 give "X Build:42"; Locale.US keeps the digits ASCII.
		return new StringBuilder().append(ua)
				.append(String.format(Locale.US, " Build:%d", AppInfo.getInstance(context).getVersionCode()))
				.toString();
	}

	/**
	 *<pre>
	 * ファイル読込
	 *</pre>
	 * @param pathClass 読み込むファイル
	 * @param isExternalStorage true:外部ストレージ, false:アプリ領域
	 * @return String 読み込んだ文字列
	 */
	public static synchronized String loadData( Context context
												,String pathClass
												,boolean isExternalStorage) throws Exception
	{
		// Every caller in this class passes a null pathClass, which selects the shared app-area
		// file.
		checkStorage(context, isExternalStorage);

		SgpResource res = new SgpResource(context);
		return nativeReadFile( context, pathClass, isExternalStorage, res.getSvno());
	}

	public static void setSgpApplication(SgpApplication app)
	{
		mApp = app;
	}

	static void setAuthCode(Context context, String authCode) throws Exception {
		setAuthCode(context,authCode, null, null);
	}

	/**
	 * Rejects blank or non-alphanumeric auth codes before touching the file. The ids are not
	 * validated, and a tab inside one would shift the fields read back by getAuthCode.
	 */
	static void setAuthCode(Context context, String authCode, String googleId, String facebookId) throws Exception {
		Logger.warning(TAG, "setAuthCode authCode = " + authCode);
		if (null == authCode || 0 == authCode.trim().length()) {
			throw new IllegalArgumentException("authCode is null");
		}
		if( !checkPattern(authCode) )
		{
			throw new IllegalArgumentException("authCode is error");
		}

		// Null ids become "", so the line always has two tabs, e.g. "abc\t\t".
		String strLineApp = String.format("%s\t%s\t%s", authCode
																				, googleId==null ? "" : googleId
																				, facebookId==null ? "" : facebookId);
		Logger.debug(TAG, "setAuthCode strLine = " + strLineApp);

		String packageName = context.getPackageName();
		String packageNameEqual = packageName + "=";

		//アプリ領域より取得
		String strApp = SgpUtility.loadData(context,null,false);

		String[] strAppArray = null;
		int lineNum = 0;

		if( strApp != null && strApp.length() > 0 )
		{
			strAppArray = strApp.split("\n");

			if( strAppArray.length > 0 )
			{
				for(int i=0;i<strAppArray.length;i++)
				{
					if(strAppArray[i].indexOf(packageNameEqual) == 0)
					{
						// Replaces the first matching package line in place.
						strAppArray[i] = packageNameEqual + strLineApp;
						lineNum = i;

						break;
					}
				}
			}
		}

		// An empty file throws, so a term id must already be stored before an auth code can be
		// saved.
		if( strAppArray == null || strAppArray.length == 0 )
		{
			throw new Exception("termId not found");
		}

		StringBuffer strBuf = new StringBuffer();
		int len = strAppArray.length;
		for( int i=0; i<len; i++)
		{
			strBuf.append(strAppArray[i]);
			strBuf.append("\n");
		}
		// パッケージ行が見つからない（または先頭行の）場合は追加
		if (lineNum == 0)
		{
			// e.g. a file "T1\n" with no package line becomes "T1\npkg=abc\tg\t\n".
			strBuf.append(packageNameEqual);
			strBuf.append(strLineApp);
			strBuf.append("\n");
		}

		//アプリ領域に保存
		if (0 == saveData(context, null, false, strBuf.toString())) {
			save.set(true);
		}
	}

	/**
	 *<pre>
	 * ファイル保存
	 *</pre>
	 * @param pathClass 保存するファイル
	 * @param isExternalStorage true:外部ストレージ, false:アプリ領域
	 * @param data 書き込む文字列
	 * @return int 書き込み結果（書き込み後に読み込んだ内容が異なる場合は -1）
	 */
	public static synchronized int saveData( Context context
												,String pathClass
												,boolean isExternalStorage
												,String data) throws Exception
	{
		checkStorage(context, isExternalStorage);

		SgpResource res = new SgpResource(context);

		int svno			= res.getSvno();
		int result_code		= nativeWriteFile(context,pathClass,isExternalStorage,svno,data);
		// The write is checked by reading the file back; a mismatch turns success into -1, and
		// non-zero native codes are returned unchanged.
		if (0 == result_code && 0 != data.compareTo(nativeReadFile(context,pathClass,isExternalStorage, svno))) {
			result_code = -1;
		}

		return result_code;
	}
	/**
	 * Replaces only the first line and keeps the rest; e.g. "old\npkg=abc\t\t" with "new" is saved
	 * as "new\npkg=abc\t\t\n". An empty file becomes the single line "new\n".
	 */
	static void setTermId(Context context, String termId) throws Exception {
		if (null == termId || 0 == termId.trim().length()) {
			throw new IllegalArgumentException("termId is null");
		}
		boolean isCorrect = checkPattern(termId);
		if( !isCorrect )
		{
			throw new IllegalArgumentException("termId is error");
		}

		//アプリ領域より取得
		String strApp = SgpUtility.loadData(context,null,false);

		Logger.warning(TAG, "setTermId アプリ領域から取得 strApp = " + strApp);

		String strLineApp = termId;

		String[] strAppArray = null;

		if( strApp != null && strApp.length() > 0 )
		{
			strAppArray = strApp.split("\n");

			if( strAppArray.length > 0 )
			{
				strAppArray[0] = strLineApp;
			}
		}

		if( strAppArray == null || strAppArray.length == 0 )
		{
			strAppArray = new String[1];
			strAppArray[0] = strLineApp;
		}

		StringBuffer strBuf = new StringBuffer();
		int len = strAppArray.length;
		for( int i=0; i<len; i++)
		{
			strBuf.append(strAppArray[i]);
			strBuf.append("\n");
		}
		//アプリ領域に保存
		saveData(context, null, false, strBuf.toString());

		Logger.warning(TAG, "TermId更新 saveData = " + strBuf.toString());
	}
}
