/*
 * Encrypts a string into a lowercase hex string, and decrypts such a hex string back, under a
 * password, using the XXTEA (corrected block TEA) rounds. encrypt turns the text into bytes, packs
 * them little-endian into 32-bit ints, mixes the whole int array in place and hex-encodes the
 * result. decrypt undoes these steps in reverse order. Both methods build a four-int key from at
 * most the first 16 characters of the password and zero-fill any missing key words.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.JSON;

import java.util.Arrays;

public class TEA
{
	public static String encrypt(String data, String password)
	{
        int[] v = bytesToInts(stringToBytes(data));
        // Only the first four ints of the password bytes are used. A 5-byte password gives k of
        // length 2 (ceil(5/4)), so the loop below sets key[2] and key[3] to 0.
        int[] k = bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password));
        int[] key = new int[4];
    	
    	for (int i=0; i<key.length; i++)
    	{
    		if (i<k.length)
    			key[i] = k[i];
    		else
    			key[i] = 0;
    	}
    	
        int n = v.length;
        
        if (n == 0)
            return "";
        
        // the block needs at least two words
        if (n == 1)
        {
            // Arrays.copyOf pads with a zero int, so data of 1 to 4 bytes still gives 8 bytes of
            // output, which is 16 hex characters.
            v = Arrays.copyOf(v, 2);
            n = 2;
        }
    
        // ---- <TEA coding> ----
    
        int z = v[n - 1];
        int y = v[0];
        int delta = -1640531527; // signed version
        int sum;
        int e;
    
        // The round count falls as the block grows. n = 2 gives 6 + 26 = 32 rounds, n = 4 gives
        // 19, and any n above 52 gives 6. The double cast leaves the int value unchanged.
        int q = (int) ((double)(6 + 52/n));
    
        sum = 0;
    
        while (q-- > 0)
        {
            sum += delta;
            // Shift binds tighter than &, so e is bits 2 and 3 of sum. It is XORed with the low
            // two bits of p to pick one of the four key words.
            e = sum >>> 2 & 3;
                                
    		int p;
    		
    		for (p = 0; p < (n - 1); p++)
    		{
    		    y = v[p + 1];
    		    // Each word is updated from its left neighbour z, already updated this round, and
    		    // its right neighbour y. Because + binds tighter than ^, the mix is (A + B) ^ (C +
    		    // D) in wrapping 32-bit arithmetic.
    		    z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
    		}
    		
    		y = v[0];
    
    		z = v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
        }
               
        // ---- </ TEA coding> --- 
        
        return toHex(intsToBytes(v)); // 32 bit ints coded to hex, two chars per byte
	}
   
    public static String decrypt(String encrypted, String password)
    {
        int[] v = bytesToInts(fromHex(encrypted));
        int[] k = bytesToInts(stringToBytes(password.length() > 16 ? password.substring(0, 16) : password));
        int[] key = new int[4];
    	
    	for (int i=0; i<key.length; i++)
    	{
    		if (i<k.length)
    			key[i] = k[i];
    		else
    			key[i] = 0;
    	}
    	
        int n = v.length;
        
        if (n == 0)
            return "";
            
        // ---- <TEA decoding> ----
    
        int z = v[n - 1];
        int y = v[0];
        int delta = -1640531527; // 0x9e3779b9

        int sum;
        int e;


        int q = 6 + 52 / n;
        
        // sum starts where encryption ended, at q times delta wrapped to 32 bits. Since delta is
        // odd, subtracting it once per round first reaches exactly 0 after q rounds, which ends
        // the loop. So n must equal the padded word count used by encrypt.
        sum = q * delta;
        
        while (sum != 0)
        {
            e = sum >>> 2 & 3;
              
      		int p;
        		
     		// Words are undone in reverse order, from the last down to index 1. Each uses its left
     		// neighbour z and the right neighbour y that was just restored.
     		for (p = n - 1; p > 0; p--)
    		{
    			z = v[p - 1];
    			y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
    		}
    		
    		z = v[n - 1];
    		y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
   		
            sum -= delta;
        }
        
        // ---- </TEA decoding> ----
        
        return bytesToString(intsToBytes(v));
    }
    
    /**
     * Packs bytes into ints little-endian, four bytes per int, and zero-fills a short last group.
     * For example, bytes 01 02 03 04 05 give 0x04030201 and 0x00000005.
     */
    private static int[] bytesToInts(byte[] b)
    {
        int[] a = new int[(int)Math.ceil(b.length / 4.0)];
        
        for (int i = 0; i < a.length; i++)
        {
            a[i] = 0;
            
            if ((i << 2) + 3 < b.length)
                a[i] |= (b[(i << 2) + 3] & 0xFF); // no sign extension
            
            a[i] <<= 8;
            
            if ((i << 2) + 2 < b.length)
                a[i] |= b[(i << 2) + 2] & 0xFF;
            
            a[i] <<= 8;
            
            if ((i << 2) + 1 < b.length)
                a[i] |= b[(i << 2) + 1] & 0xFF;
            
            a[i] <<= 8;
            a[i] |= b[i << 2] & 0xFF;
        }
        
        return a;
    }
    
    /**
     * turn int array into little-endian byte array.
     *
     * @param  a the ints to convert
     * @return byte array b, four bytes per int
     */
    private static byte[] intsToBytes(int[] a)
    {
        byte[] b = new byte[a.length << 2];
        
        for (int i = 0; i < a.length; i++)
        {
            b[(i << 2) + 0] = (byte)(a[i] & 0xFF); // truncates in java
            b[(i << 2) + 1] = (byte)((a[i] >> 8) & 0xFF);
            b[(i << 2) + 2] = (byte)((a[i] >> 16) & 0xFF);
            b[(i << 2) + 3] = (byte)((a[i] >> 24) & 0xFF);
        }
        
        return b;
    }
    
    /**
     * Each byte becomes two lowercase hex digits, left-padded with 0. So 0x0A gives "0a", and the
     * output is twice as long as the byte count.
     */
    private static String toHex(byte[] b)
    {
        String os = "";
        
        for (int i = 0; i < b.length; i++)
        {
            String s = Integer.toHexString(b[i] & 0xFF);
            
            if (s.length() < 2)
            	s = "0" + s;
            
            os += s;
        }
        
        return os;
    }
    
    /**
     * Reads two characters per byte and ignores an odd trailing character. A pair that is not hex
     * throws NumberFormatException out through decrypt.
     */
    private static byte[] fromHex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        
        for (int i = 0; i < s.length() / 2; i++)
        {
        	int j = Integer.parseInt(s.substring(i << 1, (i << 1) + 2), 16);
        	
            b[i] = (byte)(j & 0xFF);
        }
        
        return b;
    }
    
    /**
     * Decodes with a charset name looked up through JSON.lastIndexOf, then trims leading and
     * trailing characters at or below U+0020. Any failure gives null.
     */
    private static String bytesToString(byte[] b)
    {
        String s = null;
        
        try
        {
            s = new String(b, JSON.lastIndexOf("", 102 - 10));
            s = s.trim();
        }
        catch (Exception e)
        {
            s = null;
        }
        
        return s;
    }
    
    private static byte[] stringToBytes(String s)
    {
        byte[] b = null;
        
        try
        {
            b = s.getBytes(JSON.lastIndexOf("", 922 / 184));
        }
        catch (Exception e)
        {
            b = null;
        }
        
        return b;
    }
}
