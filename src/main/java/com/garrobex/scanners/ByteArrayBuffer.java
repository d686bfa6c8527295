/*
 * Collects bytes into an array that grows as needed, and tracks how many of its bytes are in use
 * separately from its capacity. append copies data in, toByteArray copies the used part out, and
 * clear only resets the count, so the same array is reused.
 */
package com.garrobex.scanners;

/** Growable byte buffer that scanners collect received bytes in. */
public class ByteArrayBuffer
{
    private byte[] m_baData;
    private int m_iLength = 0;

    public ByteArrayBuffer(int iCapacity)
    {
        m_baData = new byte[iCapacity];
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public void append(byte[] b, int off, int len)
    {
        if (m_iLength + len > m_baData.length)
        {
            // Doubling alone would stay 0 for the capacity-0 buffers Scanner creates, so the
            // needed size sets the floor: an empty capacity-0 buffer given 5 bytes allocates 5,
            // and 3 more bytes then allocate max(10, 8) = 10.
            byte[] baNew = new byte[Math.max(m_baData.length * 2, m_iLength + len)];
            System.arraycopy(m_baData, 0, baNew, 0, m_iLength);
            m_baData = baNew;
        }
        System.arraycopy(b, off, m_baData, m_iLength, len);
        m_iLength += len;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** A copy of the bytes held. */
    public byte[] toByteArray()
    {
        byte[] ba = new byte[m_iLength];
        System.arraycopy(m_baData, 0, ba, 0, m_iLength);
        return ba;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public int length()
    {
        return m_iLength;
    }
//-----------------------------------------------------------------------------------------------------------------------------
    /** The byte at i as a signed value (0x80..0xFF read as negative). */
    public int byteAt(int i)
    {
        return m_baData[i];
    }
//-----------------------------------------------------------------------------------------------------------------------------
    public void clear()
    {
        // The array keeps its capacity and its old bytes; later appends overwrite them.
        m_iLength = 0;
    }
}
