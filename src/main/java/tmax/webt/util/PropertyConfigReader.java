/*
 * Reads typed configuration values by key from a java.util.Properties table: the required getters
 * throw WebtConfigException when the key is absent or unparsable, and the default getters fall
 * back to the caller's value instead.
 */
package tmax.webt.util;

import java.util.Properties;

import tmax.webt.WebtConfigException;

public class PropertyConfigReader implements ConfigReader
{
	private Properties props;
	/**
	 * Gates the System.out messages printed when a value is invalid or a default is used.
	 */
	private boolean debug;

	public PropertyConfigReader(Properties props)
	{
		this.props = props;
	}

	public String getStringValue(String key) throws WebtConfigException
	{
		String val = props.getProperty(key);
		if (val != null)
			return val.trim();
		else
			throw new WebtConfigException("required key '" + key + "' is not set");
	}

	public int getIntValue(String key) throws WebtConfigException
	{
		String val = props.getProperty(key);
		if (val != null)
		{
			try
			{
				// The value is not trimmed before parsing, so " 5" makes parseInt throw and
				// surfaces as a WebtConfigException.
				return Integer.parseInt(val);
			}
			catch (NumberFormatException e)
			{
				throw new WebtConfigException("invalid value '" + val + "' for required key '" + key + "'");
			}
		}
		else
			throw new WebtConfigException("required key '" + key + "' is not set");
	}

	public String getStringValueWithDefault(String key, String def)
	{
		String val = props.getProperty(key);
		if (val != null)
			return val.trim();
		else
			return def;
	}

	public boolean getBooleanValueWithDefault(String key, boolean def)
	{
		String val = props.getProperty(key);
		// Only a case-insensitive "true" yields true; any other present value, for example "yes",
		// yields false rather than def.
		if (val != null)
			return val.trim().equalsIgnoreCase("true");
		else
			return def;
	}

	public short getShortValueWithDefault(String key, short def)
	{
		String val = props.getProperty(key);
		if (val != null)
		{
			try
			{
				// Out-of-range values such as 40000 also throw NumberFormatException and fall
				// through to def.
				return Short.parseShort(val);
			}
			catch (NumberFormatException e)
			{
				if (debug)
					System.out.println("invalid value '" + val + "' for key '" + key + "'");
			}
		}

		if (debug)
			System.out.println("use default value " + def + " for key '" + key + "'");
		return def;
	}

	public int getIntValueWithDefault(String key, int def)
	{
		String val = props.getProperty(key);
		if (val != null)
		{
			try
			{
				return Integer.parseInt(val);
			}
			catch (NumberFormatException e)
			{
				if (debug)
					System.out.println("invalid value '" + val + "' for key '" + key + "'");
			}
		}

		if (debug)
			System.out.println("use default value " + def + " for key '" + key + "'");
		return def;
	}

	public int getPositiveIntValueWithDefault(String key, int def)
	{
		int val = getIntValueWithDefault(key, def);
		// Zero or negative settings, such as -3, are replaced by def, and def itself is returned
		// unchecked even if it is not positive.
		if (val > 0)
			return val;
		else
			return def;
	}
}
