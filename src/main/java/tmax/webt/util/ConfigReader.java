/*
 * Declares keyed, typed configuration lookups; only getStringValue and getIntValue declare
 * WebtConfigException, while every WithDefault variant takes a caller-supplied fallback and
 * declares no checked exception.
 */
package tmax.webt.util;

import tmax.webt.WebtConfigException;

public interface ConfigReader
{
	public String getStringValue(String key) throws WebtConfigException;

	public String getStringValueWithDefault(String key, String def);

	public int getIntValue(String key) throws WebtConfigException;

	public int getIntValueWithDefault(String key, int def);

	public int getPositiveIntValueWithDefault(String key, int def);

	public short getShortValueWithDefault(String key, short def);

	public boolean getBooleanValueWithDefault(String key, boolean def);
}
