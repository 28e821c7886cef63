/*
 * Loads images from /res/xh.bin through PngImageLoader and checks their size and top left pixel
 * colour.
 */
package selrania;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngImageLoaderTest
{
  @Test
  public void loadRecoloredImageSwapsTheListedColoursAndLoadImageReadsTheRecordAtItsOffset()
  {
    Phone.start();
    PngImageLoader loader = new PngImageLoader();
    // The top left pixel becomes 0x00AA00 only when the second colour entry is listed; with the
    // first alone it stays 0x460E00, as the record at offset 10066 does.
    Image recoloured = loader.loadRecoloredImage("/res/xh.bin", 0L, new int[] {0x123456, 0x00AA00},
        new int[] {1, 70}, new int[] {2, 14}, new int[] {3, 0});
    assertEquals(320, recoloured.getWidth());
    assertEquals(256, recoloured.getHeight());
    assertEquals(0x00AA00, Phone.colour(recoloured));
    Image unchanged = loader.loadRecoloredImage("/res/xh.bin", 0L, new int[] {0x123456},
        new int[] {1}, new int[] {2}, new int[] {3});
    assertEquals(0x460E00, Phone.colour(unchanged));
    Image second = loader.loadImage("/res/xh.bin", 10066L);
    assertEquals(320, second.getWidth());
    assertEquals(0x460E00, Phone.colour(second));
  }
}
