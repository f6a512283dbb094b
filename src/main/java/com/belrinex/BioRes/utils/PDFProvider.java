package com.belrinex.BioRes.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Hands the app's PDFs (IO_Util.getPDFDir) read-only to viewers and mail apps as
 * content://com.belrinex.BioRes.pdf/<user>/<name>; file:// Uris may not leave the app from API 24 on.
 */
public class PDFProvider extends ContentProvider {
	static final String AUTHORITY = "com.belrinex.BioRes.pdf";

	/** The Uri of a file of IO_Util.getPDF or getSendingPDF. */
	public static Uri getUri(File pdf) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY)
				.appendPath(pdf.getParentFile().getName()).appendPath(pdf.getName()).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		File dir = IO_Util.getPDFDir(Integer.parseInt(path.get(0)), getContext());
		return ParcelFileDescriptor.open(new File(dir, new File(path.get(1)).getName()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/pdf";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
