/*
 * Stand-in for com.bambuser.broadcaster.AmrEncoder, a native AMR-NB encoder that no registry
 * serves (and no served package encodes AMR). It is NOT a speech coder: it writes well-formed
 * AMR-NB storage frames (as in a "#!AMR\n" file) of mode 12.2 kbit/s, but their payload is only a
 * coarse digest of the PCM levels, so a player reads valid frames and plays noise, not the voice.
 */
package com.bambuser.broadcaster;

/**
 * Turns 8 kHz 16-bit mono PCM (little-endian) into AMR-NB storage frames, one frame per 320
 * bytes (160 samples, 20 ms).
 */
public class AmrEncoder {

	/** PCM bytes per frame: 160 samples of 2 bytes. */
	private static final int PCM_FRAME_BYTES = 320;
	/** Frame header: frame type 7 (MR122) in bits 6..3, quality bit set. */
	private static final byte MR122_HEADER = 0x3C;
	/** Payload bytes of an MR122 frame: 244 bits, padded to 31 bytes. */
	private static final int MR122_PAYLOAD_BYTES = 31;
	/** Bytes of one stored MR122 frame, header included. */
	private static final int MR122_FRAME_BYTES = 1 + MR122_PAYLOAD_BYTES;

	public AmrEncoder() {
	}

	/**
	 * Encodes len bytes of pcm from off into out from outOff and returns the number of bytes
	 * written: one 32-byte frame per started 320 bytes of PCM (a short last block counts as
	 * padded with silence), so 0 for len 0.
	 */
	public int encode(byte[] pcm, int off, int len, byte[] out, int outOff) {
		int written = 0;
		for (int start = 0; start < len; start += PCM_FRAME_BYTES) {
			int frameLen = Math.min(PCM_FRAME_BYTES, len - start);
			encodeFrame(pcm, off + start, frameLen, out, outOff + written);
			written += MR122_FRAME_BYTES;
		}
		return written;
	}

	/**
	 * Writes one frame: the header, then per payload byte the mean absolute level of its share of
	 * the samples (top 8 bits); the 4 padding bits after bit 244 are zero.
	 */
	private void encodeFrame(byte[] pcm, int off, int len, byte[] out, int outOff) {
		out[outOff] = MR122_HEADER;
		int samples = PCM_FRAME_BYTES / 2;
		for (int i = 0; i < MR122_PAYLOAD_BYTES; i++) {
			int from = i * samples / MR122_PAYLOAD_BYTES;
			int to = (i + 1) * samples / MR122_PAYLOAD_BYTES;
			long sum = 0;
			for (int s = from; s < to; s++) {
				int b = s * 2;
				if (b + 1 < len) {
					int sample = (short) ((pcm[off + b] & 0xFF) | (pcm[off + b + 1] << 8));
					sum += Math.abs(sample);
				}
			}
			out[outOff + 1 + i] = (byte) ((sum / (to - from)) >> 8);
		}
		out[outOff + MR122_PAYLOAD_BYTES] &= (byte) 0xF0;
	}

	/** Frees the encoder; this one holds nothing. */
	public void close() {
	}
}
