/*
 * Part of the stand-in for the app's web service (see StubServer.java): the generated panorama
 * (2:1) and avatar images, served where none was uploaded, the decoding of uploads (several strips
 * joined side by side), and scaling and JPEG encoding; headless AWT and ImageIO only.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Generated panorama and avatar images, decoding of uploads, scaling and JPEG encoding (headless AWT). */
final class Images {
    static { System.setProperty("java.awt.headless", "true"); }

    /** A 2:1 picture: a sky gradient, a horizon of colour bands and ground, coloured from the seed. */
    static BufferedImage panorama(String seed) {
        int w = 1024, h = 512, hash = seed.hashCode();
        float hue = ((hash >>> 8) % 360) / 360f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h / 2; y++) {
            g.setColor(Color.getHSBColor(hue, 0.25f + 0.5f * y / h, 1f - 0.3f * y / h));
            g.drawLine(0, y, w, y);
        }
        int bands = 6 + Math.abs(hash % 6);
        for (int i = 0; i < bands; i++) {
            g.setColor(Color.getHSBColor((hue + 0.5f + i * 0.07f) % 1f, 0.5f, 0.45f + 0.05f * (i % 4)));
            int top = h / 2 - 20 - Math.abs((hash >> i) % 60);
            g.fillRect(i * w / bands, top, w / bands + 1, h / 2 - top);
        }
        g.setColor(Color.getHSBColor((hue + 0.3f) % 1f, 0.4f, 0.35f));
        g.fillRect(0, h / 2, w, h / 2);
        g.dispose();
        return img;
    }

    /** A square avatar: a coloured field with a lighter disc. */
    static BufferedImage avatar(String seed) {
        int s = 256;
        float hue = ((seed.hashCode() >>> 4) % 360) / 360f;
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.7f));
        g.fillRect(0, 0, s, s);
        g.setColor(Color.getHSBColor(hue, 0.2f, 1f));
        g.fillOval(s / 4, s / 6, s / 2, s / 2);
        g.fillOval(s / 8, s * 2 / 3, s * 3 / 4, s / 2);
        g.dispose();
        return img;
    }

    /** Decodes uploaded images; several strips are joined side by side. Null if none decodes. */
    static BufferedImage decodeJoined(List<byte[]> parts) {
        List<BufferedImage> imgs = new ArrayList<>();
        for (byte[] b : parts) {
            try {
                BufferedImage i = ImageIO.read(new ByteArrayInputStream(b));
                if (i == null) return null;
                imgs.add(i);
            } catch (IOException e) {
                return null;
            }
        }
        if (imgs.isEmpty()) return null;
        if (imgs.size() == 1) return imgs.get(0);
        int h = imgs.get(0).getHeight(), w = 0;
        for (BufferedImage i : imgs) w += Math.max(1, i.getWidth() * h / i.getHeight());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        int x = 0;
        for (BufferedImage i : imgs) {
            int iw = Math.max(1, i.getWidth() * h / i.getHeight());
            g.drawImage(i, x, 0, iw, h, null);
            x += iw;
        }
        g.dispose();
        return out;
    }

    /** Scales to w x h (a missing side keeps the aspect ratio; both missing keep the size) as JPEG. */
    static byte[] jpeg(BufferedImage src, int w, int h) {
        if (w <= 0 && h <= 0) { w = src.getWidth(); h = src.getHeight(); }
        else if (w <= 0) w = Math.max(1, src.getWidth() * h / src.getHeight());
        else if (h <= 0) h = Math.max(1, src.getHeight() * w / src.getWidth());
        w = Math.min(w, 8192);
        h = Math.min(h, 8192);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "jpg", bos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    private Images() {
    }
}
