// Stand-in for Siemens' phone API com.siemens.mp.media (served by no registry): the exception its players throw.
package com.siemens.mp.media;

public class MediaException extends Exception {
	public MediaException(String reason) {
		super(reason);
	}
}
