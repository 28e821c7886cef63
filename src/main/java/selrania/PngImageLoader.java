/*
 * Reads PNG images stored inside a resource file, where each image sits at a byte offset behind a
 * 4-byte big-endian length. The recoloring path changes matching RGB entries in the PNG palette in
 * the raw bytes. It then recomputes that chunk's CRC-32 before decoding, so the platform still
 * accepts the changed file. Both loaders return null when reading throws.
 */
package selrania;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class PngImageLoader
{
  /**
   * The three in-arrays list colors to find, and outmap holds the replacement for each index as
   * 0xRRGGBB.
   */
  public Image loadRecoloredImage(String name, long offset, int[] outmap, int[] inreds, int[] ingreens, int[] inblues)
  {
    byte[] data = null;
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
      is.skipBytes((int) offset);
      // The stored length prefix sets the buffer size, and readFully either fills the whole buffer
      // or throws.
      data = new byte[is.readInt()];
      is.readFully(data);
      is.close(); is = null;
      System.gc();
      applyPaletteSwap(data, outmap, inreds, ingreens, inblues);
    }
    catch (Exception e)
    {
      data = null;
      e.printStackTrace();
      System.gc();
      return null;
    }
    return Image.createImage(data, 0, data.length);
  }

  public Image loadImage(String name, long offset)
  {
    byte[] data = null;
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
      is.skipBytes((int) offset);
      data = new byte[is.readInt()];
      is.readFully(data);
      is.close(); is = null;
      System.gc();
    }
    catch (Exception e)
    {
      data = null;
      e.printStackTrace();
      System.gc();
      return null;
    }
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Finds the PLTE chunk type and reads the chunk length from the four bytes before it. It then
   * overwrites each palette triple that equals a listed input color, and any exception is caught
   * silently.
   */
  private void applyPaletteSwap(byte[] data, int[] outmap, int[] inreds, int[] ingreens, int[] inblues)
  {
    try
    {
      int palstart = 0;
      int crc = 0xffffffff;
      for (int a = 0; a < data.length; a++)
      {
        //finds begin of PLTE chunk
        if (data[a] == (byte)0x50 && data[a+1] == (byte)0x4c && data[a+2] == (byte)0x54 && data[a+3] == (byte)0x45)
        {
          palstart = a;
          break;
        }
      }
      // This is the big-endian PLTE data length. If no PLTE is found, palstart stays 0, index -4
      // throws, and the catch returns with no bytes changed.
      int pallength = ((data[palstart-4]<<24)&0xff000000) + ((data[palstart-3]<<16)&0x00ff0000) + ((data[palstart-2]<<8)&0x0000ff00) + (data[palstart-1]&0x000000ff);
      for (int b = 0; b < inreds.length; b++)
      {
        for (int c = 0; c < pallength; c += 3)
        {
          //tests each color in palette for match
          int r = data[palstart+4+c]&255;
          int g = data[palstart+4+c+1]&255;
          int bv = data[palstart+4+c+2]&255;
          // The outer loop runs over the input colors, so an entry recolored to a later input
          // color is replaced again.
          if (r == inreds[b] && g == ingreens[b] && bv == inblues[b])
          {
            //replaces color at given position
            int rcol = (outmap[b]>>16)&255;
            int gcol = (outmap[b]>>8)&255;
            int bcol = outmap[b]&255;
            data[palstart+4+c] = (byte)rcol;
            data[palstart+4+c+1] = (byte)gcol;
            data[palstart+4+c+2] = (byte)bcol;
          }
        }
      }
      //recalculate crc of the PLTE chunk
      int endchunk = palstart+4+pallength;
      // The CRC covers the 4-byte chunk type and the palette data, starting at palstart and
      // leaving out the length field.
      for (int crcindex = palstart; crcindex < endchunk; crcindex++)
      {
        crc = updateCrc(data[crcindex], crc);
      }
      crc = ~crc;
      // The CRC is stored big-endian right after the chunk data, where PNG keeps each chunk's CRC.
      data[palstart+4+pallength] = (byte)(crc>>24);
      data[palstart+4+pallength+1] = (byte)(crc>>16);
      data[palstart+4+pallength+2] = (byte)(crc>>8);
      data[palstart+4+pallength+3] = (byte)(crc);
    }
    catch (Exception e) {}
  }

  /**
   * Processes one byte of the reflected CRC-32 that PNG uses; the caller starts at 0xffffffff,
   * feeds each byte, then inverts the result.
   */
  public int updateCrc(byte data, int crc)
  {
    int c = crc;
    c = c ^ data&255; 
    for (int k = 0; k < 8; k ++)
    {
      if ((c&1) != 0) c = (c>>>1)^0xedb88320;
      else c = c >>> 1;
    }
    return c;
  }
}
