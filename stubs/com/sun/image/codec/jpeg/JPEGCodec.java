/*
 * Stand-in for the JPEG codec that older JDKs shipped under com.sun.image.codec.jpeg and later JDKs
 * dropped: only the calls this project makes, writing through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}
}
