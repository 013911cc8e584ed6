package unnamed;

import android.util.Base64;

/**
 * Text form of the image bytes that notes carry in JSON (screen clips).
 */
public final class ImageDataCodec {

	private ImageDataCodec() {
	}

	public static String encodeImageData(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] decodeImageData(String imageData) {
		return Base64.decode(imageData, Base64.DEFAULT);
	}
}
