/*
 * Checks an authorization code of the form cropId-userId-signature, whose signature carries an
 * expiry year and a double MD5 of the other fields. load reads the code from an encrypted
 * regcode.inc file under GdFilePath.getFilePath() and verifies it with valid. On success it sets
 * the shared static authDate to the encoded year's -12-31. save encrypts a new code to the same
 * file and calls load to refresh authDate. isValid() and isValidWithException only compare the
 * clock with authDate, so they report false or throw until a load succeeds.
 */
package com.zalvario.debugger.apps.apps.debugger.util;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.Format;
import com.lorrilio.framework.boot.utils.utils.tools.SignTools;
import com.zalvario.debugger.apps.common.utils.GdFilePath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public final class OrgResult
{
    /**
     * Decoded as UTF-8 only to form the exception message in isValidWithException.
     */
    private static byte[] notAuthorizedMessage = {-27, -67, -109, -27, -119, -115, -25, -77, -69, -25, -69, -97, -28, -72,
                                                  -109, -28, -72, -102, -25, -119, -120, -26, -114, -120, -26, -99, -125,
                                                  -25, -96, -127, -28, -72, -115, -27, -83, -104, -27, -100, -88, -26,
                                                  -120, -106, -27, -73, -78, -24, -65, -121, -26, -100, -97, -17, -68,
                                                  -116, -28, -72, -115, -27, -113, -81, -26, -109, -115, -28, -67, -100,
                                                  -27, -67, -109, -27, -119, -115, -27, -118, -97, -24, -125, -67} ;
    
    /**
     * These are fifteen digest positions that create copies in this order; the largest is 30.
     */
    private static byte[] charIndexMap = {11,8,14,21,6,10,24,30,28,19,13,27,23,25,17} ;
    
    /**
     * Null until load succeeds; a failed load leaves it unchanged.
     */
    private static Date authDate ;
    
    public final static Date getAuthDate()
    {
        return authDate ;
    }
    
    public final static boolean isValid()
    {
        if(null == authDate)
        {
            return false ;
        }
        Date now = new Date() ;
        return now.getTime() < authDate.getTime() ;
    }
    
    /**
     * Checks only the expiry, not the hash. A code with fewer than three dash-separated parts, or
     * a signature shorter than 16 characters, makes extdate throw.
     */
    public final static boolean isValid(String code)
    {
        String date = ResultDate.extdate(code) ;
        date += "-12-31" ;
        Date authDate = Format.str2date(date, "yyyy-MM-dd") ;
        Date now = new Date() ;
        return now.getTime() < authDate.getTime() ;
    }
    
    /**
     * Builds the code "cropId-userId-signature", where the signature is taken
     * from a double MD5 of the inputs and has the base-36 date woven into it.
     */
    private final static String createAuthCode(String authType , String cropId , String userId , String date)
    {
        // The year must give exactly three base-36 digits, from 1296 to 46655, because create
        // reads encodedDate characters 0 to 2.
        String encodedDate = ResultDate.date(date) ;
        String sign = String.format("%s-%s-%s-%s(%s)" , authType , cropId , userId , date , encodedDate) ;
        sign = ResultDate.mac(sign , encodedDate) ;
        String result = ResultDate.create(sign , encodedDate) ;
        return String.format("%s-%s-%s" , cropId , userId , result) ;
    }
    
    /**
     * Expired codes are refused before any hashing. Because of the split on "-", a cropId or
     * userId that contains a dash gives more than three parts and is rejected.
     */
    public final static boolean valid(String authCode)
    {
        if(StringUtil.isNull(authCode) || authCode.indexOf("-")<0)
        {
            return false ;
        }
        String[] parts = authCode.split("-") ;
        if(3 != parts.length)
        {
            return false ;
        }
        if(!isValid(authCode))
        {
            return false ;
        }
        String authType = "debugger" ;
        String cropId = parts[0] ;
        String userId = parts[1] ;
        String sign = parts[2] ;
        // create put encodedDate characters 0, 1 and 2 at positions 12, 5 and 15, so reading them
        // back rebuilds the base-36 year.
        String date= "" + sign.charAt(12) + sign.charAt(5) + sign.charAt(15) ;
        int decoded = Integer.parseInt(date, 36) ;
        date = decoded + "" ;
        // date() upper-cases, so a code with lower-case year digits decodes to the same year but
        // fails this comparison.
        sign = createAuthCode(authType,cropId,userId,date) ;
        return authCode.equals(sign) ;
    }
    
    /**
     * Encoding helpers for the auth code.
     */
    private final static class ResultDate
    {
        private final static String date(String date)
        {
            return Integer.toString(Integer.parseInt(date) , 36).toUpperCase() ;
        }
        
        private final static String extdate(String authCode)
        {
            String[] parts = authCode.split("-") ;
            String sign = parts[2] ;
            String date= "" + sign.charAt(12) + sign.charAt(5) + sign.charAt(15) ;
            int decoded = Integer.parseInt(date, 36) ;
            date = decoded + "" ;
            return date ;
        }
        
        private final static String mac(String sign , String encodedDate)
        {
            sign = StringUtil.getMd5(sign) ;
            sign = StringUtil.getMd5(sign + encodedDate) ;
            return sign ;
        }
        
        /**
         * Inserts encodedDate characters just before the 6th, 12th and 14th copied digest
         * characters, which gives 18 characters. After 5 copies the length is 5, so encodedDate[1]
         * lands at index 5; after 11 copies and one insertion it is 12, for encodedDate[0]; after
         * 13 copies and two insertions it is 15, for encodedDate[2].
         */
        private final static String create(String sign , String encodedDate)
        {
            String result = "" ;
            int count = 0 ;
            for(int index : OrgResult.charIndexMap)
            {
                if(5 == count)
                {
                    result += encodedDate.charAt(1) ;
                }
                if(11 == count)
                {
                    result += encodedDate.charAt(0) ;
                }
                if(13 == count)
                {
                    result += encodedDate.charAt(2) ;
                }
                result += sign.charAt(index) ;
                count++ ;
            }
            return result ;
        }
    }
    
    /**
     * Returns false on a missing file, a decryption failure, or an invalid or expired code;
     * exceptions are printed, not rethrown.
     */
    public final static boolean load()
    {
        String path = GdFilePath.getFilePath() ;
        try
        {
            File file = new File(path , "regcode.inc") ;
            if(!file.exists())
            {
                return false ;
            }
            byte[] buffer = FileUtil.readFile(file) ;
            buffer = SignTools.DESDecrypt(buffer, "XXXXXXXX") ;
            String code = new String(buffer) ;
            if(!valid(code))
            {
                return false ;
            }
            String date = ResultDate.extdate(code) ;
            date += "-12-31" ;
            authDate = Format.str2date(date, "yyyy-MM-dd") ;
            return true ;
        }
        catch(Exception e)
        {
            java.lang.System.out.println(e.getMessage()) ;
            return false ;
        }
    }
    
    /**
     * The code is not validated before writing; only the load afterwards decides whether authDate
     * changes.
     */
    public final static void save(String code)
    {
        String path = GdFilePath.getFilePath() ;
        try
        {
            File file = new File(path , "regcode.inc") ;
            if(!file.getParentFile().exists())
            {
                file.getParentFile().mkdirs() ;
            }
            byte[] buffer = code.getBytes(StandardCharsets.UTF_8) ;
            buffer = SignTools.DESEncrypt(buffer , "XXXXXXXX") ;
            FileUtil.saveFile(file.getPath() , buffer) ;
            load() ;
        }
        catch(Exception e)
        {
            java.lang.System.out.println(e.getMessage()) ;
        }
    }
    
    /**
     * Throws unless authDate is set and still lies in the future.
     */
    public final static void isValidWithException()
    {
        if(isValid())
        {
            return ;
        }
        BaseException.throwException(new String(notAuthorizedMessage , StandardCharsets.UTF_8)) ;
    }
}
