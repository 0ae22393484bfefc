/*
 * Produces a short per-device code and turns it into an unlock code with a DES cipher. The device
 * code joins digits taken from the lengths of build properties with the start of the android id.
 * It is computed once and then cached in AppSettings. The android id is itself kept Base64-encoded
 * and encrypted in SAID_FILE, so later runs read it from that file before asking the system. The
 * constructor must finish initDes, because every encrypt and decrypt call uses the ciphers it
 * creates.
 */
package com.syrafen.spboard;

import net.iharder.Base64;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class FileMangler
{

	/**
	 * The device code takes KEY_DEV_PART characters from the build-digit string and KEY_ID_PART
	 * characters from the android id, for a KEY_LENGTH of 4 + 4 = 8.
	 */
	public static final int 		KEY_DEV_PART = 4;
	
	
	public static final int			KEY_ID_PART = 4;
	
	
	public static final int			KEY_LENGTH = KEY_DEV_PART + KEY_ID_PART;
	
	
	/**
	 * The unlock code is the first 8 characters of the Base64 ciphertext.
	 */
	public static final int			RESULT_LENGTH = 4 + 4;			
	
	
	private static final String 	PASSWORD = "";
	private static final String 	CIPHER = "DES";
	private static final String 	ENCODING = "UTF8";
	
	
	/**
	 * Set once in initDes. doFinal returns a cipher to its initialised state, so both ciphers are
	 * reused for every call.
	 */
	SecretKey key;
	private Cipher 	encipher;
	private Cipher 	decipher;
	
	
	public FileMangler() throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		initDes();
	}

	
	/** ---------------------------------------------------------------------
	 * Builds the device code from build properties and the android id,
	 * stored in settings after the first call
	 */
    public String getDeviceId( Context cntx )
    {
    	String devCode;

    	/** check if stored before */
    	if ( AppSettings.getInstance().hasDevCode() )
    	{
    		// A cached code is returned as is, so later changes to build properties or the id do
    		// not change it.
    		devCode = AppSettings.getInstance().getDevCode();
    	}
    	else
    	{
        	int m_nLenDec = KEY_LENGTH;
        	// Each term is one digit, the property length mod 10, giving "6" plus 13 digits. For
        	// example, a BOARD of length 12 contributes '2'.
        	String m_szDevIDShort = "6" +
        	        (Build.BOARD.length()%10)+(Build.BRAND.length()%10)+(Build.CPU_ABI.length()%10)+(Build.DEVICE.length()%10)+(Build.DISPLAY.length()%10)+(Build.HOST.length()%10)+(Build.ID.length()%10)+(Build.MANUFACTURER.length()%10)+(Build.MODEL.length()%10)+(Build.PRODUCT.length()%10)
                    +(Build.TAGS.length()%10)+(Build.TYPE.length()%10)+(Build.USER.length()%10); // 13 digits
        	String m_szAndroidID = null;
        	
        	try
        	{
        		m_szAndroidID = getAndroidId( cntx );
        	} 
        	catch (Exception e)
        	{
        		m_szAndroidID = null;
        		// Any failure while reading or decrypting the id is logged, and the
        		// build-digit-only branch is used instead.
        		Dbg.e( e );
        	}
        	
        	// With no id, the code is the first 8 build digits. Otherwise it is the first 4 digits
        	// plus the first 4 id characters: digits "6372..." with id "a1b2c3..." give
        	// "6372a1b2".
        	if ((m_szAndroidID == null) || (m_szAndroidID.length() == 0))
        	{
        		devCode = m_szDevIDShort.substring( 0, m_nLenDec );
        	}
        	else
        	{
        	    devCode = m_szDevIDShort.substring( 0, KEY_DEV_PART ) + m_szAndroidID.substring( 0, KEY_ID_PART );
        	}
        	
        	
        	/** store result for future use*/
        	Dbg.d( "---- store dec code: " + devCode );
        	// Storing the code makes every later call take the cached branch above.
        	AppSettings.getInstance().setDevCode( devCode );        	
    	}

    	return devCode;
    }
    
    
    /**
     * Prefers the id saved in SAID_FILE and decrypts it. If the file is missing or empty, it reads
     * Settings.Secure.ANDROID_ID and saves an encrypted copy for next time. Decrypt and I/O
     * exceptions propagate to getDeviceId.
     */
    private String getAndroidId( Context cntx ) throws FileNotFoundException, Exception
    {
    	String code = null;
    	
    	/** ------------- try read from file at sdcard */
    	File said = new File( Constants.SAID_FILE );
    		if ( said.exists() )
    		{
    			// The file content is the Base64 text written by the branch below.
    			code = Helpers.convertStreamToString( new FileInputStream(said) );
        		if ( (code == null) || ( code.length() == 0) )
        		{
        			code = null;
        		}
        		else
        		{
        			code = decrypt( code );
        		}
    		}    	
    			
    	/** ------------- if empty load by android id*/
    	if ( code == null )
    	{
    		code = Settings.Secure.getString( cntx.getContentResolver(), Settings.Secure.ANDROID_ID );
    		if ( (code == null) || ( code.length() == 0 ) )
    		{
    			code = null;
    		}
    		else
    		{
    				// FileWriter without the append flag replaces whatever the file held before.
    				BufferedWriter out = new BufferedWriter( new FileWriter(said) );
    				out.write( encrypt( code ) );
    				out.close();
    		}
    	}
    	
    	return code;
    }

    
    /**
     * Encrypts the device code and keeps its first RESULT_LENGTH characters. If encryption throws,
     * the plain input is truncated instead. DES output is at least one 8-byte block, whose Base64
     * form is at least 12 characters, so 8 can be taken.
     */
    public String getDeviceUnlock( String devid )
    {
        try
        {
        	devid = encrypt( devid );
        }
        catch ( Exception e )
        {
        	Dbg.e( e );
        }
        
        return  devid.substring( 0, RESULT_LENGTH );
    }
    
	
	private void initDes() throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		DESKeySpec keySpec;
		SecretKeyFactory keyFactory;
		
		// DESKeySpec uses only the first 8 bytes of the UTF-8 password as key material.
		keySpec = new DESKeySpec(PASSWORD.getBytes( ENCODING ));
		keyFactory = SecretKeyFactory.getInstance( CIPHER );
		key = keyFactory.generateSecret(keySpec);

		encipher = javax.crypto.Cipher.getInstance(CIPHER);
		encipher.init( Cipher.ENCRYPT_MODE, key);
		
		decipher = javax.crypto.Cipher.getInstance(CIPHER);
		decipher.init( Cipher.DECRYPT_MODE, key);
	}
	
	
	private String decrypt ( String todec ) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, IOException
	{	
	    // Reverses encrypt: Base64 text is decoded to bytes, deciphered, then read back as UTF-8.
	    byte[] bs = decipher.doFinal( Base64.decode( todec ) );
	    return new String( bs, ENCODING ) ;
	}
	
	
    private String encrypt ( String toe ) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
    {
	    byte[] bs = encipher.doFinal( toe.getBytes(ENCODING) );
	    String tt = Base64.encodeBytes ( bs );
	    return tt;
    }	
	
}
