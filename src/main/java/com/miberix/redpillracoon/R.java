package com.miberix.redpillracoon;

public final class R
{
	private R()
	{
	}

	public static final class color
	{
		private color()
		{
		}

		public static int keep_gold = 2131034207;
		public static int keep_parchment = 2131034208;
		public static int keep_stone = 2131034209;
		public static int keep_wood = 2131034210;
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int ic_launcher_foreground = 2131165328;
		public static int logo = 2131165338;
		public static int splash_keep = 2131165411;
	}

	public static final class string
	{
		private string()
		{
		}

		public static int app_name = 2131623964;
		public static int service_channel = 2131624169;
		public static int service_text = 2131624170;
		public static int service_title = 2131624171;
	}

	public static final class style
	{
		private style()
		{
		}

		public static int Theme_RedPillRacoon = 2131690105;
	}

	public static final class xml
	{
		private xml()
		{
		}

		public static int network_security_config = 2131820544;
	}
}
