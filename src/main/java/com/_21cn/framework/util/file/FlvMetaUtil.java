/*
 * Reads the onMetaData block of an FLV file into a key-value map, and then into a typed FlvMeta
 * object. readFlvMetaMap opens the file and passes one DataInput through readHeader, then readTag,
 * then the script-data parsing. That order matches the file layout: header, first tag header, name
 * string, then the ECMA array of properties. Numbers and dates land in the map as Double, booleans
 * as Boolean and strings as String, which are the types parseFlvMeta casts to. skipValue steps
 * over nested values so that reading stays aligned.
 */
package com._21cn.framework.util.file;

import com._21cn.framework.util.JsonEncoder;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FlvMetaUtil {
	private static Logger log = Logger.getLogger(FlvMetaUtil.class);
	/**
	 * Prints the parsed metadata of a fixed local path as JSON; when parsing fails, parseFlvMeta
	 * gives null and that null is what gets encoded.
	 */
	public static void main(String[] args) {
		System.out.println(JsonEncoder.encode(parseFlvMeta("d:/temp/test/c.flv")));
	}

	public static FlvMeta parseFlvMeta(String fileName){
		return parseFlvMeta(new File(fileName));
	}
	/**
	 * Keys missing from the map fall back to 0, 0.0, false or "unknown". intValue truncates, so a
	 * filesize of 1048576.7 becomes 1048576. A key holding another type than the cast expects,
	 * such as a String under duration, throws ClassCastException out of this method.
	 */
	public static FlvMeta parseFlvMeta(File file){
		Map<String,Object> map = readFlvMetaMap(file);
		// null, like readFlvMetaMap, when the file is missing, not FLV or unreadable
		if(map == null) return null;
		FlvMeta meta = new FlvMeta();
		meta.audiocodecid = map.get("audiocodecid") == null ? 0 : ((Double)map.get("audiocodecid")).intValue();
		meta.audiosamplerate = map.get("audiosamplerate") == null ? 0: ((Double)map.get("audiosamplerate")).intValue();
		meta.audiosamplesize = map.get("audiosamplesize") == null ? 0: ((Double)map.get("audiosamplesize")).intValue();
		meta.audiosize = map.get("audiosize") == null ? 0: ((Double)map.get("audiosize")).intValue();
		meta.lastkeyframelocation = map.get("lastkeyframelocation") == null ? 0: ((Double)map.get("lastkeyframelocation")).intValue();
		meta.datasize = map.get("datasize") == null ? 0: ((Double)map.get("datasize")).intValue();
		meta.filesize = map.get("filesize") == null ? 0: ((Double)map.get("filesize")).intValue();
		meta.height = map.get("height") == null ? 0: ((Double)map.get("height")).intValue();
		meta.videocodecid = map.get("videocodecid") == null ? 0: ((Double)map.get("videocodecid")).intValue();
		meta.videosize = map.get("videosize") == null ? 0: ((Double)map.get("videosize")).intValue();
		meta.width = map.get("width") == null ? 0: ((Double)map.get("width")).intValue();
		
		meta.audiodatarate = map.get("audiodatarate") == null ? 0.0 : ((Double)map.get("audiodatarate")).doubleValue();
		meta.audiodelay = map.get("audiodelay") == null ? 0.0 : ((Double)map.get("audiodelay")).doubleValue();
		meta.duration = map.get("duration") == null ? 0.0 : ((Double)map.get("duration")).doubleValue();
		meta.framerate = map.get("framerate") == null ? 0.0 : ((Double)map.get("framerate")).doubleValue();
		meta.lastkeyframetimestamp = map.get("lastkeyframetimestamp") == null ? 0.0 : ((Double)map.get("lastkeyframetimestamp")).doubleValue();
		meta.lasttimestamp = map.get("lasttimestamp") == null ? 0.0 : ((Double)map.get("lasttimestamp")).doubleValue();
		meta.videodatarate = map.get("videodatarate") == null ? 0.0 : ((Double)map.get("videodatarate")).doubleValue();

		meta.canSeekToEnd = map.get("canSeekToEnd") == null ? false : ((Boolean)map.get("canSeekToEnd")).booleanValue();
		meta.hasAudio = map.get("hasAudio") == null ? false : ((Boolean)map.get("hasAudio")).booleanValue();
		meta.hasKeyframes = map.get("hasKeyframes") == null ? false : ((Boolean)map.get("hasKeyframes")).booleanValue();
		meta.hasMetadata = map.get("hasMetadata") == null ? false : ((Boolean)map.get("hasMetadata")).booleanValue();
		meta.hasVideo = map.get("hasVideo") == null ? false : ((Boolean)map.get("hasVideo")).booleanValue();
		meta.stereo = map.get("stereo") == null ? false : ((Boolean)map.get("stereo")).booleanValue();
		
		// Missing strings become "unknown" here, even though the creator fields of FlvMeta start
		// as "".
		meta.creationdate = map.get("creationdate") == null ? "unknown" : (String)map.get("creationdate");
		meta.creator = map.get("creator") == null ? "unknown" : (String)map.get("creator");
		meta.metadatacreator = map.get("metadatacreator") == null ? "unknown" : (String)map.get("metadatacreator");
		
		return meta;
	}
	/**
	 * Steps over one value of the given type. Objects and ECMA arrays run to an empty name and
	 * the object end 0x09; null and undefined have no body.
	 */
	private static void skipValue(DataInput in, byte dataType) throws IOException {
		// A number is an 8-byte double, and a date is that double plus a 2-byte time zone, hence
		// 10. A string and a long string carry a 16-bit and a 32-bit length before their bytes; a
		// reference is a 2-byte index.
		if (dataType == 0x00) in.skipBytes(8);
		else if (dataType == 0x01) in.skipBytes(1);
		else if (dataType == 0x02) in.skipBytes(in.readUnsignedShort());
		else if (dataType == 0x07) in.skipBytes(2);
		else if (dataType == 0x0b) in.skipBytes(10);
		else if (dataType == 0x0c) in.skipBytes(in.readInt());
		else if (dataType == 0x0a) {
			// A strict array is a 32-bit count of typed values with no names and no end marker, so
			// the count alone bounds the loop.
			for (int n = in.readInt(); n > 0; n--) skipValue(in, in.readByte());
		} else if (dataType == 0x03 || dataType == 0x08) {
			// The 32-bit count of an ECMA array is read and ignored; like an object, the array is
			// closed by the end marker, not by the count.
			if (dataType == 0x08) in.readInt();
			for (int len = in.readUnsignedShort();; len = in.readUnsignedShort()) {
				in.skipBytes(len);
				byte type = in.readByte();
				// Each member is a name with a 16-bit length followed by a type byte; the bytes 00
				// 00 09 (empty name, then 0x09) end the loop.
				if (len == 0 && type == 0x09) break;
				skipValue(in, type);
			}
		}
	}

	public static Map<String,Object> readFlvMetaMap(String fileName){
		return readFlvMetaMap(new File(fileName));
	}
	@SuppressWarnings("resource")
	public static Map<String,Object> readFlvMetaMap(File file){
		if(!file.exists()){
			log.error("file not found:" + file);
			return null;
		}
		Map<String,Object> meta = new HashMap<String,Object>();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			DataInput in = new DataInputStream(fin);
			// readHeader leaves the stream at the PreviousTagSize field of the first tag, which
			// readTag reads first.
			FlvHeader header = readHeader(in);
			if(!header.flag.equalsIgnoreCase("FLV")){
				log.error("It is not flv file:" + file);
				return null; 
			}
			FlvTag tag = readTag(in);
			// Tag type 18 is script data; any other first tag gives null.
			if(tag.tagType != 18) { //如果第一个标签不是script data 标签,则为文件错误
				log.error("no meta :" + file);
				return null;
			}
			// 读取 onMetaData 字符串
			int len = 0;
			String key = null;
			// A name or string value longer than 1024 bytes makes readFully throw
			// IndexOutOfBoundsException, which the catch below turns into null.
			byte[] bytes = new byte[1024]; //缓冲区
			// With type 0x02 the name has a 16-bit length, and with 0x01 one byte is taken as the
			// length. Any other type leaves len at 0, so the key is empty and an empty map comes
			// back.
			byte dataType = in.readByte();
			if(dataType == 0x02){
				len = in.readUnsignedShort();
			}
			if(dataType == 0x01){
				len = in.readByte();
			}
			in.readFully(bytes,0,len);
			key = new String(bytes,0,len);
			// An empty map rather than null, so parseFlvMeta then returns an FlvMeta filled with
			// defaults.
			if(!key.equalsIgnoreCase("onMetaData")) { //如果不是onMetaData,则返回空的结果
				return meta;
			}
			//第三个数据是描述flv文件元数据的ECMA数组。
			//数组ID ：0x08
			//其后是32bit整型的数组项数量

			dataType = in.readByte();
			if(dataType != 0x08){
				log.error("error meta :" + file);
				return null;
			}
			// A count of zero or a negative count skips the loop and returns an empty map.
			int num = in.readInt();
			for (int i = 0; i < num; i++) {
				//Key字段,用于说明后续关键字段所代表的含义，其格式包括一个表示字符串长度的16bit整型和字符串本身
				//Flash播放器脚本当中可以接收的Key值是“creationdate”、“duration”、“videocodecid”等等。
				//数据类型：
				//Falsh脚本的数据类型共用一个字节的空间来定义。其中数据类型包括：
				//0x00————Number类型
				//0x01————Boolean类型
				//0x02————String类型
				//0x03————Object类型
				//0x04————(MovieClip类型)保留,未使用
				//0x05————Null类型
				//0x06————Undefined类型
				//0x07————Reference类型
				//0x08————ECMA数组类型
				//0x09————Object end
				//0x0A————Strict array类型
				//0x0B————Date类型
				//0x0C ——Longstring类型

				len = in.readUnsignedShort();
				in.readFully(bytes,0,len);
				key = new String(bytes,0,len);
				dataType = in.readByte();
				if (dataType == 0x02) { //string 类型
					len = in.readUnsignedShort();
					in.readFully(bytes,0,len);
					String v = new String(bytes,0,len);
					meta.put(key, v);
				}
				else if(dataType == 0x01){ //boolean 类型
					// readByte is signed: bytes 0x01 to 0x7F give true, while 0x80 to 0xFF are
					// negative and give false.
					int v = in.readByte();
					meta.put(key, v>0);
				}
				else if(dataType == 0x00){ //number 类型
					// Autoboxed to Double, matching the casts in parseFlvMeta.
					double v = in.readDouble();
					meta.put(key, v);
				}
				else if(dataType == 0x0b){ //date 类型
					// Stored as the same Double a number would be, so a caller cannot tell a date
					// from a number.
					double v = in.readDouble();
					meta.put(key, v);
					in.readUnsignedShort(); //跳过日期后的2字节时区
				}
				else { //strict array, object, ECMA array, long string 等类型
					// Nothing is stored; the value is stepped over so the next key starts at the
					// right offset.
					skipValue(in, dataType);
				}
			}
			// The finally block still runs after this return and closes fin.
			return meta;
		} catch (Exception e) {
			// Any exception, including EOFException on a truncated file, is logged and falls
			// through to the null return.
			log.error("error:" + e);
			e.printStackTrace();
		} finally {
			try {
				// Only fin is closed; the DataInputStream merely wraps it.
				if (fin != null) fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	
/**
 * Holds typed onMetaData values for callers through getters. parseFlvMeta assigns every field, so
 * an instance built there never keeps these initial values.
 */
public static class FlvMeta {
	String creator = "";
	String metadatacreator ="";
	String creationdate ="unknown";
	boolean hasKeyframes =false;
	boolean hasVideo =false;
	boolean hasAudio = false;
	boolean hasMetadata = false;
	boolean canSeekToEnd = false;
	boolean stereo = false;
	
	int datasize = 0;
	int videosize = 0;
	int audiosize = 0;
	int videocodecid = 0;
	int width = 0;
	int height = 0;
	int audiocodecid =0;
	int audiosamplerate =0;
	int audiosamplesize = 0;
	int filesize = 0;
	int lastkeyframelocation = 0;
	
	double framerate = 0;
	double duration = 0;
	double videodatarate = 0 ;
	double audiodatarate = 0 ;
	double lasttimestamp = 0 ;
	double lastkeyframetimestamp = 0 ;
	double audiodelay=0 ;
	public int getAudiocodecid() {
		return audiocodecid;
	}
	public double getAudiodatarate() {
		return audiodatarate;
	}
	public double getAudiodelay() {
		return audiodelay;
	}
	public int getAudiosamplerate() {
		return audiosamplerate;
	}
	public int getAudiosamplesize() {
		return audiosamplesize;
	}
	public int getAudiosize() {
		return audiosize;
	}
	public boolean isCanSeekToEnd() {
		return canSeekToEnd;
	}
	public String getCreationdate() {
		return creationdate;
	}
	public String getCreator() {
		return creator;
	}
	public int getDatasize() {
		return datasize;
	}
	public double getDuration() {
		return duration;
	}
	public int getFilesize() {
		return filesize;
	}
	public double getFramerate() {
		return framerate;
	}
	public boolean isHasAudio() {
		return hasAudio;
	}
	public boolean isHasKeyframes() {
		return hasKeyframes;
	}
	public boolean isHasMetadata() {
		return hasMetadata;
	}
	public boolean isHasVideo() {
		return hasVideo;
	}
	public int getHeight() {
		return height;
	}
	public int getLastkeyframelocation() {
		return lastkeyframelocation;
	}
	public double getLastkeyframetimestamp() {
		return lastkeyframetimestamp;
	}
	public double getLasttimestamp() {
		return lasttimestamp;
	}
	public String getMetadatacreator() {
		return metadatacreator;
	}
	public boolean isStereo() {
		return stereo;
	}
	public int getVideocodecid() {
		return videocodecid;
	}
	public double getVideodatarate() {
		return videodatarate;
	}
	public int getVideosize() {
		return videosize;
	}
	public int getWidth() {
		return width;
	}
	
}
/**
 * Filled by readHeader; readFlvMetaMap consults only flag.
 */
protected static class FlvHeader {
	//文件标识 3 FLV（0x46 0x4C 0x56）
	String flag;
	//文件版本 1 0x01
	byte version;
	//TypeFlagsReserved 0 ([7]) TFlags([5]) 0 ([4]) VFlags([5])
		   //Reserved 是保留字段
		   //TFlags是音频标志位， 有音频信息就设置为1
		   //VFlags是视频标志，有视频信息就设置为1
	byte media;
	//帧数据偏移字节 4 0x 09(也是头文件大小) 
	long size;
}
/**
 * Filled by readTag; readFlvMetaMap looks only at tagType.
 */
protected static class FlvTag {
	//Tag大小	4	用于记录前一个Tag的大小(这个包含第一个点 0x00的值为：00 00 00 00 ),
	long preTagSize;
	//TagType	1	8，9，18
	byte tagType;
	//DataSize	3	数据字节数
	int tagSize;
	//TimeStamp	4
	long stamp;
	//StreamID	3		0
	int streamId;
	//数据	字节		字节数由TagLength决定
}
	/**
	 * Reads 15 bytes: PreviousTagSize (4), type (1), data size (3), stamp (4) and stream id (3).
	 * Each 24-bit field joins a 16-bit read and an 8-bit read: 00 01 2C gives 1*256+44 = 300. On
	 * IOException the partly filled tag is returned, and a read cut short before the type byte
	 * leaves tagType 0.
	 */
	private static FlvTag readTag(DataInput in) {
		FlvTag tag = new FlvTag();
		try {
			tag.preTagSize = in.readInt();
			tag.tagType = in.readByte();
			tag.tagSize = in.readUnsignedShort() * 256 + in.readUnsignedByte();
			tag.stamp = in.readInt();
			tag.streamId = in.readUnsignedShort() * 256 + in.readUnsignedByte();
		} catch (IOException e) {
			log.error("error:" + e);
			e.printStackTrace();
		}
		return tag;
	}

	/**
	 * Reads the 3-byte signature, the version, the flags byte and the 32-bit header length. It
	 * then skips the bytes beyond the 9 already read, so a length of 13 skips 4. On IOException a
	 * partly filled header comes back; a null flag then throws in readFlvMetaMap and is caught
	 * there.
	 */
	private static FlvHeader readHeader(DataInput in) {
			FlvHeader header = new FlvHeader();
			try {
				byte[] buf = new byte[3];
				in.readFully(buf);
				header.flag = new String(buf);
				header.version = in.readByte();
				header.media = in.readByte();
				header.size = in.readInt();
				if (header.size > 9) {
					in.skipBytes((int)header.size-9);
				}
				
			} catch (IOException e) {
				log.error("error:" + e);
				e.printStackTrace();
			}
			return header;
		
	}

}
