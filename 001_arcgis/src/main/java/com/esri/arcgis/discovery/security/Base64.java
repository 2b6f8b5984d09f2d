package com.esri.arcgis.discovery.security;

/**
 * A Base64 Encoder/Decoder.
 * This class is used to encode and decode data in Base64 format as described in RFC 1521.
 */

/*
 * A base64 encoder/decoder.
 *
 * This class is used to encode and decode a byte array or string
 * to and from base64-encoded data as described in RFC 1521.
 *
 */
public class Base64
{
    private static final int MASK = 0xFF;
    private static final int ALPHABET_SIZE = 64;
    private static final int TRIPLE_BITS = 24;
    private static final int BYTE_BITS = 8;
    private static final int HALF_TRIPLE_BITS = 16;
    private static final int QUAD_SIZE = 4;
    private static final int HIGH_BIT = -128;
    private static final byte PAD_BYTE = '=';

    private static byte[] decodeTable = new byte[255];
    private static byte[] encodeTable = new byte[ALPHABET_SIZE];

    static
    {
        // mark all previously uninitialized elements as -1
        for (int i = 0; i < decodeTable.length; i++)
            decodeTable[i] = -1;

        // setup decodeTable with the array indices containing the encoded characters to the values represented by those characters.
        for (int i = 'Z'; i >= 'A'; i--)
            decodeTable[i] = (byte) (i - 'A');
        for (int i = 'z'; i >= 'a'; i--)
            decodeTable[i] = (byte) (i - 'a' + 26);
        for (int i = '9'; i >= '0'; i--)
            decodeTable[i] = (byte) (i - '0' + 52);

        // handle '+' and '/'
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        // setup encodeTable with the encoded characters and the index positions containing the values that map to each character
        for (int ch = 'A'; ch <= 'Z'; ch++)
            encodeTable[ch - 'A'] = (byte) ch;

        for (int k = 'a'; k <= 'z'; k++)
            encodeTable[k - 'a' + 26] = (byte) k;

        for (int m = '0'; m <= '9'; m++)
            encodeTable[m - '0' + 52] = (byte) m;

        // handle '+' and '/'
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Checks to see if every character of the string is a valid base64 encoded character
     *
     * @param isValidString the string to be checked
     *
     * @return true if the string is base64 encoded otherwise false
     */
    public static boolean isBase64(String isValidString)
    {
        return isArrayByteBase64(isValidString.getBytes());
    }

    /**
     * Checks to see if the octet is a valid base64 encoded character
     *
     * @param octet element to be checked
     *
     * @return true if the character is base64 encoded otherwise false
     */
    public static boolean isBase64(byte octet)
    {
        return octet == PAD_BYTE || (octet >= 0 && decodeTable[octet] != -1);
    }

    /**
     * Performs isBase64(byte octect) for every element in the array
     *
     * @param arrayOctet the bytes to check
     *
     * @return true if all bytes in the buffer are base64 encoded otherwise false
     */
    public static boolean isArrayByteBase64(byte[] arrayOctet)
    {
        int length = arrayOctet.length;

        // if the length is 0, then it's empty and therefore valid
        if (length == 0)
            return true;
        else
        {
            for (int i = 0; i < length; i++)
            {
                if (!isBase64(arrayOctet[i]))
                    return false;
            }
            return true;
        }
    }

    /***
     * Encodes a byte array into base 64 format
     *
     * @param buffer the bytes to encode
     *
     * @return a byte array containing the encoded bytes
     */
    public static byte[] encode(byte[] buffer)
    {
        int length = buffer.length;
        int bit_count = length * BYTE_BITS;
        int remainder_bits = bit_count % TRIPLE_BITS;
        int triple_bit_units = bit_count / TRIPLE_BITS;
        byte[] result;

        // allocate the encoding array to have a quad for every 24 bits, plus one padded quad for any remainder
        if (remainder_bits != 0)
            result = new byte[QUAD_SIZE * (triple_bit_units + 1)];
        else
            result = new byte[QUAD_SIZE * triple_bit_units];

        // for every full triplet set (24 bits), map each consecutive 6 bit tuple into an encoded byte value.
        int i, j;
        for (i = 0; i < triple_bit_units; i++)
        {
            byte b0, b1, b2;
            byte bval0, bval1, bval2, bval3;

            b0 = buffer[3 * i];
            b1 = buffer[3 * i + 1];
            b2 = buffer[3 * i + 2];

            bval3 = (byte) (b2 & 0x3F);
            bval2 = (byte) ((((byte) (b2 & HIGH_BIT) == 0) ? (byte) (b2 >> 6) : (byte) ((b2 >> 6) ^ 0xFC)) | ((byte) (b1 & 0x0F) << 2));
            bval1 = (byte) ((((byte) (b1 & HIGH_BIT) == 0) ? (byte) (b1 >> 4) : (byte) ((b1 >> 4) ^ 0xF0)) | ((byte) (b0 & 0x03) << 4));
            bval0 = ((byte) (b0 & HIGH_BIT) == 0) ? (byte) (b0 >> 2) : (byte) ((b0 >> 2) ^ 0xC0);

            int value0, value1, value2, value3;

            value0 = bval0;
            value1 = bval1;
            value2 = bval2;
            value3 = bval3;

            result[i * QUAD_SIZE] = encodeTable[value0];
            result[i * QUAD_SIZE + 1] = encodeTable[value1];
            result[i * QUAD_SIZE + 2] = encodeTable[value2];
            result[i * QUAD_SIZE + 3] = encodeTable[value3];
        }

        // here the buffer is not a multiple of three so some padding needs to be attached to the end
        i = triple_bit_units * 3;
        j = triple_bit_units * QUAD_SIZE;

        byte b0, b1;
        byte bval0, bval1, bval2;

        if (remainder_bits == BYTE_BITS)
        {
            // case of only 8 bits, two bytes need to be output followed by '=='
            b0 = buffer[i];
            bval1 = (byte) (b0 & 0x03);
            bval0 = ((b0 & HIGH_BIT) == 0) ? (byte) (b0 >> 2) : (byte) ((b0 >> 2) ^ 0xC0);

            result[j] = encodeTable[bval0];
            result[j + 1] = encodeTable[bval1 << 4];
            result[j + 2] = PAD_BYTE;
            result[j + 3] = PAD_BYTE;
        }
        else if (remainder_bits == HALF_TRIPLE_BITS)
        {
            // case of only 16 bits, 3 bytes are needed followed by '='
            b0 = buffer[i];
            b1 = buffer[i + 1];

            bval2 = (byte) (b1 & 0x0F);
            bval1 = (byte) ((((byte) (b1 & HIGH_BIT) == 0) ? (byte) (b1 >> 4) : (byte) ((b1 >> 4) ^ 0xF0)) | ((byte) (b0 & 0x03) << 4));
            bval0 = ((b0 & HIGH_BIT) == 0) ? (byte) (b0 >> 2) : (byte) ((b0 >> 2) ^ 0xC0);

            result[j] = encodeTable[bval0];
            result[j + 1] = encodeTable[bval1];
            result[j + 2] = encodeTable[bval2 << 2];
            result[j + 3] = PAD_BYTE;
        }
        return result;
    }

    /**
     * decodes a base64 encoded byte array. Padding characters are removed from the final count and the result is returned.
     *
     * @param buffer an array of bytes to decode
     *
     * @return the decoded byte array
     */
    public static byte[] decode(byte[] buffer)
    {
        int length = buffer.length;

        if (length == 0)
            return new byte[0];
        else
        {
            int b_index0, b_index1, b_index2, b_index3;
            int index = 0;
            int offset = 0;

            int b_byte0, b_byte1;

            int count = length / QUAD_SIZE;
            int decoded_length;

            // padding must not be taken into account for the length of the decoded array
            while (buffer[length - 1] == PAD_BYTE)
            {
                length--;
                if (length == 0)
                    return new byte[0];
            }

            decoded_length = length - count;
            byte[] decoded_buff = new byte[decoded_length];

            //it takes a minimum of 4 bytes to have a valid base 64 encoded sequence of bytes.
            for (int i = 0; i < count; i++)
            {
                index = i * QUAD_SIZE;

                offset = i * 3; // each set of four octets will expand to three

                b_byte0 = buffer[index];
                b_byte1 = buffer[index + 1];

                b_index2 = buffer[index + 2];
                b_index3 = buffer[index + 3];

                b_index0 = decodeTable[b_byte0];
                b_index1 = decodeTable[b_byte1];

                // no padding
                if (!(b_index2 == PAD_BYTE || b_index3 == PAD_BYTE))
                {
                    int value2 = decodeTable[b_index2];
                    int value3 = decodeTable[b_index3];

                    decoded_buff[offset] = (byte) (b_index0 << 2 | b_index1 >> 4);
                    decoded_buff[offset + 1] = (byte) (((b_index1 & 0x0F) << 4) | ((value2 >> 2) & 0x0F));
                    decoded_buff[offset + 2] = (byte) (value2 << 6 | value3);
                    continue;
                }

                // two pads
                if (b_index2 == PAD_BYTE)
                {
                    decoded_buff[offset] = (byte) (b_index0 << 2 | b_index1 >> 4);
                    continue;
                }

                // one pad
                if (b_index3 == PAD_BYTE)
                {
                    int value2 = decodeTable[b_index2];
                    decoded_buff[offset] = (byte) (b_index0 << 2 | b_index1 >> 4);
                    decoded_buff[offset + 1] = (byte) (((b_index1 & 0x0F) << 4) | ((value2 >> 2) & 0x0F));
                }
            }
            return decoded_buff;
        }
    }
}
