package com.miberix.redpillracoon;

public final class BuildConfig
{
	public static final String ACCOUNT_STATUS_URL = "https://service.example";

	public static final String APPLICATION_ID = "com.miberix.redpillracoon.debug";

	public static final String BUILD_TYPE = "debug";

	public static final boolean DEBUG = Boolean.parseBoolean("true");

	public static final String RPR_SIGNIN_TSNET = "0";

	public static final String TS_AUTHKEY = "";

	public static final int VERSION_CODE = 9;

	public static final String VERSION_NAME = "0.2.5-debug";

	public static final String XMPP_WS_URL = "wss://xmpp.service.example/xmpp-websocket";
}
