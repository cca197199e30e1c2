/*
 * Reads metadata from an asf/wma/wmv file into an AsfWmaWmvMeta: file size, durations, creation
 * time, audio and video stream settings, codec names and text descriptions. parseFlvMeta checks
 * the leading header GUID and reads the header's object count. It then walks each object by its
 * GUID, decoding the known ones and skipping the rest by their declared size so the stream lands
 * on the next object. Multi-byte numbers are little-endian, read through Long.reverseBytes or the
 * readInt and readShort helpers, and strings are 2 bytes per character, low byte first.
 */
package com._21cn.framework.util.file;

import com._21cn.framework.util.JsonEncoder;
import com._21cn.framework.util.StringUtil;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class AsfWmaWmvMetaUtil {

	private static Logger log = Logger.getLogger(FlvMetaUtil.class);

	private static final String GUID_ASF_Header_Object = "75B22630-668E-11CF-A6D9-00AA0062CE6C";
	private static final String GUID_ASF_File_Properties_Object = "8CABDCA1-A947-11CF-8EE4-00C00C205365";
	private static final String GUID_ASF_Stream_Properties_Object = "B7DC0791-A9B7-11CF-8EE6-00C00C205365";
	private static final String GUID_ASF_Audio_Media = "F8699E40-5B4D-11CF-A8FD-00805F5C442B";
	private static final String GUID_ASF_Video_Media = "BC19EFC0-5B4D-11CF-A8FD-00805F5C442B";
	private static final String GUID_ASF_Codec_List_Object = "86D15240-311D-11D0-A3A4-00A0C90348F6";
	private static final String GUID_ASF_Content_Description_Object = "75B22633-668E-11CF-A6D9-00AA0062CE6C";

	/**
	 * Length in bytes of a GUID; each header object begins with a GUID and an 8-byte size, 24
	 * bytes in all.
	 */
	private static final int guidSize = 16;

	/**
	 * Holder filled field by field by parseFlvMeta; fields not found in the file keep their zero
	 * or empty defaults.
	 */
	public static class AsfWmaWmvMeta {
		boolean hasVideo = false;
		boolean hasAudio = false;
		int audioNumberOfChannels = 0;
		int audioSamplesPerSecond = 0;
		int audioBytesPerSecond = 0;
		int audioBitsPerSamples = 0;

		int audioCodecId = 0;
		String audioDecodecName = "";// 音频编码信息
		String audioDecodecDesc = "";// 音频编码信息

		int videoWidth = 0;
		int videoHeight = 0;
		String videoDecodecName = "";// 视频编码信息
		String videoDecodecDesc = "";// 视频编码信息

		long fileSize = 0;
		long playDuration = 0;// 播放时间长度, 毫秒
		long sendDuration = 0;
		long dataPacketsCount = 0;

		long creationDate = 0;
		String fileId = "";

		String title = "";
		String author = "";
		String description = "";
		String copyright = "";
		String rating = "";

		public int getAudioBitsPerSamples() {
			return audioBitsPerSamples;
		}

		public int getAudioBytesPerSecond() {
			return audioBytesPerSecond;
		}

		public int getAudioCodecId() {
			return audioCodecId;
		}

		public String getAudioDecodecDesc() {
			return audioDecodecDesc;
		}

		public String getAudioDecodecName() {
			return audioDecodecName;
		}

		public int getAudioNumberOfChannels() {
			return audioNumberOfChannels;
		}

		public int getAudioSamplesPerSecond() {
			return audioSamplesPerSecond;
		}

		public long getCreationDate() {
			return creationDate;
		}

		public long getDataPacketsCount() {
			return dataPacketsCount;
		}

		public String getFileId() {
			return fileId;
		}

		public long getFileSize() {
			return fileSize;
		}

		public boolean isHasAudio() {
			return hasAudio;
		}

		public boolean isHasVideo() {
			return hasVideo;
		}

		public long getPlayDuration() {
			return playDuration;
		}

		public long getSendDuration() {
			return sendDuration;
		}

		public String getVideoDecodecDesc() {
			return videoDecodecDesc;
		}

		public String getVideoDecodecName() {
			return videoDecodecName;
		}

		public int getVideoHeight() {
			return videoHeight;
		}

		public int getVideoWidth() {
			return videoWidth;
		}

		public String getAuthor() {
			return author;
		}

		public String getCopyright() {
			return copyright;
		}

		public String getDescription() {
			return description;
		}

		public String getRating() {
			return rating;
		}

		public String getTitle() {
			return title;
		}

	}
	
	public static AsfWmaWmvMeta parseFlvMeta(String fileName){
		return parseFlvMeta(new File(fileName));
	}

	/**
	 * Returns null when the file is missing, when its first GUID is not the header GUID, or when
	 * any exception occurs; once opened, the stream is closed on every path.
	 */
	public static AsfWmaWmvMeta parseFlvMeta(File file) {
		if (!file.exists()) {
			log.error("file not found:" + file);
			return null;
		}
		AsfWmaWmvMeta meta = new AsfWmaWmvMeta();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			DataInput in = new DataInputStream(fin);
			String guid = readGuid(in);
			if (!guid.equalsIgnoreCase(GUID_ASF_Header_Object)) {
				log.error("not asf/wma/wmv file format:" + file);
				return null;
			}
			// DataInput reads big-endian, so reverseBytes turns the little-endian field into its
			// value.
			long headerObjectSize = Long.reverseBytes(in.readLong());
			log.debug("headerObjectSize:" + headerObjectSize);
			int headerObjectNumber = readInt(in);
			log.debug("headerObjectNumber:" + headerObjectNumber);
			// Skips the 2 bytes after the object count, leaving the stream at the first object's
			// GUID.
			in.skipBytes(2);
			for (int i = 0; i < headerObjectNumber; i++) {
				guid = readGuid(in);
				log.debug("guid:" + guid);
				long iBlockSize = Long.reverseBytes(in.readLong());
				if (guid.equalsIgnoreCase(GUID_ASF_File_Properties_Object)) {
					meta.fileId = readGuid(in);
					meta.fileSize = Long.reverseBytes(in.readLong());
					// The stored value is divided by 10000 and shifted by a fixed offset before
					// use as Date milliseconds; the durations below are divided by 10000 to give
					// milliseconds.
					meta.creationDate = Long.reverseBytes(in.readLong()) / 10000 - 11644473600000L;
					log.debug(new Date(meta.creationDate));
					meta.dataPacketsCount = Long.reverseBytes(in.readLong());
					meta.playDuration = Long.reverseBytes(in.readLong()) / 10000;
					meta.sendDuration = Long.reverseBytes(in.readLong()) / 10000;
					// This branch reads a fixed 80 bytes (16 + 5 × 8 + 24) after the object header
					// and does not consult iBlockSize.
					in.skipBytes(24);
				} else if (guid.equalsIgnoreCase(GUID_ASF_Stream_Properties_Object)) {
					guid = readGuid(in);
					if (guid.equalsIgnoreCase(GUID_ASF_Audio_Media)) {
						meta.hasAudio = true;
						in.skipBytes(38);
						meta.audioCodecId = readShort(in);
						meta.audioNumberOfChannels = readShort(in);
						meta.audioSamplesPerSecond = readInt(in);
						meta.audioBytesPerSecond = readInt(in);
						in.skipBytes(2);
						meta.audioBitsPerSamples = readShort(in);
						// After the 24-byte object header, this branch has read 16 + 38 + 2 + 2 +
						// 4 + 4 + 2 + 2 = 70 bytes, so 94 in all is subtracted to reach the next
						// object.
						in.skipBytes((int) iBlockSize - 94);
					} else if (guid.equalsIgnoreCase(GUID_ASF_Video_Media)) {
						meta.hasVideo = true;
						in.skipBytes(38);
						meta.videoWidth = readInt(in);
						meta.videoHeight = readInt(in);
						// Here 24 + 16 + 38 + 4 + 4 = 86 bytes have been read.
						in.skipBytes((int) iBlockSize - 86);
					} else {
						// Only the 24-byte header and the 16-byte type GUID have been read, 40
						// bytes in all.
						in.skipBytes((int) iBlockSize - 40);
					}
				} else if (guid.equalsIgnoreCase(GUID_ASF_Codec_List_Object)) {
					in.skipBytes(16);
					int count = readInt(in);
					log.debug("Codec List Count:" + count);
					for (int j = 0; j < count; j++) {
						int type = readShort(in);
						int length = 0;
						String str = null;
						// 0x0002 audio
						// 0x0001 video
						length = readShort(in);
						// The name and description lengths are used directly as character counts,
						// each character taking 2 bytes, whereas the info length below is skipped
						// as a byte count.
						str = readUnicodeString(in, length);
						if(type==0x0001){
							meta.videoDecodecName = str;
						}else if(type==0x0002){
							meta.audioDecodecName = str;
						}
						log.debug("  codecName:" + str);
						length = readShort(in);
						str = readUnicodeString(in, length);
						if(type==0x0001){
							meta.videoDecodecDesc = str;
						}else if(type==0x0002){
							meta.audioDecodecDesc = str;
						}
						log.debug("  codecDesc:" + str);
						length = readShort(in);
						log.debug("Codec info length:" + length);
						in.skipBytes(length);
					}
				} else if (guid.equalsIgnoreCase(GUID_ASF_Content_Description_Object)) {
					// These five lengths are byte counts, so each is halved into characters, e.g.
					// a title length of 10 reads 5 characters.
					int titleLength = readShort(in);
					int authorLength = readShort(in);
					int copyrightLength = readShort(in);
					int descriptionLength = readShort(in);
					int ratingLength = readShort(in);
					meta.title = readUnicodeString(in, titleLength / 2);
					meta.author = readUnicodeString(in, authorLength / 2);
					meta.copyright = readUnicodeString(in, copyrightLength / 2);
					meta.description = readUnicodeString(in, descriptionLength / 2);
					meta.rating = readUnicodeString(in, ratingLength / 2);
				} else {
					// Unknown objects are skipped by their declared size minus the 24 bytes
					// already read.
					in.skipBytes((int) iBlockSize - guidSize - 8);
				}
			}
			return meta;
		} catch (Exception e) {
			log.error("error:" + e);
			e.printStackTrace();
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * On a short read the error is logged and the partly filled array is still passed to
	 * bytes2Guid.
	 */
	private static String readGuid(DataInput in) {
		byte[] bytes = new byte[guidSize];
		try {
			in.readFully(bytes);
		} catch (IOException e) {
			log.error("error:" + e);
			e.printStackTrace();
		}
		return StringUtil.bytes2Guid(bytes);
	}

	/**
	 * Reads length characters of 2 bytes each, low byte first, and trims the result, which drops
	 * trailing NUL padding and spaces; e.g. the bytes 0x41 0x00 give "A". A length of 0 or less
	 * reads nothing and returns "".
	 */
	private static String readUnicodeString(DataInput in, int length) {
		try {
			if (length <= 0) {
				return "";
			}
			char[] chars = new char[length];
			for (int i = 0; i < length; i++) {
				// 小端
				chars[i] = (char) (in.readUnsignedByte() + (in.readUnsignedByte() << 8));
			}
			return new String(chars).trim();
		} catch (IOException e) {
			log.error("error:" + e);
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Assembles 4 unsigned bytes, low byte first: 0x10 0x00 0x00 0x00 gives 16, and a top byte of
	 * 0x80 or more yields a negative int. On an I/O error the error is logged, not thrown, and the
	 * bytes read so far are returned.
	 */
	private static int readInt(DataInput in) {
		int ret = 0;
		try {
			ret += in.readUnsignedByte();
			ret += in.readUnsignedByte() << 8;
			ret += in.readUnsignedByte() << 16;
			ret += in.readUnsignedByte() << 24;
		} catch (IOException e) {
			log.error("error:" + e);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Works like readInt for 2 bytes, so the result is always 0 to 65535.
	 */
	private static int readShort(DataInput in) {
		int ret = 0;
		try {
			ret += in.readUnsignedByte();
			ret += in.readUnsignedByte() << 8;
		} catch (IOException e) {
			log.error("error:" + e);
			e.printStackTrace();
		}
		return ret;
	}

	public static void main(String[] args) {
		// Prints the metadata of a fixed local file as JSON.
		System.out.println(JsonEncoder.encode(parseFlvMeta("c:/QQDownload/Movies/9_apartment.wmv")));
	}

}
