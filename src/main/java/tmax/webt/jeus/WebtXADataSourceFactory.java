/*
 * Turns a JNDI Reference back into a configured WebtXADataSource. It reads twenty string address
 * entries by the positions in WebtReferenceIndex and converts them to int or boolean as needed. It
 * then builds the source with its primary and backup addresses and applies the timeout, security,
 * event, connection-check, XA and header settings through setters. Every entry must be present,
 * since each is fetched by position with no default.
 */
package tmax.webt.jeus;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This class is WebtXADataSource factory class.
 * Builds a WebtXADataSource from the reference stored in the JNDI server.
 */
public final class WebtXADataSourceFactory implements ObjectFactory {

	/**
	 * Creates a WebtXADataSource instance.
	 *
	 * @param obj 참조된 위치에 있는 객체
	 * @param name 참조된 위치에 있는 이름객체
	 * @param ctx 참조된 위치에 있는 서비스 객체
	 * @param env 참조된 위치를 위한 옵션 환경
	 */
	public Object getObjectInstance(Object	obj,
									Name	name,
									Context	ctx,
									Hashtable	env) throws Exception {

		// obj must be a Reference; any other object raises ClassCastException here.
		Reference refObj = (Reference)obj;

		String exportName = (String)refObj.get(WebtReferenceIndex.GROUPNAME).getContent();

		String hostname = (String)refObj.get(WebtReferenceIndex.HOSTNAME).getContent();
		// Numeric entries go through Integer.parseInt, so a null or non-numeric string such as
		// "80a" throws NumberFormatException out of the factory.
		int port = Integer.parseInt((String)refObj.get(WebtReferenceIndex.PORT).getContent());
		String backupAddr	= (String)refObj.get(WebtReferenceIndex.BACKUPNAME).getContent();
		int backupPort		= Integer.parseInt((String)refObj.get(WebtReferenceIndex.BACKUPPORT).getContent());
		int type		= Integer.parseInt((String)refObj.get(WebtReferenceIndex.HEADERTYPE).getContent());
		// Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives true
		// while "yes" or null give false rather than failing.
		boolean check	= Boolean.valueOf((String)refObj.get(WebtReferenceIndex.CHECKACQUIRED).getContent()).booleanValue();
		boolean encryption	= Boolean.valueOf((String)refObj.get(WebtReferenceIndex.ENCRYPTION).getContent()).booleanValue();

		String userName  = (String)refObj.get(WebtReferenceIndex.USERNAME).getContent();
		String userPass = (String)refObj.get(WebtReferenceIndex.USERPASSWD).getContent();
		String domName = (String)refObj.get(WebtReferenceIndex.DOMAINNAME).getContent();
		String domPass  = (String)refObj.get(WebtReferenceIndex.DOMAINPASSWD).getContent();

		boolean supportXA	= Boolean.valueOf((String)refObj.get(WebtReferenceIndex.ISXA).getContent()).booleanValue();
		boolean enableEvent = Boolean.valueOf((String) refObj.get(WebtReferenceIndex.ENABLEEVENT).getContent()).booleanValue();
		int eventFlag	= Integer.parseInt((String)refObj.get(WebtReferenceIndex.EVENTFLAG).getContent());
		String handlerName = (String)refObj.get(WebtReferenceIndex.EVENTHANDLER).getContent();

		int tptimeout		= Integer.parseInt((String)refObj.get(WebtReferenceIndex.TPTIMEOUT).getContent());
		int txtimeout		= Integer.parseInt((String)refObj.get(WebtReferenceIndex.TXTIMEOUT).getContent());
		int txblocktimeout	= Integer.parseInt((String)refObj.get(WebtReferenceIndex.TXBLOCKTIMEOUT).getContent());
		int connecttimeout	= Integer.parseInt((String)refObj.get(WebtReferenceIndex.CONNECTTIMEOUT).getContent());

		WebtXADataSource	source;

		// Only the address information goes to the constructor; the remaining settings are applied
		// afterwards by setters.
		source = new WebtXADataSource(exportName, hostname, port, backupAddr, backupPort);

		// Timeouts are passed in the order connect, tp, tx, txblock, which differs from the order
		// they were read in.
		source.setTimeoutInformation(connecttimeout, tptimeout, txtimeout, txblocktimeout);
		source.setSecurityInformation(encryption, userName, userPass, domName, domPass);
		source.setEventInformation(enableEvent, eventFlag, handlerName);
		source.setCheckConnection(check);
		source.setSupportXA(supportXA);
		source.setHeaderType(type);

		return source;
	}
}
