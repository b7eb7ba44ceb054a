/*
 * Builds log and error texts from a table of MessageFormat patterns keyed by the number as a
 * string. The table is filled once when the class loads, from the "key=text" lines returned by the
 * static getMessages method of a message class loaded by name. Each text starts with
 * "[WEBT-key]source ", and a lookup or format failure returns a fixed broken-file notice instead
 * of throwing.
 */
package tmax.webt.util;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.HashMap;

import tmax.webt.WebtDialogueException;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;

public final class MessageUtil
{
	private static HashMap messages;

	static Class messageClassCache;


	static
	{
		messages = new HashMap(250);

		try
		{
			// Exceptions are only printed and the table keeps what was loaded; keys not loaded
			// then give the broken-file notice from getText.
			initMessages();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("fail to init webt messages");
		}
	}

	private static void initMessages() throws Exception
	{
		Class messageClass = messageClassCache;
		if (messageClass == null)
		{
			try
			{
				messageClass = Class.forName("tmax.webt.util.messages.WebtMessage");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			messageClassCache = messageClass;
		}

		// messageClass holds "key=text" lines
		String[] lines = (String[]) messageClass.getMethod("getMessages").invoke(null);
		for (int i = 0; i < lines.length; i++)
		{
			// Split at the first '=': "100=Hello {0}" gives key "100" and pattern "Hello {0}".
			int sep = lines[i].indexOf('=');
			MessageFormat f = new MessageFormat(lines[i].substring(sep + 1));

			messages.put(lines[i].substring(0, sep), f);
		}
	}


	public static String getText(Object source, int key)
	{
		return getText(source, key, new Object[]{});
	}


	public static String getText(Object source, int key, Object arg)
	{
		return getText(source, key, new Object[]{arg});
	}


	public static String getText(Object source, int key, Object arg1, Object arg2)
	{
		return getText(source, key, new Object[]{arg1, arg2});
	}


	public static String getText(Object source, int key, Object arg1, Object arg2, Object arg3)
	{
		return getText(source, key, new Object[]{arg1, arg2, arg3});
	}


	public static String getText(Object source, int key, Object args[])
	{
		// Example: source "[svc]", key 7, pattern "t={0}", argument "5" gives "[WEBT-7][svc] t=5";
		// a missing key leaves f null and lands in the catch.
		StringBuffer result = new StringBuffer("[WEBT-").append(key).append("]").append(source).append(" ");

		try
		{
			MessageFormat f = (MessageFormat) messages.get(String.valueOf(key));
			result = f.format(args, result, new FieldPosition(0));
			return result.toString();
		}
		catch (Exception e)
		{
			return new StringBuffer("MSGTODO : WEBT MESSAGE FILE BROKEN : key=").append(key).toString();
		}
	}

	public static String getText(Object source, int key, Object args[], int tperr, int tpev)
	{
		StringBuffer result = new StringBuffer("[WEBT-").append(key).append("]")
				.append(source).append(" ");

		try
		{
			MessageFormat f = (MessageFormat) messages.get(String.valueOf(key));
			result = f.format(args, result, new FieldPosition(0));
			// After formatting, the bracketed TP error text for tperr and event string for tpev
			// are appended.
			result.append("[").append(WebtException.getTPErrorMessage(tperr)).append("]");
			result.append("[").append(WebtDialogueException.getEventString(tpev)).append("]");
			return result.toString();
		}
		catch (Exception e)
		{
			return new StringBuffer("MSGTODO : WEBT MESSAGE FILE BROKEN : key=").append(key).toString();
		}
	}



	public static void main(String [] arg)
	{
		WebtLogger.getDefaultLogger().log(getText("", 1000));
		WebtLogger.getDefaultLogger().log(getText("", 1001));
	}
}
