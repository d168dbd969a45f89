// Stand-in for Siemens' phone API com.siemens.mp.media (served by no registry): creates players through MIDP's javax.microedition.media.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		try {
			// MIDP names MIDI "audio/midi", where Siemens phones take "audio/x-mid"
			javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(stream,
					"audio/x-mid".equals(type) ? "audio/midi" : type);
			if (player == null) {
				throw new MediaException("unsupported type " + type);
			}
			return new Player(player);
		} catch (javax.microedition.media.MediaException e) {
			throw new MediaException(e.getMessage());
		}
	}
}
