package com.tektools.utils.os;

/** Stand-in for the kernel's OS names: the DB_<os> names and their common aliases. */
public class OSUtils
{
	public static final String DB_WINDOWS = "Windows";
	public static final String DB_LINUX = "Linux";
	public static final String DB_SOLARIS = "Solaris";
	public static final String DB_AIX = "AIX";
	public static final String DB_HPUX = "HP-UX";

	// Each row: a DB_ name, then the other names that stand for it.
	private static final String[][] ALIASES =
	{
		{ DB_WINDOWS, "Win32", "Windows NT" },
		{ DB_LINUX, "GNU/Linux" },
		{ DB_SOLARIS, "SunOS" },
		{ DB_AIX },
		{ DB_HPUX, "HPUX", "HP/UX" }
	};

	/** The DB_ name that name stands for, case ignored; null for none. */
	public static String isAliasFor(String name)
	{
		for(String[] row : ALIASES)
		{
			for(String alias : row)
			{
				if(alias.equalsIgnoreCase(name))
					return row[0];
			}
		}
		return null;
	}
}
