import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: one image strip /img&lt;id&gt;.png from the jar, cut into equal frames side by side.
 * The static side keeps the loaded images by image id, so a sprite slot can be released.
 */
final class ImageCache {

    /** Frames in each image, by image id. */
    static final byte[] frameCounts = {1, 1, 1, 1, 1, 1, 1, 1, 28, 27, 6, 5, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4};
    static Hashtable images = new Hashtable();

    Image image;
    int frameWidth;
    int frameHeight;
    int mode;

    static ImageCache load(int imageId, int flags) throws java.io.IOException {
        Integer key = new Integer(imageId);
        ImageCache sprite = new ImageCache();
        sprite.image = (Image) images.get(key);
        if (sprite.image == null) {
            sprite.image = Image.createImage(new StringBuffer().append("/img").append(imageId).append(".png").toString());
            images.put(key, sprite.image);
        }
        sprite.frameWidth = sprite.image.getWidth() / frameCounts[imageId];
        return sprite;
    }

    /** Drops the image of sprite slot i. */
    static void release(int slot) {
        images.remove(new Integer(ResourceLoader.spriteTable[3 * slot]));
    }

    static void draw(Graphics g, ImageCache sprite, int x, int y, int anchor) {
        sprite.drawSprite(g, x, y, 0, anchor);
    }

    void prepare() {
        frameHeight = image.getHeight();
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    int getWidth() {
        return frameWidth;
    }

    int getHeight() {
        return frameHeight;
    }

    int getHalfWidth() {
        return frameWidth >> 1;
    }

    int getHalfHeight() {
        return frameHeight >> 1;
    }

    /** Draws one frame; the anchor is as in Graphics, a missing axis meaning TOP or LEFT. */
    void drawSprite(Graphics g, int x, int y, int frame, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    void drawIcon(Graphics g, int x, int y, int anchor) {
        drawSprite(g, x, y, 0, anchor);
    }
}
