/*
 * Encodes each 16-bit char as three symbols of the standard Base64 alphabet, one per 6-bit group
 * from the low bits up, and decodes them back. For example 'A' (65) gives groups 1, 1 and 0, so
 * "BBA", and decoding gives 1 | 1<<6 | 0<<12 = 65.
 */
package com.caltetor.pcassist.common;

public class Base64Util
{

	private static final String Base64Code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	public static String ToMyBase64String(String str)
	{
		if (str == null || str.equals(""))
		{
			return "";
		}
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < str.length(); i++)
		{
			char temp = str.charAt(i);
			builder.append(Base64Code.charAt(temp & 0x3F));
			builder.append(Base64Code.charAt(temp >> 6 & 0x3F));
			builder.append(Base64Code.charAt(temp >> 12 & 0x3F));
		}
		return builder.toString();
	}

	public static String FromMyBase64String(String str) throws Exception
	{
		if (str == null || str.equals(""))
		{
			return "";
		}
		
		// Input must come in whole triples; three symbols hold 18 bits, enough for any 16-bit
		// char.
		if (str.length() % 3 != 0)
		{
			throw new Exception("not mobfound base64 format");
		}
		
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < str.length(); i = i + 3)
		{
			int char1 = location(str.charAt(i));
			int char2 = location(str.charAt(i + 1));
			int char3 = location(str.charAt(i + 2));
			// location returns -1 for any symbol outside A-Z, a-z, 0-9, '+' and '/', including
			// '='.
			if (char1 < 0 || char2 < 0 || char3 < 0)
			{
				throw new Exception("not mobfound base64 format");
			}
			char a = (char) (char1 | char2 << 6 | char3 << 12);
			builder.append(a);
		}
		return builder.toString();
	}

	/**
	 * Reverses the alphabet lookup, mapping a symbol to its index from 0 to 63.
	 */
	private static int location(char temp)
	{
		if (temp >= 'A' && temp <= 'Z')
		{
			return temp - 'A';
		}
		else if (temp >= 'a' && temp <= 'z')
		{
			return temp - 'a' + 26;
		}
		else if (temp >= '0' && temp <= '9')
		{
			return temp - '0' + 26 + 26;
		}
		else if (temp == '+')
		{
			return 0x3E;
		}
		else if (temp == '/')
		{
			return 0x3F;
		}
		else
		{
			return -1;
		}
	}

}
