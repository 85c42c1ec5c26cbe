package com.pelnonex.iSmartView.network;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

/**
 * Decodes H.264 frames (Annex B, key frames carrying SPS/PPS) with JCodec. Each slot (channel % 4)
 * has its own decoder, so each view of the 2x2 layout keeps its own reference frames.
 */
public class DecodeFrame {
	private H264Decoder[] decoders = new H264Decoder[4];
	private Picture[] buffers = new Picture[4];

	public DecodeFrame() {
	}

	/**
	 * Drops the decoders of all slots; each slot starts a new one with its next frame.
	 */
	public void openDecoder() {
		decoders = new H264Decoder[4];
		buffers = new Picture[4];
	}

	/**
	 * Decodes one frame on the decoder of slot and draws the picture into dst, scaled to dst's
	 * size. w and h are the frame size from its header. dw, dh, codecId and frameType are not
	 * needed: the size comes from dst and the frame type from the stream itself. Returns 0, or -1
	 * if no picture came out (e.g. a P frame before the slot's first key frame); dst is then left
	 * as it was.
	 */
	public int decodeFrame(byte[] data, Bitmap dst, int w, int h, int dw, int dh, int slot, int codecId, int frameType) {
		if (decoders[slot] == null) decoders[slot] = new H264Decoder();
		if (buffers[slot] == null || buffers[slot].getWidth() < w || buffers[slot].getHeight() < h) {
			buffers[slot] = Picture.create((w + 15) & ~15, (h + 15) & ~15, ColorSpace.YUV420J);
		}

		Picture pic;
		try {
			pic = decoders[slot].decodeFrame(ByteBuffer.wrap(data), buffers[slot].getData());
		} catch (RuntimeException e) {
			return -1;
		}
		if (pic == null) return -1;

		Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
		byte[] src = rgb.getPlaneData(0);
		int pw = pic.getCroppedWidth();
		int ph = pic.getCroppedHeight();
		int bw = dst.getWidth();
		int bh = dst.getHeight();
		int[] pixels = new int[bw * bh];
		for (int y = 0; y < bh; y++) {
			for (int x = 0; x < bw; x++) {
				// nearest picture pixel; JCodec keeps each sample as value - 128
				int i = ((y * ph / bh) * pic.getWidth() + x * pw / bw) * 3;
				pixels[y * bw + x] = 0xff000000 | ((src[i] + 128) << 16) | ((src[i + 1] + 128) << 8) | (src[i + 2] + 128);
			}
		}
		dst.setPixels(pixels, 0, bw, 0, 0, bw, bh);
		return 0;
	}
}
