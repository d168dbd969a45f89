// One sprite set: a frame table and one Image per frame cut from a PNG sheet; also reads pack /ss on demand.
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public class SpriteSet {
	static SpriteSet[] sets;          // the 12 sets of pack /s, filled by GameCanvas

	// index of pack /ss (remembered by load)
	static String packPath;
	static int[] packOffsets;         // relative to the data area
	/**
	 * The pack starts with a 2 + 4 * N byte header. Offsets count from the end of it.
	 */
	static int packBase;              // start of the data area = 2 + 4 * N

	int current;                      // current frame
	byte[] frames;                    // 8 bytes per frame: sx, sy, w, h, hotspotX, hotspotY (signed), ticks, next
	Image[] images;                   // one image per frame

	SpriteSet(int id) {
		// the id is not needed: each set's frame table comes with its data
	}

	// entry A = buf[posA..posB): u8 count, then count * 8 bytes (see frames); entry B = PNG sheet
	void unpack(byte[] buf, int posA, int posB, int lenB) {
		int n = buf[posA] & 0xFF;
		frames = new byte[n * 8];
		System.arraycopy(buf, posA + 1, frames, 0, n * 8);
		Image sheet = Image.createImage(buf, posB, lenB);
		images = new Image[n];
		for (int i = 0; i < n; i++) {
			int p = i * 8;
			// Offsets and sizes are unsigned bytes, so each frame is cut from within the sheet's
			// first 255 px.
			images[i] = Image.createImage(sheet, frames[p] & 0xFF, frames[p + 1] & 0xFF,
					frames[p + 2] & 0xFF, frames[p + 3] & 0xFF, 0);
		}
	}

	void setFrame(int n) {
		current = n;
	}

	Image getFrame(int i) {
		// The index counts from the current frame, not from 0.
		return images[current + i];
	}

	// remembers the offset table of a pack, as GameCanvas.loadResource reads it
	static void load(String path) {
		if (GameCanvas.loadResource(path)) {
			// The pack is remembered only if it loaded. After a failed load, the previous pack
			// stays in use.
			packPath = path;
			packOffsets = GameCanvas.dataOffsets;
			packBase = GameCanvas.baseOffset;
		}
	}

	// nothing to do: unpack decodes everything at once
	static void prepare() {
	}

	// decodes set `set` of the pack given to load() and returns its frame `frame`; part is unused (always 0)
	static Image getImage(int set, int part, int frame) {
		try {
			// Each set takes two consecutive offsets (frame table, then PNG sheet). The next set's
			// start closes the sheet, so the table needs one offset past the last set.
			int start = packOffsets[2 * set];
			int lenA = packOffsets[2 * set + 1] - start;
			int len = packOffsets[2 * set + 2] - start;
			byte[] buf = new byte[len];
			DataInputStream in = new DataInputStream(SpriteSet.class.getResourceAsStream(packPath));
			in.skipBytes(packBase + start);
			in.readFully(buf);
			in.close();
			// Nothing is cached: every call reads and decodes the whole set again.
			SpriteSet r = new SpriteSet(set);
			r.unpack(buf, 0, lenA, len - lenA);
			return r.images[frame];
		} catch (Exception e) {
			return null;
		}
	}
}
