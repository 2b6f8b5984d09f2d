/*
 * Rewrites a semicolon-separated key=value connection string so that every value starts with a
 * double quote. If the caller passes a map, each key and its raw value are also copied into it.
 */
package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SDEConnectionStringUtil
{
	private static String normalizeConnectionString(String connStr, Map<String, String> out) throws Exception
	{
		List<String> pieces = new ArrayList<String>();
		// Starts true and flips on every double quote, so a semicolon splits only after an even
		// number of quotes: A=1;B="x;y"; yields the pieces A=1 and B="x;y".
		boolean inquotes = true;
		int start = 0;
		for (int i = 0; i < connStr.length(); i++)
		{
			char ichar = connStr.charAt(i);
			if(ichar == '\"')
			{
				inquotes = (!inquotes);
			}
			if(inquotes && ichar == ';')
			{
				pieces.add(connStr.substring(start, i));
				start = i+1;
			}
		}
		StringBuilder builtString = new StringBuilder();
		for (int i = 0; i < pieces.size(); i++)
		{
			String piece = pieces.get(i);
			int indexOfEquals = piece.indexOf('=');
			String leftHalf = piece.substring(0, indexOfEquals);
			String rightHalf = piece.substring(indexOfEquals + 1);
			if (out != null)
			{
				out.put(leftHalf, rightHalf);
			}
			builtString.append(leftHalf + "=");
			// A value that already starts with a quote is kept as is, so the pieces above rebuild
			// as A="1";B="x;y". The map gets the value before quoting.
			if ((!rightHalf.startsWith("\"")))
			{
				builtString.append("\"" + rightHalf + "\"");
			}
			else
			{
				builtString.append(rightHalf);
			}
			if (i < (pieces.size() - 1))
			{
				builtString.append(";");
			}
		}
		return builtString.toString();
	}
}
