package com.esri.arcgis.discovery.security;

import org.apache.commons.codec.binary.Hex;

/**
 * Hexadecimal conversions.
 */
public class HexUtils
{
    /**
     * @param bytes the bytes to convert
     * @return the bytes as lower-case hexadecimal digits, two a byte
     */
    public static String convert(byte[] bytes)
    {
        return Hex.encodeHexString(bytes);
    }
}
