package tmax.webt.jeus;

/**
 * This class holds the names and field indexes of the WebtDataSource
 * information. These informations are needed to get a WebtConnectionGroup
 * instance.
 * 
 */
public class WebtDataSourceInfo { 
	public static final String FACTORY_CLASSNAME = "jeus.external.tmax.WebtDataSourceFactory";
	public static final String POOLTYPE = "WebtConnectionPoolDataSource";
	public static final String XATYPE = "WebtXADataSource";

	// Don't change order of fields
	public final static int EXPORTNAME = 0;
	public final static int HOSTNAME = 1;
	public final static int PORT = 2;
	public final static int BACKUPNAME = 3;
	public final static int BACKUPPORT = 4;
	public final static int USERNAME = 5;
	public final static int USERPASSWD = 6;
	public final static int DOMAINNAME = 7;
	public final static int DOMAINPASSWD = 8;
	public final static int TPTIMEOUT = 9;
	public final static int TXTIMEOUT = 10;
	public final static int TXBLOCKTIMEOUT = 11;
	public final static int ENABLEEVENT = 12;
	public final static int EVENTFLAG = 13;
	public final static int EVENTHANDLER = 14;
	public final static int ISXA = 15;
	public final static int CONNECTTIMEOUT = 16;
	public final static int CHECKCONNECTTIMEOUT = 17;
}
