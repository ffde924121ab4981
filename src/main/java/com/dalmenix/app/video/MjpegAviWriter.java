package com.dalmenix.app.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes frames as a Motion-JPEG AVI file: a RIFF "AVI " with one MJPG video stream, one JPEG
 * chunk per frame and an idx1 index. The headers are written by close, when the size, frame count
 * and rate are known. Frames of another size than the first are scaled to it. Not thread-safe.
 */
public class MjpegAviWriter {

    private static final int JPEG_QUALITY = 85;
    /** RIFF header, the hdrl list and the movi list header come before the first frame. */
    private static final int HEADER_SIZE = 224;
    private static final String FRAME_CHUNK = "00dc";

    private final RandomAccessFile mFile;
    private final ByteArrayOutputStream mIndex = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mJpeg = new ByteArrayOutputStream();

    private int mWidth;
    private int mHeight;
    private int mFrames;
    private int mMaxFrameSize;
    /** Size of the movi list's content so far, counting its "movi" tag. */
    private int mMoviSize = 4;

    public MjpegAviWriter(File file) throws IOException {
        mFile = new RandomAccessFile(file, "rw");
        mFile.setLength(0);
        mFile.seek(HEADER_SIZE);
    }

    public void addFrame(Bitmap frame) throws IOException {
        if (mFrames == 0) {
            mWidth = frame.getWidth();
            mHeight = frame.getHeight();
        } else if (frame.getWidth() != mWidth || frame.getHeight() != mHeight) {
            frame = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
        }

        mJpeg.reset();
        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, mJpeg);
        int size = mJpeg.size();
        int paddedSize = size + (size & 1);

        ByteBuffer chunk = littleEndian(8 + paddedSize);
        putTag(chunk, FRAME_CHUNK).putInt(size).put(mJpeg.toByteArray(), 0, size);
        mFile.write(chunk.array());

        // Index offsets count from the "movi" tag; 0x10 marks a key frame.
        ByteBuffer entry = littleEndian(16);
        putTag(entry, FRAME_CHUNK).putInt(0x10).putInt(mMoviSize).putInt(size);
        mIndex.write(entry.array());

        mMoviSize += 8 + paddedSize;
        mMaxFrameSize = Math.max(mMaxFrameSize, size);
        mFrames++;
    }

    public int getFrameCount() {
        return mFrames;
    }

    /**
     * Writes the index and the headers and closes the file. The frame rate is the frame count over
     * the recording's duration.
     */
    public void close(long durationMs) throws IOException {
        try {
            ByteBuffer index = littleEndian(8);
            putTag(index, "idx1").putInt(mIndex.size());
            mFile.write(index.array());
            mFile.write(mIndex.toByteArray());

            int microSecPerFrame = mFrames > 0 ? (int) (Math.max(durationMs, 1) * 1000 / mFrames) : 0;
            int rate = mFrames > 0 ? (int) (mFrames * 1000000L / Math.max(durationMs, 1)) : 0;

            ByteBuffer header = littleEndian(HEADER_SIZE);
            putTag(header, "RIFF").putInt((int) mFile.length() - 8);
            putTag(header, "AVI ");
            putTag(header, "LIST").putInt(192);
            putTag(header, "hdrl");
            putTag(header, "avih").putInt(56)
                    .putInt(microSecPerFrame).putInt(0).putInt(0).putInt(0x10)
                    .putInt(mFrames).putInt(0).putInt(1).putInt(mMaxFrameSize)
                    .putInt(mWidth).putInt(mHeight).putInt(0).putInt(0).putInt(0).putInt(0);
            putTag(header, "LIST").putInt(116);
            putTag(header, "strl");
            putTag(header, "strh").putInt(56);
            putTag(header, "vids");
            putTag(header, "MJPG").putInt(0).putShort((short) 0).putShort((short) 0)
                    .putInt(0).putInt(1000).putInt(rate).putInt(0).putInt(mFrames)
                    .putInt(mMaxFrameSize).putInt(-1).putInt(0)
                    .putShort((short) 0).putShort((short) 0)
                    .putShort((short) mWidth).putShort((short) mHeight);
            putTag(header, "strf").putInt(40)
                    .putInt(40).putInt(mWidth).putInt(mHeight).putShort((short) 1)
                    .putShort((short) 24);
            putTag(header, "MJPG").putInt(mWidth * mHeight * 3).putInt(0).putInt(0).putInt(0)
                    .putInt(0);
            putTag(header, "LIST").putInt(mMoviSize);
            putTag(header, "movi");

            mFile.seek(0);
            mFile.write(header.array());
        } finally {
            mFile.close();
        }
    }

    /**
     * Decodes the first frame of a file written by this class, or returns null.
     */
    public static Bitmap readFirstFrame(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            if (in.length() < HEADER_SIZE + 8) {
                return null;
            }
            in.seek(HEADER_SIZE);
            ByteBuffer chunkHeader = littleEndian(8);
            in.readFully(chunkHeader.array());
            byte[] tag = new byte[4];
            chunkHeader.get(tag);
            int size = chunkHeader.getInt();
            if (!FRAME_CHUNK.equals(new String(tag, "US-ASCII")) || size <= 0
                    || size > in.length() - HEADER_SIZE - 8) {
                return null;
            }
            byte[] jpeg = new byte[size];
            in.readFully(jpeg);
            return BitmapFactory.decodeByteArray(jpeg, 0, size);
        } finally {
            in.close();
        }
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer putTag(ByteBuffer buffer, String tag) {
        for (int i = 0; i < 4; i++) {
            buffer.put((byte) tag.charAt(i));
        }
        return buffer;
    }
}
