package com.pelnonex.iSmartView.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Frames encoded here with JCodec, as the stand-in DVR encodes them, come out of DecodeFrame as
 * the pictures that went in (within the codec's and RGB_565's loss).
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeFrameTest {
	private static final int W = 320;
	private static final int H = 240;

	/** Encodes the next frame of enc: left half one colour, right half another. */
	private static byte[] encode(H264Encoder enc, boolean key, int left, int right) {
		Picture rgb = Picture.create(W, H, ColorSpace.RGB);
		byte[] d = rgb.getPlaneData(0);
		for (int i = 0; i < W * H; i++) {
			int c = (i % W < W / 2) ? left : right;
			d[3 * i] = (byte) (Color.red(c) - 128);
			d[3 * i + 1] = (byte) (Color.green(c) - 128);
			d[3 * i + 2] = (byte) (Color.blue(c) - 128);
		}
		Picture yuv = Picture.create(W, H, ColorSpace.YUV420J);
		new RgbToYuv420j().transform(rgb, yuv);
		VideoEncoder.EncodedFrame f = enc.encodeFrame(yuv, ByteBuffer.allocate(W * H * 3));
		assertEquals(key, f.isKeyFrame());
		ByteBuffer out = f.getData();
		byte[] b = new byte[out.remaining()];
		out.get(b);
		return b;
	}

	/** Checks the middle of each half of bmp against the two colours. */
	private static void assertHalves(Bitmap bmp, int left, int right) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		assertNear(left, bmp.getPixel(w / 4, h / 2));
		assertNear(right, bmp.getPixel(w * 3 / 4, h / 2));
	}

	private static void assertNear(int want, int got) {
		String msg = Integer.toHexString(want) + " vs " + Integer.toHexString(got);
		assertTrue(msg, Math.abs(Color.red(want) - Color.red(got)) <= 24);
		assertTrue(msg, Math.abs(Color.green(want) - Color.green(got)) <= 24);
		assertTrue(msg, Math.abs(Color.blue(want) - Color.blue(got)) <= 24);
	}

	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	}

	@Test
	public void keyFrameThenPFrameShowTheirPictures() {
		H264Encoder enc = H264Encoder.createH264Encoder();
		byte[] key = encode(enc, true, Color.RED, Color.BLUE);
		byte[] p = encode(enc, false, Color.YELLOW, Color.RED);
		DecodeFrame df = new DecodeFrame();
		df.openDecoder();

		Bitmap first = bitmap(W, H);
		assertEquals(0, df.decodeFrame(key, first, W, H, W, H, 0, 1, 0));
		assertHalves(first, Color.RED, Color.BLUE);

		// the P frame goes into a half-size bitmap: the picture is scaled to it
		Bitmap second = bitmap(W / 2, H / 2);
		assertEquals(0, df.decodeFrame(p, second, W, H, W, H, 0, 1, 1));
		assertHalves(second, Color.YELLOW, Color.RED);
	}

	@Test
	public void eachSlotKeepsItsOwnReferences() {
		H264Encoder encA = H264Encoder.createH264Encoder();
		H264Encoder encB = H264Encoder.createH264Encoder();
		byte[] keyA = encode(encA, true, Color.RED, Color.BLUE);
		byte[] keyB = encode(encB, true, Color.GREEN, Color.WHITE);
		byte[] pA = encode(encA, false, Color.RED, Color.BLUE);
		byte[] pB = encode(encB, false, Color.GREEN, Color.WHITE);
		DecodeFrame df = new DecodeFrame();
		df.openDecoder();

		df.decodeFrame(keyA, bitmap(W, H), W, H, W, H, 0, 1, 0);
		df.decodeFrame(keyB, bitmap(W, H), W, H, W, H, 1, 1, 0);
		Bitmap a = bitmap(W, H);
		Bitmap b = bitmap(W, H);
		assertEquals(0, df.decodeFrame(pA, a, W, H, W, H, 0, 1, 1));
		assertEquals(0, df.decodeFrame(pB, b, W, H, W, H, 1, 1, 1));
		assertHalves(a, Color.RED, Color.BLUE);
		assertHalves(b, Color.GREEN, Color.WHITE);

		// a P frame on a slot that has seen no key frame gives no picture
		assertFalse(df.decodeFrame(pA, bitmap(W, H), W, H, W, H, 2, 1, 1) == 0);
	}
}
