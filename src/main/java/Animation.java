// One drawable, animated sprite made from a SpriteSet (ball, tile effects, explosions, pickups, boss).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws one frame of a SpriteSet at a fixed-point position, and steps through the set's frame
 * chain one draw at a time.
 */
public class Animation {
	SpriteSet set;
	int frame, tick;                  // current frame and draws spent on it

	int x, y;                         // 8.8 fixed point
	boolean active, finished;
	int type;                         // pickup type

	Animation(SpriteSet set) {
		this.set = set;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setFrame(int n) {
		frame = n;
		tick = 0;
		finished = false;
	}

	// draws the frame at (x>>8)-camX+hotspotX, (y>>8)-camY+hotspotY; z is unused
	void draw(Graphics g, int camX, int camY, int z, boolean animate, boolean mirror) {
		byte[] t = set.frames;
		// Each frame takes 8 bytes of the table, so frame n starts at byte n * 8.
		int p = frame * 8;
		Image img = set.images[frame];
		int w = t[p + 2] & 0xFF;
		int dy = (y >> 8) - camY + t[p + 5];
		// Mirroring flips the box about x. A frame spanning x+hotspotX .. x+hotspotX+w is drawn at
		// x-hotspotX-w .. x-hotspotX.
		if (mirror)
			g.drawRegion(img, 0, 0, w, t[p + 3] & 0xFF, Sprite.TRANS_MIRROR,
					(x >> 8) - camX - t[p + 4] - w, dy, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(img, (x >> 8) - camX + t[p + 4], dy, Graphics.TOP | Graphics.LEFT);
		// ticks 0 = static frame; after `ticks` draws go to `next`, 255 = the sequence ends
		int ticks = t[p + 6] & 0xFF;
		// Only animated draws count toward `ticks`. Once the sequence has finished, the frame
		// stays where it is until setFrame is called.
		if (animate && !finished && ticks > 0 && ++tick >= ticks) {
			tick = 0;
			int next = t[p + 7] & 0xFF;
			if (next == 255)
				finished = true;
			else
				frame = next;
		}
	}

	void draw(Graphics g, boolean animate) {
		draw(g, 0, 0, 0, animate, false);
	}

	// falling pickup: 1 px per frame while animated (the gameplay passes true)
	void update(Graphics g, boolean animate) {
		if (animate)
			y += 256;
		draw(g, 0, 0, 0, animate, false);
	}

	// frame box overlaps the paddle's box (pixels)
	boolean hits(Paddle p) {
		int q = frame * 8;
		byte[] t = set.frames;
		// The hit box uses the frame's hotspot and size unmirrored, with every coordinate shifted
		// down from 8.8 to whole pixels.
		int left = (x >> 8) + t[q + 4];
		int top = (y >> 8) + t[q + 5];
		return left < (p.getRight() >> 8) && left + (t[q + 2] & 0xFF) > (p.getLeft() >> 8)
				&& top < (p.getBottom() >> 8) && top + (t[q + 3] & 0xFF) > (p.getTop() >> 8);
	}
}
