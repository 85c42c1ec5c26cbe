/*
 * Static string and bit-flag helpers with no shared state. They parse hex numbers, pad strings,
 * split a string around a marker, reformat a space-separated title, and convert between camera
 * counts, bit masks and lists of set bit positions.
 */
package com.pelnonex.iSmartView;

public class Utilities
{
	public final static int PADDING_STYLE_PREFIX = 0;
	public final static int PADDING_STYLE_SUBFIX = 1;
	
	/**
	 * Left-pads to 8 hex digits, then shifts each two-digit pair into its byte position. For
	 * example, "1A2" becomes "000001A2", whose pairs 00, 00, 01 and A2 sum to 418. A top byte of
	 * 80 or more wraps to a negative int, so "FFFFFFFF" gives -1. Only the first 8 characters are
	 * read.
	 */
	public static int HexNumbericStringToInteger(String target)
	{
		int returnValue = 0;
		String convertTarget = new String();
		
		for ( int i = target.length() ; i < 8 ; i++ )
			convertTarget += "0";

		convertTarget += target;
		
		for ( int i = 0 ; i < 4 ; i++ )
		{
			int divideNumber = Integer.parseInt(convertTarget.substring(i*2, (i+1)*2),16);  
			divideNumber <<= (3-i)*8;
			returnValue += divideNumber;
		}
		
		return returnValue;
	}
	
	/**
	 * No padding is added when the target is already at or above the given length. For example,
	 * ("7", '0', 3, PREFIX) gives "007". Any other paddingType returns only the pad characters,
	 * without the target.
	 */
	public static String String2PadString(String target, char padCharacter, int length, int paddingType ){

		int targetLength = target.length();
		int paddingCount = length - targetLength;
		
		String padString = "";
		
		for( int i = 0 ; i < paddingCount ; i++ ){
			padString += padCharacter;
		}
		
		if( paddingType == PADDING_STYLE_PREFIX  ){
			padString += target; 
		} else if ( paddingType == PADDING_STYLE_SUBFIX ) {
			padString = target + padString;
		}
		
		return padString;		
	}
	
	
	public static String Byte2String( byte[] target )
	{
		return new String(target);
	}
	
	public static String getCharacterLeft(String target, String point)
	{
		// If point is absent, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int pointIndex = target.indexOf(point);		
		return target.substring(0, pointIndex);
	}
	
	public static String getCharacterRight(String target, String point){
		// Skips exactly one character past the start of point, so only a single-character marker
		// is fully removed. If point is absent, -1 + 1 = 0 and the whole string is returned.
		int pointIndex = target.indexOf(point);		
		return target.substring(pointIndex + 1, target.length());
	}
	
	/**
	 * Expects two space-free words followed by a block of at least 12 digits. For example, "A B
	 * 112233445566" becomes "A, B 11/22/33 44:55:66".
	 */
	public static String convSaveImageTitleFormat(String source){
		String returnValue = "";
		
		int index = source.indexOf(" ");
		int oldIndex = 0;
		
		String DVRName = source.substring( oldIndex,  index);

		oldIndex = index + 1 ;
		index = source.indexOf(" ", oldIndex);
		
		String CameraName = source.substring(oldIndex, index);
		
		oldIndex = index + 1 ;
		index = source.length();

		String dateTime = source.substring(oldIndex, index);
		
		returnValue += DVRName + ", ";
		returnValue += CameraName;
		returnValue += " ";
		
		
		index = 0;
		returnValue += dateTime.substring(index, index + 2) + "/";
		index += 2;
		returnValue += dateTime.substring(index, index + 2) + "/";
		index += 2;
		returnValue += dateTime.substring(index, index + 2) + " ";
		index += 2;
		returnValue += dateTime.substring(index, index + 2) + ":";
		index += 2;
		returnValue += dateTime.substring(index, index + 2) + ":";
		
		index += 2;
		returnValue += dateTime.substring(index, index + 2);
		
		return returnValue;
	}			
	/**
	 * Sets the lowest maxCamera bits: 4 gives 0b1111, which is 15, and 0 or less gives 0.
	 */
	public static int convAllCameraFlag(int maxCamera){
		
		int allCameraFlag = 0 ;
		
		for(  int i= 0 ; i < maxCamera ; i++){			
			allCameraFlag |= 1 <<  i ;						
		}
		
		return allCameraFlag;
	}	
	
	/**
	 * Scans the bits upward from bit 0 and records at most 4 set positions. It stops once no
	 * higher bit remains. Unused slots stay 0, so an empty slot and a set bit 0 look alike. For
	 * example, flag 10 (0b1010) gives [1, 3, 0, 0].
	 */
	public static int[] convCameraFlagToNumber(int flag){
		int[] result = new int[4];
		int resultCount = 0 ;
		
		int i = 0 ;		
		
		while(true){
			if( ( ( flag >>> i ) % 2 ) == 1 ){
				result[resultCount++] = i ;
			}			
			
			if( resultCount == 4 )
				break;			

			if( ( ( flag >>> i ) >>> 1 ) == 0 )
				break;
			
			i++;
		}		
		
		return result;
	}
	
	/**
	 * Works the same way as convCameraFlagToNumber, but records up to 16 set positions.
	 */
	public static int[] convCameraFlagToNumber16(int flag){
		int[] result = new int[16];
		int resultCount = 0 ;
		
		int i = 0 ;		
		
		while(true){
			if( ( ( flag >>> i ) % 2 ) == 1 ){
				result[resultCount++] = i ;
			}			
			
			if( resultCount == 16 )
				break;			

			if( ( ( flag >>> i ) >>> 1 ) == 0 )
				break;
			
			i++;
		}		
		
		return result;
	}
}
