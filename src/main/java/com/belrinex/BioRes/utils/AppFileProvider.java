package com.belrinex.BioRes.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.belrinex.BioRes.activity.TestActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Hands the app's files to other apps, which may not get file:// Uris from API 24 on; access comes
 * only with the intent's Uri grant. content://com.belrinex.BioRes.files/pdf/<user>/<name> is a PDF
 * of IO_Util.getPDFDir, read-only (viewers, mail apps); .../photo/<name> is a test photo in
 * TestActivity.getPhotoDir, writable by the camera app (EXTRA_OUTPUT).
 */
public class AppFileProvider extends ContentProvider {
	static final String AUTHORITY = "com.belrinex.BioRes.files";

	/** The Uri of a file of IO_Util.getPDF or getSendingPDF. */
	public static Uri getPDFUri(File pdf) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("pdf")
				.appendPath(pdf.getParentFile().getName()).appendPath(pdf.getName()).build();
	}

	/** The Uri of a photo file in TestActivity.getPhotoDir. */
	public static Uri getPhotoUri(File photo) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("photo").appendPath(photo.getName()).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		String name = new File(path.get(path.size() - 1)).getName();
		if (path.size() == 3 && "pdf".equals(path.get(0)))
			return ParcelFileDescriptor.open(new File(IO_Util.getPDFDir(Integer.parseInt(path.get(1)), getContext()), name),
					ParcelFileDescriptor.MODE_READ_ONLY);
		if (path.size() == 2 && "photo".equals(path.get(0)))
			return ParcelFileDescriptor.open(new File(TestActivity.getPhotoDir(getContext()), name), ParcelFileDescriptor.parseMode(mode));
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		return "pdf".equals(uri.getPathSegments().get(0)) ? "application/pdf" : "image/jpeg";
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
