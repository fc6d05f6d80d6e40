/*
 * Encodes bytes as standard Base64 with + and / and = padding. A static block builds the
 * 64-character table in A-Z, a-z, 0-9, +, / order. It also fills a 128-entry reverse table that
 * maps each of those characters to its 6-bit value and every other code to -1.
 */
package app.util;

public class Base64Encoder
{
    private static char[]   encodeTable = new char[64];
    private static byte[]   decodeTable;

    static
    {
        int i = 0;

        for (char c = 'A'; c <= 'Z'; c++)
        {
            encodeTable[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++)
        {
            encodeTable[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++)
        {
            encodeTable[i++] = c;
        }
        encodeTable[i++] = '+';
        encodeTable[i] = '/';

        decodeTable = new byte[128];
        for (i = 0; i < decodeTable.length; i++)
        {
            decodeTable[i] = (byte)-1;
        }
        for (i = 0; i < 64; i++)
        {
            decodeTable[encodeTable[i]] = (byte)i;
        }
    }

    /**
     * encode the input data producing a base 64 encoded char array.
     *
     * @return a char array containing the base 64 encoded data.
     */
    public static char[] encode(
        byte[]    data)
    {
        return encodeWithLength(data, data.length);
    }

    public static char[] encodeWithLength(byte[] data, int dataLength)
    {
        // Count of output characters that carry data before padding: 1 byte gives 2, 2 bytes give
        // 3, 3 bytes give 4.
        int btbufLength = (dataLength * 4 + 2) / 3;

        // Rounded up to whole 4-character groups: 1, 2 or 3 bytes all give 4 characters, and 4
        // bytes give 8.
        char[] out = new char[((dataLength + 2) / 3) * 4];
        int outOff = 0;

        // The body advances i by up to two more, so each pass consumes up to three bytes; missing
        // bytes read as 0.
        for (int i = 0; i < dataLength; i++)
        {
            int b1 = data[i++] & 0xff;
            int b2 = (i < dataLength) ? data[i++] & 0xff : 0;
            int b3 = (i < dataLength) ? data[i] & 0xff : 0;

            int b4 = b1 >>> 2;
            int b5 = ((b1 & 0x3) << 4) | (b2 >>> 4);
            int b6 = ((b2 & 0xf) << 2) | (b3 >>> 6);
            int b7 = b3 & 0x3f;

            out[outOff] = encodeTable[b4];
            out[outOff + 1] = encodeTable[b5];
            // For one byte btbufLength is 2, so positions 2 and 3 become = and the group ends in
            // ==. For two bytes it is 3 and only position 3 is =.
            out[outOff + 2] = (outOff + 2 < btbufLength) ? encodeTable[b6] : '=';
            out[outOff + 3] = (outOff + 3 < btbufLength) ? encodeTable[b7] : '=';
            outOff += 4;
        }

        return out;
    }

}
