package com.kw.utils;

/**
 * Result codes used across the app. The sign carries no meaning: OK is 0, some failures are
 * positive (11, 99) and most are negative, so compare against the constants.
 */
public class Errors {
	public final static int OK = 0; //brak bledu
	public final static int ERR_JSON = 11; //blad parsowania
	public final static int ERR_NICK_TEMP = 99; //nick jeszcze nie zatwierdzony
	public final static int ERR_PARAMS = -5; //model, dev_id, krótki dev-id
	public final static int ERR_NAME = -6; //-neplna nazwa
	public final static int ERR_CONN_IRC = -8; //blad polaczenia z ircu
	public final static int BAD_URL=-10;
	public final static int ERR_HTTP_UNKNOWN=-12;
	public final static int ERR_NO_NETWORK=-13;
	public final static int ERR_UNKNOWN_HOST=-14;
	public final static int ERR_IO_NET=-15;
	public final static int ERR_GETSTREAM=-16;
	public final static int ERR_NOTCONN=-17;
	public final static int ERR_IO_FILE=-20;
	public final static int ERR_UNZIP=-21;
	public final static int ERR_DOWNLOAD=-22;
	public final static int ERR_UOKEY=-31;
	public final static int UNSUPPORTED_COMMAND = -32; //nieobslugiwana komenda

}
