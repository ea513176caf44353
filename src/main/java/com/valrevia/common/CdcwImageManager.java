package com.valrevia.common;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utility class for manipulating images.
 * 
 */
public class CdcwImageManager
{
    /**
     * The only instance, since the constructor is private, so every caller shares one image cache.
     */
    public static final CdcwImageManager INSTANCE = new CdcwImageManager(); 

    /**
     * A plain HashMap with no locking, and the cache is never trimmed.
     */
    private Map<String, BufferedImage> cache = new HashMap<String, BufferedImage>();
    
    /**
     * Private constructor
     */
    private CdcwImageManager() {}
    
    /**
     * Retrieve an image from the application JAR.
     * @param loc "/path/name.gif" within th JAR ("/" is the root)
     * @return BufferedImage or null on errors
     */
    public Image getImage(String loc)
    {
        // Keys are the strings as given, so "/a.gif" and "a.gif" are cached and resolved
        // separately.
        BufferedImage image = cache.get(loc);
        if (image != null) return image;
        try (InputStream is = this.getClass().getResourceAsStream(loc))
        {
            // getResourceAsStream is relative to this class's package unless loc starts with "/".
            // A missing resource gives null, which ImageIO.read rejects, and null is returned.
            // The read does not close the stream; the try does.
            image = ImageIO.read(is);
            // ImageIO.read returns null for an unreadable format. A null kept here is treated as a
            // cache miss on every call.
            cache.put(loc, image);
            return image;
        }
        catch (Exception e)
        {
            // Any failure, including a missing resource, gives null and puts nothing in the cache.
            return null;
        }
    }
    
    /**
     * Retrieve an image from the application JAR as an icon.
     * @param loc "/path/name.gif" within th JAR ("/" is the root)
     * @return Icon or null on errors
     */
    public Icon getIcon(String loc)
    {
        Image image = getImage(loc);
        // A new ImageIcon is made on each call, and only the Image is cached.
        if (image != null) return new ImageIcon(image); 
        return null;
    }
    
    /**
     * Convert an Image to a string of ints for storage in a program.
     * Output is the width, the height, then one ARGB int per pixel, row by row, each followed by ";".
     * @param image The image to convert.
     * @param formatForClassEmbedding If true, format as a sting that can be embedded into a Class as a multi-line string.
     * For large images, the image is better read from a resource file.
     * @return String or null.
     */
    public String imageToString(Image image, boolean formatForClassEmbedding)
    {
        if (image == null) return null;
        // Passing a null observer gives -1 while the image has not finished loading, and the
        // BufferedImage constructor then throws.
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Drawing into an ARGB buffer makes getRGB work for any kind of Image.
        bi.getGraphics().drawImage(image, 0, 0, null);
        bi.flush();
        StringBuilder sb = new StringBuilder();
        if (formatForClassEmbedding) sb.append("\"");
        // Example: a 2x1 image with pixels -1 and 0 gives "2;1;-1;0;" in the raw form.
        sb.append(Integer.toString(w)).append(";");
        sb.append(Integer.toString(h)).append(";");
        // c counts pixels in the current quoted chunk and only matters in the embedding form.
        int c = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int px = bi.getRGB(x, y);
                sb.append(Integer.toString(px)).append(";");
                c++;
                // A break is added after every 11 pixels, since c must pass 10. Each chunk becomes
                // one quoted string joined with "+".
                if (c > 10 && formatForClassEmbedding) 
                {
                    sb.append("\" + \n\"");
                    c = 0;
                }
                
            }
        // The result ends with "\";", so a trailing ";" is left inside the string.
        if (formatForClassEmbedding) sb.append("\";");
        return sb.toString();
    }
    
    /**
     * Convert string of integers back into an image 
     * @param data The data string as recevied from imageToString()
     * @return Image or null
     */
    public Image imageFromString(String data)
    {
        // The string must be raw, without the quotes and "+" of the embedding form, or parseInt
        // fails.
        String[] da = data.split(";");
        // da[0] and da[1] are width and height. A null, empty or short string throws instead of
        // returning null.
        int w = Integer.parseInt(da[0]);
        int h = Integer.parseInt(da[1]);
        // A width or height of zero or less makes the constructor throw.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int x = 0, y = 0;
        // With fewer than w*h values, the remaining pixels stay 0, which is fully transparent.
        for (int i = 2; i < da.length; i++)
        {
            int px = Integer.parseInt(da[i]);
            bi.setRGB(x, y, px);
            x++;
            // Pixels fill row by row. A string with more than w*h values makes setRGB throw once y
            // reaches h.
            if (x >= w)
            {
                y++;
                x = 0;
            }
        }
        return bi;
    }

}
