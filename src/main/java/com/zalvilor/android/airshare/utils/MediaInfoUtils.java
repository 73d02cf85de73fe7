/*
 * Turns MediaStore cursor rows into AudioInfo and VideoInfo beans and formats millisecond
 * durations as clock text. The build methods read the row the caller's cursor is on. They return
 * null for rows whose file path is null or no longer on disk, and convert MediaStore's
 * second-based modification times to milliseconds. deleteAudio removes a track's row from the
 * external audio table by id.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zalvilor.android.airshare.bean.AudioInfo;
import com.zalvilor.android.airshare.bean.VideoInfo;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 用于获取视频、音频所有信息，方便调用接口
 *
 */
public class MediaInfoUtils {
	
	/**
	 * Index of the first character when the sort initial is taken from the pinyin string.
	 */
	public static final int ZERO_VALUE = 0;
	/**
	 * Turns milliseconds into whole seconds in formatDuration, and scales the second-based
	 * DATE_MODIFIED columns up to milliseconds.
	 */
	public static final int MILLIS_PER_SECOND = 1000;
	private static final int MILLIS_PER_HOUR = 3600000;
	
	/**
	 * Splits a millisecond duration into hours, minutes and seconds with integer division, padding
	 * each part to two digits. The hour field appears only when the duration is strictly over one
	 * hour: 3725000 ms is 3725 s, giving 01:02:05, while 125000 ms gives 02:05. Fractions of a
	 * second are dropped, and hours above 99 print with more digits.
	 */
	public static String formatDuration(long duration) {
        boolean hasHour = duration > MILLIS_PER_HOUR ? true : false;
        DecimalFormat formatter = new DecimalFormat("00");
        int seconds = (int) ((duration / MILLIS_PER_SECOND) % 60);
        int minutes = (int) (((duration / MILLIS_PER_SECOND) / 60) % 60);
        int hours = (int) (((duration / MILLIS_PER_SECOND / 60) / 60));

        return hasHour
                ? formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds)
                : formatter.format(minutes) + ":" + formatter.format(seconds);
    }

    /**
     * Deletes each row in the external audio table whose _ID equals id; the id is joined into the
     * selection, so no selection arguments are passed.
     */
    public static void deleteAudio(long id, Context context) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=" + id, null);
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a row first; a missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException. Returns null when the
     * DATA path is null or the file no longer exists.
     */
    public static AudioInfo buildAudioInfo(Cursor cursor) {
        AudioInfo info = null;
        String audioPath = cursor.getString(cursor.getColumnIndexOrThrow(
                MediaStore.Audio.Media.DATA));
        if (audioPath != null) {
            if (new File(audioPath).exists()) {  // skip audios whose file is missing
                String name;
                info = new AudioInfo(audioPath, cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                name = cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                // A null or empty display name falls back to the file's own name, so
                // /sdcard/Music/a.mp3 gives a.mp3 and the initial below has a name to read.
                if (name == null || "".equals(name)) {
                    name = new File(audioPath).getName();
                }

                info.setDisplayName(name);
                info.setSize(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                info.setTitle(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                info.setAlbum(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                info.setId(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                info.setAlbumId(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                info.setFileUrl(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                // DATE_MODIFIED is stored in seconds, so 1500 becomes 1500000 ms.
                info.setDateModified((long) cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * MILLIS_PER_SECOND);
                // 获得歌曲的长度
                info.setDuration(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                info.setMimeType(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)));
                info.setSinger(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                info.setData(audioPath);// 保存音频绝对路径
                // Builds a one-letter sort initial from the first character of the display name.
                // Pinyin4j returns the readings of a Chinese character; these are joined,
                // uppercased and cut to their first letter. For other characters it returns null,
                // so the character itself is uppercased, and "abc" gives A.
                String[] pinYin = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(info.getDisplayName().charAt(0));
                if (null != pinYin && pinYin.length > 0) {
                    StringBuilder pinyinStringBuilder = new StringBuilder();
                    for (int i = 0; i < pinYin.length; i++) {
                        pinyinStringBuilder.append(pinYin[i]);
                    }
                    String pinyin = pinyinStringBuilder.toString().toUpperCase();
                    info.setPinyin(pinyin.charAt(ZERO_VALUE) + "");
                } else {
                    info.setPinyin((info.getDisplayName().charAt(0) + "").toUpperCase());
                }
            }
        }
        return info;
    }

    /**
     * Same contract as buildAudioInfo for video rows, but it also returns null when the cursor is
     * already closed.
     */
    public static VideoInfo buildVideoInfo(Cursor cursor) {
        VideoInfo info = null;
        if (!cursor.isClosed()) {
            String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(
                    MediaStore.Video.Media.DATA));
            if (videoPath != null && new File(videoPath).exists()) {
                String videoUrl = cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                info = new VideoInfo(videoUrl, cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                info.setDisplayName(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                info.setSize(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                info.setDuration(cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                info.setId(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
                info.setVideoName(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                info.setData(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                info.setAlbum(cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)));
                info.setFileUrl(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));// 获取视频绝对路径
                info.setDateModified((long) cursor.getLong(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * MILLIS_PER_SECOND);
                info.setMimeType(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
                info.setAuthor(cursor.getString(cursor.
                        getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)));
            }
        }
        return info;
    }
}
