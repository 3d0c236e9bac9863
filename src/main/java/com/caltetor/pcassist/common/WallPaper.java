/*
 * Handles one wallpaper-change request on a stream pair. It reads a transaction id and an ignored
 * length, decodes the rest of the stream as a bitmap and installs it, then answers with a five-int
 * header that echoes the transaction. On any failure the error is only printed and no reply is
 * written.
 */
package com.caltetor.pcassist.common;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class WallPaper {

	public void changed(final Context context, DataInputStream input,DataOutputStream output) {
		try {
			int transation = input.readInt();
			input.readInt();//length
			Bitmap img = BitmapFactory.decodeStream(input);
			WallpaperManager wpm = WallpaperManager.getInstance(context);
			wpm.setWallpaperOffsetSteps(0.5f,0.0f);
			wpm.setBitmap(img);
			output.writeInt(32);//0x20 	Body Header Size
			output.writeInt(301);//0x12D	Header Type:301
			output.writeInt(transation);//	Transation
			output.writeInt(8);//0x08	Body Size
			output.writeInt(Integer.MAX_VALUE);//sequence
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
