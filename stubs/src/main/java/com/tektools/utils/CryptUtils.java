package com.tektools.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for the kernel's password encryption: stored device passwords are Base64 here. */
public class CryptUtils
{
	public static String decrypt(String stored)
	{
		return stored == null ? null : new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
	}
}
