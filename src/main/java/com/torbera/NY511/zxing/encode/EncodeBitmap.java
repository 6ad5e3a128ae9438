/*
 * Encodes text as a barcode with ZXing's MultiFormatWriter, then copies the resulting BitMatrix
 * cell by cell into an ARGB pixel array. That array becomes an Android Bitmap the size of the
 * matrix.
 */
package com.torbera.NY511.zxing.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode of some text as a black and white bitmap.
 */
public final class EncodeBitmap {
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private EncodeBitmap() {
	}

	public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width,
			int height) throws WriterException {
		// The bitmap is sized from the returned matrix, not from the width and height asked for,
		// so a matrix larger than requested still fits.
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		int[] pixels = new int[matrixWidth * matrixHeight];
		for (int y = 0; y < matrixHeight; y++) {
			// Pixels are stored row by row: cell (x, y) goes to index y * matrixWidth + x, so (3,
			// 2) in a 10-wide matrix lands at 23.
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		// The stride is matrixWidth because the rows are packed with no padding between them.
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
		return bitmap;
	}
}
