// Stand-in for Siemens' phone API com.siemens.mp.media (served by no registry): a player handed on to MIDP's javax.microedition.media.
package com.siemens.mp.media;

public class Player {
	private final javax.microedition.media.Player player;

	Player(javax.microedition.media.Player player) {
		this.player = player;
	}

	public void start() throws MediaException {
		try {
			player.start();
		} catch (javax.microedition.media.MediaException e) {
			throw new MediaException(e.getMessage());
		}
	}

	public void stop() throws MediaException {
		try {
			player.stop();
		} catch (javax.microedition.media.MediaException e) {
			throw new MediaException(e.getMessage());
		}
	}
}
